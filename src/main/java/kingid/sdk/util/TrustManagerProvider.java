/*
 * Returns the platform's default trust managers, built with the default algorithm.
 */
package kingid.sdk.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustManagerProvider {
    public static TrustManager[] getTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted root certificates.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}
