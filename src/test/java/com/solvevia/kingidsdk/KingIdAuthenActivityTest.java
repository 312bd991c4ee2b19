package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solvevia.kingidsdk.entities.AccessToken;

import kingid.sdk.util.JsBridge;
import kingid.sdk.util.NetworkUtil;
import kingid.sdk.util.PersistentCookieStore;
import kingid.sdk.util.StringHasher;
import kingid.sdk.util.TrustManagerProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

/**
 * Robolectric tests that drive the sign-in activity through the WebViewClient it installs. Each
 * test starts from a freshly initialized controller whose callback records every outcome in one
 * list, builds the activity from an intent with URI and ACTION_TYPE extras, then calls client
 * callbacks directly instead of using a network. Assertions check WebView visibility, whether the
 * activity is finishing, and the recorded results.
 */
@RunWith(RobolectricTestRunner.class)
public class KingIdAuthenActivityTest {
    /**
     * Passed as the "URI" extra; for action type 1 the tests expect it to be loaded unchanged.
     */
    private static final String START = "https://auth.example/login?client_id=test-app";
    /**
     * Given to the config as the redirect URI; navigations to it carrying a code start the token
     * exchange.
     */
    private static final String REDIRECT = "https://app.example/Callback";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks append here in call order, so a size check proves how many callbacks fired.
     */
    private final List<Object> results = new ArrayList<Object>();
    /**
     * Failures are recorded as the code, a space and the message, which is why assertions match
     * prefixes such as "401 ".
     */
    private final OnKingIdLoginCallback callback = new OnKingIdLoginCallback() {
        @Override
        public void onSuccess(AccessToken accessToken) {
            results.add(accessToken);
        }

        @Override
        public void onFailed(KingIdException exception) {
            results.add(exception.getCode() + " " + exception.getMessage());
        }

        @Override
        public void onCancel() {
            results.add("cancel");
        }
    };

    /**
     * Each test needs its own controller because init replaces the static instance, and tests
     * change its orientation, exit flag and config.
     */
    @Before
    public void setUp() {
        setUpController("test-app");
    }

    private void setUpController(String appId) {
        KingIdController.init(app, new KingIdController.KingIdConfig(appId, REDIRECT, false, callback));
    }

    /**
     * setup() takes the activity through create, start and resume, so its WebView has already
     * loaded the start URL when this returns.
     */
    private KingIdAuthenActivity start(int actionType) {
        Intent intent = new Intent(app, KingIdAuthenActivity.class).putExtra("URI", START)
                .putExtra("ACTION_TYPE", actionType);
        return Robolectric.buildActivity(KingIdAuthenActivity.class, intent).setup().get();
    }

