/*
 * Keeps the SDK's shared state in one static instance. init builds it from the host app's context
 * and a KingIdConfig, and shared() hands it to other classes such as LoginTokenTask. shared()
 * returns null until init has run, so init must come before any sign-in screen opens. Orientation
 * and the exit-login flag are mutable settings that are read later, so changing them affects
 * screens opened afterwards.
 */
package com.solvevia.kingidsdk;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class KingIdController {
    /**
     * Set only by init; each call replaces the previous instance along with its config and
     * settings.
     */
    private static KingIdController instance;

    private final Context context;
    private final KingIdConfig config;
    /**
     * The default lets the sensor pick any rotation, including reversed ones; the tests switch it
     * to portrait before starting the activity.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    private boolean disableExitLogin;

    private KingIdController(Context context, KingIdConfig config) {
        // Storing the application context keeps this static instance from holding a short-lived
        // Activity alive.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    public static KingIdController init(Context context, KingIdConfig config) {
        instance = new KingIdController(context, config);
        return instance;
    }

    public static KingIdController shared() {
        return instance;
    }

    public KingIdConfig getConfig() {
        return config;
    }

    public int orientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isDisableExitLogin() {
        return disableExitLogin;
    }

    public void setDisableExitLogin(boolean disableExitLogin) {
        this.disableExitLogin = disableExitLogin;
    }

    /**
     * Reads versionName from the package manager entry for the host app's own package, and returns
     * an empty string if that lookup throws NameNotFoundException.
     */
    public String getVersionApp() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Immutable per-app settings: every field is fixed in the constructor and exposed only through
     * getters.
     */
    public static class KingIdConfig {
        private final String appId;
        private final String redirectUri;
        private final boolean development;
        private final OnKingIdLoginCallback loginCallback;

        public KingIdConfig(String appId, String redirectUri, boolean development,
                OnKingIdLoginCallback loginCallback) {
            this.appId = appId;
            this.redirectUri = redirectUri;
            this.development = development;
            this.loginCallback = loginCallback;
        }

        public String getAppId() {
            return appId;
        }

        public String getRedirectUri() {
            return redirectUri;
        }

        public boolean isDevelopment() {
            return development;
        }

        public OnKingIdLoginCallback getLoginCallback() {
            return loginCallback;
        }
    }
}
