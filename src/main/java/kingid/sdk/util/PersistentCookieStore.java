/*
 * A CookieStore that answers every read from an in-memory java.net store and mirrors each write
 * into the private "kingid_cookies" preferences, so cookies survive a restart. Each entry is keyed
 * by name, domain and path. Its value is the URI string, a newline, and then a Set-Cookie style
 * header. The constructor reparses those entries into the memory store, so a new instance sees
 * cookies saved by earlier ones.
 */
package kingid.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class PersistentCookieStore implements CookieStore {
    private final SharedPreferences prefs;
    /**
     * All lookups are delegated to this store; the preferences are only written to, apart from the
     * reload in the constructor.
     */
    private final CookieStore store = new CookieManager().getCookieStore();

    public PersistentCookieStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("kingid_cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The limit of 2 splits only at the first newline, separating the URI part from the
            // header.
            String[] stored = String.valueOf(entry.getValue()).split("\n", 2);
            // An empty URI part stands for a cookie that was added with a null URI.
            URI uri = stored[0].isEmpty() ? null : URI.create(stored[0]);
            for (HttpCookie cookie : HttpCookie.parse(stored[1])) {
                store.add(uri, cookie);
            }
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // A max-age of 0 marks a deletion, so the saved entry is dropped instead of rewritten.
        if (cookie.getMaxAge() == 0) {
            prefs.edit().remove(key(cookie)).apply();
            return;
        }
        StringBuilder header = new StringBuilder(uri == null ? "" : uri.toString()).append('\n')
                .append(cookie.getName()).append('=').append(cookie.getValue());
        if (cookie.getDomain() != null) {
            header.append("; Domain=").append(cookie.getDomain());
        }
        if (cookie.getPath() != null) {
            header.append("; Path=").append(cookie.getPath());
        }
        // The negative default max-age writes no attribute, so parsing the header on reload yields
        // the default again.
        if (cookie.getMaxAge() > 0) {
            header.append("; Max-Age=").append(cookie.getMaxAge());
        }
        if (cookie.getSecure()) {
            header.append("; Secure");
        }
        prefs.edit().putString(key(cookie), header.toString()).apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(key(cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        prefs.edit().clear().apply();
        return store.removeAll();
    }

    /**
     * Null domains and paths become the literal text "null". Cookies with the same name, domain
     * and path share one entry, so the last one added for any URI overwrites the others.
     */
    private static String key(HttpCookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }
}