    /**
     * Returns the client the activity installed, so tests can invoke its callbacks directly.
     */
    private static WebViewClient client(KingIdAuthenActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Minimal request object; mainFrame separates the main page from sub-resources when errors are
     * reported.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * Throws if no callback has fired yet, which fails the calling test.
     */
    private Object lastResult() {
        return results.get(results.size() - 1);
    }

    /**
     * Opens a fresh activity, feeds it one navigation, checks that the activity closed, and
     * returns what the callback recorded.
     */
    private Object failureOf(String url) {
        KingIdAuthenActivity activity = start(1);
        client(activity).shouldOverrideUrlLoading(activity.webView, url);
        assertTrue(activity.isFinishing());
        return lastResult();
    }

    /**
     * The token exchange reports back through runOnUiThread, so this sleeps 10 ms and drains the
     * main looper up to 500 times (about 5 seconds), stopping as soon as any result is recorded.
     */
    private void idleUntil() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensSignInScreen() throws Exception {
        // Set before start, because the test expects the new activity to request this orientation.
        KingIdController.shared().setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        KingIdAuthenActivity activity = start(1);
        WebView webView = activity.webView;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The WebView's user agent must end with exactly this SDK suffix.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" KingIDSDk-Android/1.1.5.2"));
        assertTrue(shadowOf(webView).getJavascriptInterface("KingBridgeHandler") instanceof JsBridge);
        assertTrue(client(activity) instanceof WebClient);
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        // After opening, the persisted cookie store is expected to hold key=value for the start
        // URL.
        assertEquals("[key=value]", new PersistentCookieStore(app).get(new URI(START)).toString());

        // Action type 2 loads the start URL with "&change_pass=1" appended.
        assertEquals(START + "&change_pass=1", shadowOf(start(2).webView).getLastLoadedUrl());

        // With a null config the activity is expected to finish immediately.
        KingIdController.init(app, null);
        assertTrue(start(1).isFinishing());
    }

    @Test
    public void signsInAndSavesSession() throws Exception {
        KingIdAuthenActivity activity = start(1);
        // A redirect carrying a code starts the exchange, and the progress dialog must show while
        // it runs.
        client(activity).shouldOverrideUrlLoading(activity.webView, REDIRECT + "?code=abc");
        assertTrue(activity.progressDialog.isShowing());
        idleUntil();
        AccessToken token = (AccessToken) lastResult();
        assertFalse(token.getAccessToken().isEmpty());
        // The token passed to onSuccess must also be the one saved as the current token.
        assertEquals(token.getAccessToken(), AccessToken.getCurrentAccessToken(app).getAccessToken());
        assertTrue(activity.isFinishing());
        // Exactly one callback fires for a successful sign-in.
        assertEquals(1, results.size());
    }

    @Test
    public void reportsFailuresWithTheirCodes() throws Exception {
        // Expected codes: an empty URL gives 401, the invalidApp notice path gives 100, a redirect
        // without a code gives 401, and an empty code gives 505.
        assertTrue(failureOf("").toString().startsWith("401 "));
        assertTrue(failureOf("https://auth.example/sdk/notice/invalidApp").toString().startsWith("100 "));
        assertTrue(failureOf(REDIRECT + "?state=1").toString().startsWith("401 "));
        assertTrue(failureOf(REDIRECT + "?code=").toString().startsWith("505 "));

        KingIdAuthenActivity activity = start(1);
        // Removing the config after the activity has started makes the next navigation report 101.
        KingIdController.init(app, null);
        client(activity).shouldOverrideUrlLoading(activity.webView, START);
        assertTrue(lastResult().toString().startsWith("101 "));

        setUpController("test-app");
        activity = start(1);
        // The older error callback passes the error code and description straight to onFailed.
        client(activity).onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", START);
        assertEquals("-2 net::ERR_NAME_NOT_RESOLVED", lastResult());
        assertTrue(activity.isFinishing());

        activity = start(1);
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -6;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
        // A sub-resource error is ignored and leaves the activity open; only a main-frame error
        // ends sign-in, as the next call shows.
        client(activity).onReceivedError(activity.webView, request(START + "/logo.png", false), error);
        assertFalse(activity.isFinishing());
        client(activity).onReceivedError(activity.webView, request(START, true), error);
        assertEquals("-6 net::ERR_CONNECTION_REFUSED", lastResult());

        // Clearing the results first ensures the 401 below comes from this exchange with an empty
        // app id, not from an earlier step.
        results.clear();
        setUpController("");
        activity = start(1);
        client(activity).shouldOverrideUrlLoading(activity.webView, REDIRECT + "?code=abc");
        idleUntil();
        assertTrue(lastResult().toString().startsWith("401 "));
    }

    @Test
    public void offlineShowsRetryAndRefusesSessionSave() {
        KingIdAuthenActivity activity = start(1);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE);
        // A null active network makes the check report offline, so navigation shows the retry text
        // instead of the WebView.
        shadowOf(manager).setActiveNetworkInfo(null);
        client(activity).shouldOverrideUrlLoading(activity.webView, START);
        TextView emptyView = activity.emptyView;
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertEquals(app.getString(R.string.str_network_unavaiable_click), emptyView.getText().toString());
        // Loading a different URL first makes the retry's reload of START visible as the last
        // loaded URL.
        activity.webView.loadUrl("about:blank");
        emptyView.performClick();
        assertEquals(View.GONE, emptyView.getVisibility());
        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());

