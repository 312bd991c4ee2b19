/*
 * Shows the calling app's order of steps. It inits the controller with a config and callback
 * before the activity starts, because the activity and the token task read it through shared(). It
 * then opens the activity with URI and ACTION_TYPE extras, plays the redirect, and polls the main
 * looper until the token arrives.
 */
package com.solvevia.kingidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solvevia.kingidsdk.entities.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calling app's part, run with `mvn test -Dtest=KingIdExample`: sets up KingIdController, opens the sign-in
 * screen and plays the sign-in page, which redirects to the redirect URI with a code.
 */
@RunWith(RobolectricTestRunner.class)
public class KingIdExample {
    @Test
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array gives the anonymous callback somewhere it can store the token, since
        // it cannot assign a local variable.
        final AccessToken[] received = new AccessToken[1];
        // The development flag true is passed on to the token exchange as isDevelopment.
        KingIdController.init(app, new KingIdController.KingIdConfig("example-app", "https://app.example/callback",
                true, new OnKingIdLoginCallback() {
                    @Override
                    public void onSuccess(AccessToken accessToken) {
                        System.out.println("onSuccess: " + accessToken.getAccessToken());
                        received[0] = accessToken;
                    }

                    @Override
                    public void onFailed(KingIdException exception) {
                        System.out.println("onFailed: " + exception.getCode() + " " + exception.getMessage());
                    }

                    @Override
                    public void onCancel() {
                        System.out.println("onCancel");
                    }
                }));
        Intent intent = new Intent(app, KingIdAuthenActivity.class)
                .putExtra("URI", "https://auth.example/login?client_id=example-app")
                .putExtra("ACTION_TYPE", 1);
        KingIdAuthenActivity activity = Robolectric.buildActivity(KingIdAuthenActivity.class, intent).setup().get();
        WebView webView = activity.webView;
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());

        // Plays the sign-in page navigating to the redirect URI with a code, which starts the
        // token exchange.
        shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "https://app.example/callback?code=example-code");
        // Sleeps 10 ms and drains the main looper up to 500 times, about 5 seconds, so the
        // callback posted through runOnUiThread can run.
        for (int i = 0; i < 500 && received[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reads back the token the exchange saved in shared preferences, which matches the one
        // given to onSuccess.
        System.out.println("Current token: " + AccessToken.getCurrentAccessToken(app).getAccessToken());
    }
}
