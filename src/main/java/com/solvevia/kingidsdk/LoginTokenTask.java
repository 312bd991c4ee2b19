/*
 * Exchanges a sign-in code for an access token by calling KingIdAuthentication.getToken with the
 * configured app id, development flag and device id, then parsing the JSON answer. On success it
 * saves the token and posts LoginSuccessRunnable through runOnUiThread. On failure it posts a step
 * that closes the screen and reports a KingIdException.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTokenTask implements Runnable {
    public final KingIdAuthenActivity activity;
    public final String redirectUri;
    public final String accessCode;

    public LoginTokenTask(KingIdAuthenActivity activity, String redirectUri, String accessCode) {
        this.activity = activity;
        this.redirectUri = redirectUri;
        this.accessCode = accessCode;
    }

    @Override
    public void run() {
        // The config is read at run time, so it uses whatever config the most recent init
        // installed.
        KingIdController.KingIdConfig config = KingIdController.shared().getConfig();
        String answer = KingIdAuthentication.getToken(config.getAppId(), accessCode, redirectUri,
                activity.getDeviceId(activity), config.isDevelopment());
        int errorCode;
        String message;
        try {
            JSONObject json = new JSONObject(answer);
            String token = json.optString("access_token");
            // optString returns an empty string when the key is absent, so a missing or empty
            // token falls through to the error path.
            if (!token.isEmpty()) {
                AccessToken accessToken = new AccessToken(token);
                AccessToken.setCurrentAccessToken(activity, accessToken);
                activity.runOnUiThread(new LoginSuccessRunnable(this, accessToken));
                // Returning here skips the failure reporting below.
                return;
            }
            // Absent keys give 0 and an empty string; for example, {"message":"x"} is reported as
            // code 0 with message x.
            errorCode = json.optInt("error_code");
            message = json.optString("message");
        } catch (JSONException e) {
            // An answer that is not a JSON object is reported as code 300 with the localized
            // unknown-error text.
            errorCode = 300;
            message = activity.getString(R.string.unknown_error);
        }
        // Declared final so the anonymous runnable below can capture it.
        final KingIdException exception = new KingIdException(errorCode, message);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is dismissed and the activity finished before the callback
                // runs.
                KingIdAuthenActivity.dismissProgressOf(activity);
                activity.finish();
                if (activity.loginCallback != null) {
                    activity.loginCallback.onFailed(exception);
                }
            }
        });
    }
}
