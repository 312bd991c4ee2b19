/*
 * Declares the SDK's native entry points, all static and returning String, which are bound to the
 * kingidauth library that the static initializer loads when the class is first initialized. If
 * that load fails, initialization throws UnsatisfiedLinkError before any method can run.
 */
package com.solvevia.kingidsdk;

public class KingIdAuthentication {
    static {
        System.loadLibrary("kingidauth");
    }

    public static native String login(
            String first,
            boolean second,
            String third,
            boolean fourth,
            String fifth,
            String sixth,
            String seventh,
            String eighth,
            String ninth,
            String tenth,
            String eleventh
    );

    public static native String logout(boolean flag);

    public static native String getToken(
            String appId,
            String accessCode,
            String redirectUri,
            String deviceId,
            boolean development
    );

    /**
     * The arguments follow the order used to build the hashed string in
     * KingIdAuthenActivity.saveSession, with that hash last.
     */
    public static native String saveDeviceLogin(
            String deviceId,
            String accessToken,
            String appId,
            String sdkName,
            String timestamp,
            String sdkVersion,
            String appVersion,
            String signature
    );

    public static native String getDeviceLogin(
            String first,
            String second,
            String third
    );

    public static native String quickLogin(
            String first,
            String second,
            String third,
            String fourth,
            String fifth
    );

    public static native String encryptDeviceID(String data);
}
