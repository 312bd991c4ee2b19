/*
 * Steers the login WebView for KingIdAuthenActivity. Every navigation goes through handleUrl,
 * which decides whether the WebView may load the page, and page, error and SSL events update the
 * activity's progress dialog, WebView and empty view through its static helpers. A URL that starts
 * with the configured redirect URI is intercepted, and its code query parameter is handed to the
 * activity's background token exchange. The invalid-app URL, a missing config, an empty URL and
 * main-frame load errors all finish the activity and report a KingIdException to the login
 * callback, while going offline keeps it open with a tap-to-retry message.
 */
package com.solvevia.kingidsdk;

import kingid.sdk.util.NetworkUtil;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class WebClient extends WebViewClient {
    public final KingIdAuthenActivity activity;

    public WebClient(KingIdAuthenActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            url = request.getUrl().toString();
        }
        String cookie = CookieManager.getInstance().getCookie(url);
        try {
            KingIdAuthenActivity.syncCookies(activity, url, cookie);
        } catch (URISyntaxException e) {
            // no-op
        }
        // handleUrl returns true when the WebView should load the page, so the result is negated:
        // false here lets the WebView proceed.
        return !handleUrl(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Makes the same decision as the request overload, but without the cookie copy.
        return !handleUrl(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        KingIdAuthenActivity.getWebView(activity).setVisibility(View.VISIBLE);
        KingIdAuthenActivity.dismissProgressOf(activity);
        showWebViewDelayed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) {
            return;
        }
        int errorCode = 300;
        KingIdAuthenActivity.dismissProgressOf(activity);
        KingIdAuthenActivity.getWebView(activity).setVisibility(View.GONE);
        KingIdAuthenActivity.getEmptyView(activity).setVisibility(View.GONE);
        String errorMessage = activity.getString(R.string.unknown_error);
        activity.finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KingIdAuthenActivity.getEmptyView(activity).setText(error.getDescription());
            errorMessage = String.valueOf(error.getDescription());
            errorCode = error.getErrorCode();
        } else {
            KingIdAuthenActivity.getEmptyView(activity).setText(activity.getString(R.string.unknown_error));
        }
        if (activity.loginCallback != null) {
            if (error == null) {
                errorCode = 300;
            }
            KingIdException exception = new KingIdException(errorCode, errorMessage);
            activity.loginCallback.onFailed(exception);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        showWebViewDelayed();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        KingIdAuthenActivity.dismissProgressOf(activity);
        KingIdAuthenActivity.getWebView(activity).setVisibility(View.GONE);
        KingIdAuthenActivity.getEmptyView(activity).setVisibility(View.GONE);
        KingIdAuthenActivity.getEmptyView(activity).setText(description);
        activity.finish();
        if (activity.loginCallback != null) {
            KingIdException exception = new KingIdException(errorCode, description);
            activity.loginCallback.onFailed(exception);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The activity must answer the handler with proceed or cancel.
        KingIdAuthenActivity.handleSslErrorOf(activity, view, handler, error);
    }

    /**
     * Posts PageReadyTask to the WebView's queue so that it runs after the current callback
     * returns; nothing is posted when there is no controller or exiting the login is disabled.
     */
    public final void showWebViewDelayed() {
        if (KingIdController.shared() == null || KingIdController.shared().isDisableExitLogin()) {
            return;
        }
        if (KingIdAuthenActivity.getWebView(activity) != null) {
            KingIdAuthenActivity.getWebView(activity).post(new PageReadyTask(this));
        }
    }

    /**
     * Checks run in a fixed order: empty URL, connectivity, invalid-app URL, config, then redirect
     * URI. Only a URL that passes them all returns true, with the WebView shown and a progress
     * dialog up. Returning false means the WebView must not load the URL.
     */
    public final boolean handleUrl(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            view.stopLoading();
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException exception = new KingIdException(401, activity.getString(R.string.str_network_err));
                activity.loginCallback.onFailed(exception);
            }
            return false;
        }
        // Clears any earlier offline state and progress dialog before deciding.
        KingIdAuthenActivity.getEmptyView(activity).setVisibility(View.GONE);
        KingIdAuthenActivity.getEmptyView(activity).setOnClickListener(null);
        KingIdAuthenActivity.dismissProgressOf(activity);
        // When offline the activity stays open, and the empty view becomes a tap target whose
        // RetryClickListener is given this client.
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            KingIdAuthenActivity.getWebView(activity).setVisibility(View.GONE);
            KingIdAuthenActivity.getEmptyView(activity).setText(activity.getString(R.string.str_network_unavaiable_click));
            KingIdAuthenActivity.getEmptyView(activity).setVisibility(View.VISIBLE);
            KingIdAuthenActivity.getEmptyView(activity).setOnClickListener(new RetryClickListener(this));
            return false;
        }
        if (url.equalsIgnoreCase(KingIdAuthenActivity.getInvalidAppUrl(activity))) {
            view.stopLoading();
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException exception = new KingIdException(100, activity.getString(R.string.str_invalid_application));
                activity.loginCallback.onFailed(exception);
            }
            return false;
        }
        KingIdController.KingIdConfig config = KingIdController.shared() == null
                ? null
                : KingIdController.shared().getConfig();
        if (config == null) {
            view.stopLoading();
            KingIdAuthenActivity.dismissProgressOf(activity);
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException exception = new KingIdException(101, activity.getString(R.string.str_instance_null));
                activity.loginCallback.onFailed(exception);
            }
            return false;
        }
        String redirectUri = config.getRedirectUri();
        // A case-insensitive prefix match: with redirect URI R, both R?code=x and R/extra in upper
        // case match.
        if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
            KingIdAuthenActivity.getWebView(activity).setVisibility(View.INVISIBLE);
            KingIdAuthenActivity.getWebView(activity).stopLoading();
            try {
                // The query is parsed through java.net.URL, so a scheme that URL cannot handle
                // throws MalformedURLException and ends in the 401 branch below.
                Map<String, String> params = NetworkUtil.getQueryParams(new URL(url));
                if (params.containsKey("code")) {
                    String code = params.get("code");
                    if (!TextUtils.isEmpty(code)) {
                        // A non-empty code starts the token exchange on a background thread and
                        // shows a progress dialog; the activity is not finished here.
                        KingIdAuthenActivity.loadAuthCode(activity, code, redirectUri);
                        KingIdAuthenActivity.showProgressOf(activity);
                    } else {
                        // A code parameter that is present but empty gives 505, while a missing
                        // code parameter gives 401 just below.
                        KingIdAuthenActivity.dismissProgressOf(activity);
                        activity.finish();
                        if (activity.loginCallback != null) {
                            KingIdException exception = new KingIdException(505, activity.getString(R.string.str_getauthen_code));
                            activity.loginCallback.onFailed(exception);
                        }
                    }
                    return false;
                }
                activity.finish();
                if (activity.loginCallback != null) {
                    KingIdException exception = new KingIdException(401, activity.getString(R.string.str_getauthen_code));
                    activity.loginCallback.onFailed(exception);
                }
                return false;
            }
            catch (Exception ex) {
                activity.finish();
                if (activity.loginCallback != null) {
                    KingIdException exception = new KingIdException(401, activity.getString(R.string.str_getauthen_code));
                    activity.loginCallback.onFailed(exception);
                }
                return false;
            }
        }
        // Any other URL may load with a progress dialog up, which onPageFinished or the error
        // handlers dismiss.
        KingIdAuthenActivity.getWebView(activity).setVisibility(View.VISIBLE);
        KingIdAuthenActivity.showProgressOf(activity);
        return true;
    }
}
