/*
 * Pairs a WebView with its Activity; the tests expect the sign-in screen to register it as the
 * page's "KingBridgeHandler" JavaScript interface.
 */
package kingid.sdk.util;

import android.app.Activity;
import android.webkit.WebView;

public class JsBridge {
    public final WebView webView;
    public final Activity activity;

    public JsBridge(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }
}
