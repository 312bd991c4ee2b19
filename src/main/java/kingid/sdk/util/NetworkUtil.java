/*
 * Static helpers: one checks connectivity, and one turns a URL's query string into decoded
 * name-value pairs.
 */
package kingid.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkUtil {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing ConnectivityManager and no active network count as offline, so the method
        // returns false in either case.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Splits at the first '=' only and decodes each side as UTF-8, with '+' becoming a space. For
     * example, "code=a%2Fb+c&state=x%3D1" gives {code=a/b c, state=x=1}. The LinkedHashMap keeps
     * query order, and when a name repeats, the later value wins.
     */
    public static Map<String, String> getQueryParams(URL url) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (query == null) {
            return params;
        }
        // String.split drops trailing empty pieces, but an inner "&&" still yields an empty pair,
        // which is stored as an empty name with an empty value.
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            // A pair with no '=' is kept as a name with an empty value.
            String value = index < 0 ? "" : pair.substring(index + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