        // Saving the session while offline is expected to fail with 503.
        KingIdAuthenActivity.saveSessionOf(activity);
        assertTrue(lastResult().toString().startsWith("503 "));
    }

    @Test
    public void backGoesThroughHistoryThenCancels() {
        KingIdAuthenActivity activity = start(1);
        // With history available, back steps back once and keeps the screen open.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        // With exit disabled and no history, back does nothing.
        KingIdController.shared().setDisableExitLogin(true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        KingIdController.shared().setDisableExitLogin(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Comparing the whole list proves "cancel" was the only callback across all three back
        // presses.
        assertEquals(Collections.<Object>singletonList("cancel"), results);
    }

    @Test
    public void sslErrorChecksCertificate() throws Exception {
        KingIdAuthenActivity activity = start(1);
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // Takes the first root accepted by the system's default trust manager; an untrusted-root
        // error for a certificate built from it is expected to proceed.
        X509Certificate root = ((X509TrustManager) TrustManagerProvider.getTrustManagers()[0]).getAcceptedIssuers()[0];
        client(activity).onReceivedSslError(activity.webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(root), START));
        assertTrue(shadowOf(handler).wasProceedCalled());

        handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // An expired certificate cancels the load and shows a dialog whose message must match this
        // exact text.
        client(activity).onReceivedSslError(activity.webView, handler,
                new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", "c", "d"), START));
        assertTrue(shadowOf(handler).wasCancelCalled());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Giấy chứng nhận đã hết hạn.", message.getText().toString());

        handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // A host-name mismatch cancels even when the certificate comes from a trusted root.
        client(activity).onReceivedSslError(activity.webView, handler,
                new SslError(SslError.SSL_IDMISMATCH, new SslCertificate(root), START));
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void pageShownAndProgress() {
        KingIdAuthenActivity activity = start(1);
        WebViewClient client = client(activity);
        // Navigation shows the progress dialog; after onPageFinished and a looper drain, the
        // WebView is visible and the dialog reference is cleared.
        client.shouldOverrideUrlLoading(activity.webView, START);
        assertTrue(activity.progressDialog.isShowing());
        activity.webView.setVisibility(View.INVISIBLE);
        client.onPageFinished(activity.webView, START);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(null, activity.progressDialog);

        activity.webView.setVisibility(View.INVISIBLE);
        // While exit is disabled, onPageCommitVisible leaves the WebView hidden; once the flag is
        // cleared, it reveals it.
        KingIdController.shared().setDisableExitLogin(true);
        client.onPageCommitVisible(activity.webView, START);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        KingIdController.shared().setDisableExitLogin(false);
        client.onPageCommitVisible(activity.webView, START);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        client.shouldOverrideUrlLoading(activity.webView, START);
        // Cancelling the progress dialog closes the sign-in screen.
        activity.progressDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedUrlCookieIsPersisted() throws Exception {
        KingIdAuthenActivity activity = start(1);
        final String url = "https://auth.example/account";
        // Cookies set in the WebView's cookie manager are expected to be copied into the persisted
        // store when a main-frame request for that URL is handled.
        CookieManager.getInstance().setCookie(url, "sid=abc");
        CookieManager.getInstance().setCookie(url, "lang=vi");
        client(activity).shouldOverrideUrlLoading(activity.webView, request(url, true));
        List<HttpCookie> cookies = new PersistentCookieStore(app).get(new URI(url));
        // HttpCookie.equals compares name, domain and path, so this checks that both cookies are
        // present regardless of their other attributes.
        assertTrue(cookies.contains(new HttpCookie("sid", "abc")) && cookies.contains(new HttpCookie("lang", "vi")));
    }

    @Test
    public void queryParamsAndHash() throws Exception {
        // Encoded '/', '+' and '=' must come back decoded, with '+' as a space, and the map must
        // print in query order.
        Map<String, String> params = NetworkUtil.getQueryParams(new URL(REDIRECT + "?code=a%2Fb+c&state=x%3D1"));
        assertEquals("{code=a/b c, state=x=1}", params.toString());
        // Pins the lowercase hex digest expected for the input "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", StringHasher.hash("abc"));
    }
}
