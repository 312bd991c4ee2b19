/*
 * Wraps an access-token string and keeps one current token in private shared preferences under a
 * single key, so each save replaces the previous token.
 */
package com.solvevia.kingidsdk.entities;

import android.content.Context;
import android.content.SharedPreferences;

public class AccessToken {
    private static final String PREFS_NAME = "kingid_access_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private final String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static AccessToken getCurrentAccessToken(Context context) {
        // Returns null, not an empty token, when nothing has been saved yet.
        String token = prefs(context).getString(KEY_ACCESS_TOKEN, null);
        return token == null ? null : new AccessToken(token);
    }

    public static void setCurrentAccessToken(Context context, AccessToken accessToken) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // getCurrentAccessToken call right after this sees the new value.
        prefs(context).edit().putString(KEY_ACCESS_TOKEN, accessToken.getAccessToken()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means any Context, whether an activity or the app,
        // reaches the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
