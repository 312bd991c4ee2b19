/*
 * Finishes the login activity and hands the access token to its callback; the session is saved
 * only when a callback exists, and only after onSuccess returns.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.AccessToken;

public class LoginSuccessRunnable implements Runnable {
    public final AccessToken accessToken;
    public final LoginTokenTask task;

    public LoginSuccessRunnable(LoginTokenTask task, AccessToken accessToken) {
        this.task = task;
        this.accessToken = accessToken;
    }

    @Override
    public void run() {
        task.activity.finish();
        if (task.activity.loginCallback != null) {
            task.activity.loginCallback.onSuccess(accessToken);
            KingIdAuthenActivity.saveSessionOf(task.activity);
        }
    }
}
