/*
 * Hosts the login web page in a WebView and turns its redirect into a login result for the
 * configured callback. onCreate reads the start URL and action type from the launching Intent and
 * takes orientation, environment and callback from the shared KingIdController. setupWebView then
 * configures cookies, a JavaScript bridge and a WebClient before loading the start URL. WebClient
 * reaches back into this activity through the static helpers to show or hide the progress dialog,
 * empty view and WebView, and calls startLogin once an authorization code appears, which runs a
 * LoginTokenTask on a new thread. The progressDialog field is shared state: showProgress replaces
 * it with a new dialog and dismissProgress sets it to null.
 */
package com.solvevia.kingidsdk;

import kingid.sdk.util.JsBridge;
import kingid.sdk.util.NetworkUtil;
import kingid.sdk.util.PersistentCookieStore;
import kingid.sdk.util.StringHasher;
import kingid.sdk.util.TrustManagerProvider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvevia.kingidsdk.entities.AccessToken;

import java.io.ByteArrayInputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class KingIdAuthenActivity extends Activity {
    /**
     * Stays 0 unless the Intent carries ACTION_TYPE; the value 2 makes onCreate add the
     * change_pass parameter to the start URL.
     */
    public int actionType;
    public WebView webView;
    /**
     * Created in onCreate as a PersistentCookieStore; setCookies adds parsed cookies here, keyed
     * by the page URI.
     */
    public CookieStore cookieStore;
    public ProgressDialog progressDialog;
    public TextView emptyView;
    /**
     * Assigned from the config near the end of onCreate; every failure and cancel path checks it
     * for null before calling it.
     */
    public OnKingIdLoginCallback loginCallback;
    /**
     * Empty unless an Intent extra supplies it; uri_from_user takes priority over URI.
     */
    public String startUrl = "";
    /**
     * onCreate replaces this with the test or production variant depending on
     * config.isDevelopment(); WebClient compares page URLs against it, ignoring case.
     */
    public String invalidAppUrl = "https://auth.example/sdk/notice/invalidApp";

    /**
     * These static helpers are used by WebClient and LoginSuccessRunnable, and each forwards to
     * the matching instance member; syncCookies passes the URISyntaxException from setCookies
     * through to its caller.
     */
    public static void syncCookies(KingIdAuthenActivity activity, String url, String cookie) throws URISyntaxException {
        activity.setCookies(url, cookie);
    }

    public static WebView getWebView(KingIdAuthenActivity activity) {
        return activity.webView;
    }

    public static void dismissProgressOf(KingIdAuthenActivity activity) {
        activity.dismissProgress();
    }

    public static TextView getEmptyView(KingIdAuthenActivity activity) {
        return activity.emptyView;
    }

    public static void handleSslErrorOf(KingIdAuthenActivity activity, WebView view, SslErrorHandler handler,
            SslError error) {
        activity.handleSslError(view, handler, error);
    }

    public static String getInvalidAppUrl(KingIdAuthenActivity activity) {
        return activity.invalidAppUrl;
    }

    /**
     * Starts the background token exchange through startLogin, which passes the redirect URI to
     * LoginTokenTask before the code.
     */
    public static void loadAuthCode(KingIdAuthenActivity activity, String accessCode, String redirectUri) {
        activity.startLogin(accessCode, redirectUri);
    }

    public static void showProgressOf(KingIdAuthenActivity activity) {
        activity.showProgress();
    }

    public static void saveSessionOf(KingIdAuthenActivity activity) {
        activity.saveSession();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation comes from the controller when one exists, otherwise full sensor, and it is
        // requested before super.onCreate runs.
        int orientation = KingIdController.shared() != null
                ? KingIdController.shared().orientation()
                : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        setRequestedOrientation(orientation);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viet_id_authen);
        Intent intent = getIntent();
        if (intent.hasExtra("ACTION_TYPE")) {
            // The hasExtra guard leaves actionType at 0 when the extra is absent; the default 1
            // only applies if the extra exists with another type.
            actionType = intent.getIntExtra("ACTION_TYPE", 1);
        }
        if (intent.hasExtra("uri_from_user")) {
            startUrl = intent.getStringExtra("uri_from_user");
        } else if (intent.hasExtra("URI")) {
            startUrl = intent.getStringExtra("URI");
        }
        if (actionType == 2) {
            // Joins with '&', so the start URL must already have a query string; a start URL
            // ending in ?a=b becomes ?a=b&change_pass=1.
            startUrl = startUrl.concat("&change_pass=1");
        }
        cookieStore = new PersistentCookieStore(this);
        progressDialog = new ProgressDialog(this);
        emptyView = findViewById(R.id.textview_empty);
        webView = findViewById(R.id.webview_login_native);
        KingIdController.KingIdConfig config = KingIdController.shared() == null
                ? null
                : KingIdController.shared().getConfig();
        // Without a config the activity finishes and the WebView is never set up; error 101 is
        // reported only if a callback is set.
        if (config == null) {
            dismissProgress();
            finish();
            if (loginCallback != null) {
                KingIdException exception = new KingIdException(101, getString(R.string.str_instance_null));
                loginCallback.onFailed(exception);
            }
            return;
        }
        invalidAppUrl = config.isDevelopment()
                ? "https://test-auth.example/sdk/notice/invalidApp"
                : "https://auth.example/sdk/notice/invalidApp";
        // The callback is read before initWebView because WebClient reads it from this activity on
        // every failure path.
        loginCallback = config.getLoginCallback();
        initWebView();
    }

    /**
     * Any exception from dismiss is swallowed, including the NullPointerException when
     * progressDialog is already null, so repeated calls are harmless.
     */
    public final void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        progressDialog = null;
    }

    /**
     * Always builds a new dialog instead of reusing the field. Cancelling it finishes the
     * activity, while touches outside it do not cancel it. Any failure to show it is ignored.
     */
    public final void showProgress() {
        try {
            progressDialog = new ProgressDialog(KingIdAuthenActivity.this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    KingIdAuthenActivity.this.finish();
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    public final void initWebView() {
        setupWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void setupWebView() {
        // The empty view starts hidden; WebClient shows it again only in the offline retry case.
        emptyView.setVisibility(View.GONE);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Serves cached content even when stale and uses the network only on a cache miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The condition is strictly greater than Lollipop, so these third-party cookie calls run
        // only from API 22 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
            CookieManager.getInstance().flush();
        }
        webView.setWebChromeClient(new WebChromeClient());
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // A fixed cookie is set on the WebView's cookie manager for the SSO host and also copied
        // into cookieStore under startUrl; the getCookie result is not kept.
        String cookieSet = "key=value";
        cookieManager.setCookie("https://sso.example/login", cookieSet);
        cookieManager.getCookie(startUrl);
        // A URISyntaxException from a malformed startUrl is ignored so that the page still loads.
        try {
            setCookies(startUrl, cookieSet);
        } catch (URISyntaxException e) {
            // no-op
        }
        // Page JavaScript reaches the bridge under the name KingBridgeHandler; the bridge is given
        // both the WebView and this activity.
        webView.addJavascriptInterface(new JsBridge(webView, this), "KingBridgeHandler");
        webView.setWebViewClient(new WebClient(this));
        String userAgent = webView.getSettings().getUserAgentString();
        userAgent = userAgent + " KingIDSDk-Android/" + "1.1.5.2";
        webView.getSettings().setUserAgentString(userAgent);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(startUrl);
    }

    /**
     * Called from WebClient.onReceivedSslError. Every X509TrustManager from TrustManagerProvider
     * must accept the certificate taken from the error, since checkServerTrusted throws otherwise.
     * A host-name mismatch is rejected even when the chain passes. Any exception cancels the load
     * and shows a dialog chosen by the primary error.
     */
    public final void handleSslError(WebView view, final SslErrorHandler handler, SslError error) {
        try {
            for (TrustManager tm : TrustManagerProvider.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager) tm;
                    // Reads the encoded certificate bytes that SslCertificate.saveState stores
                    // under the x509-certificate key, then parses them back into an
                    // X509Certificate.
                    Bundle bundle = SslCertificate.saveState(error.getCertificate());
                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    X509Certificate x509Certificate = bytes == null
                            ? null
                            : (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(bytes));
                    x509TrustManager.checkServerTrusted(new X509Certificate[]{x509Certificate}, "ECDH_RSA");
                }
            }
            if (error.hasError(SslError.SSL_IDMISMATCH)) {
                throw new CertificateException("Host name mismatch: " + error.getUrl());
            }
            // Reached only when no check threw, so the WebView continues with the connection.
            handler.proceed();
        } catch (Exception exception) {
            // Cancelling comes first, so the handler is answered on every failing path; the dialog
            // only informs the user, and its single button just dismisses it.
            handler.cancel();
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
            String message = "SSL Certificate error.";
            // Primary errors not listed here, such as SSL_DATE_INVALID or SSL_INVALID, keep the
            // generic English message.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = "Giấy chứng nhận không hợp lệ.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "Giấy chứng nhận đã hết hạn.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Máy chủ không hợp lệ.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "Giấy chứng nhận không đáng tin cậy.";
                    break;
                default:
                    // no-op
            }
            builder.setTitle("Error");
            builder.setMessage(message);
            builder.setNegativeButton("Hủy bỏ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Runs the token exchange off the main thread; note that LoginTokenTask takes the redirect URI
     * before the code.
     */
    public final void startLogin(String accessCode, String redirectUri) {
        new Thread(new LoginTokenTask(this, redirectUri, accessCode)).start();
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first. Only on the first page does it leave, and the
        // press is ignored there if the controller disables exiting the login.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (KingIdController.shared() != null && KingIdController.shared().isDisableExitLogin()) {
                return;
            }
            finish();
            // A cancel is reported only when the user leaves this way, after finish.
            if (loginCallback != null) {
                loginCallback.onCancel();
            }
        }
    }

    /**
     * Splits on ';' and parses each piece as its own cookie, so "a=1; b=2" adds cookies a and b
     * under the URI of url. A null or empty string does nothing, and a bad url throws before
     * anything is stored.
     */
    public final void setCookies(String url, String cookieString) throws URISyntaxException {
        if (cookieString != null && !cookieString.isEmpty()) {
            URI uri = new URI(url);
            for (String part : cookieString.split(";")) {
                List<HttpCookie> cookies = HttpCookie.parse(part.trim());
                for (HttpCookie cookie : cookies) {
                    cookieStore.add(uri, cookie);
                }
            }
        }
    }

    /**
     * Called from LoginSuccessRunnable after a successful login. When offline it reports error 503
     * and stores nothing. Otherwise it builds a raw string from the device, token and app fields,
     * then passes those fields and the hash of the string to the native saveDeviceLogin.
     */
    public final void saveSession() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            if (loginCallback != null) {
                KingIdException exception = new KingIdException(503, getString(R.string.str_network_unavaiable));
                loginCallback.onFailed(exception);
            }
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken(this);
        KingIdController.KingIdConfig config = KingIdController.shared().getConfig();
        String deviceId = getDeviceId(this);
        String token = accessToken.getAccessToken();
        String appId = config.getAppId();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String appVersion = KingIdController.shared().getVersionApp();
        // The signature covers all session fields between fixed start and end markers
        String raw = "CheckSession"
                + deviceId
                + token
                + appId
                + "KingID"
                + timestamp
                + "1.1.5.2"
                + appVersion
                + "EndCheckToken";
        // raw joins the same values, in the same order, as the arguments passed below, with no
        // separators. For example, device "d", token "t" and app "a" give "CheckSessiondtaKingID",
        // then the timestamp, the two versions and "EndCheckToken".
        String hash = StringHasher.hash(raw);
        KingIdAuthentication.encryptDeviceID(raw);
        KingIdAuthentication.saveDeviceLogin(
                deviceId,
                token,
                appId,
                "KingID",
                timestamp,
                "1.1.5.2",
                appVersion,
                hash
        );
    }

    /**
     * Reads ANDROID_ID through the application context; any exception yields an empty string,
     * which then becomes part of the hashed raw string.
     */
    public final String getDeviceId(Context context) {
        try {
            return Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
            return "";
        }
    }
}
