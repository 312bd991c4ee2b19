/*
 * Retry handler for the offline screen. It hides the empty view and reloads the activity's
 * startUrl in the WebView, so sign-in restarts from its first page.
 */
package com.solvevia.kingidsdk;

import android.view.View;

public class RetryClickListener implements View.OnClickListener {
    public final WebClient client;

    public RetryClickListener(WebClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View view) {
        KingIdAuthenActivity.getEmptyView(client.activity).setVisibility(View.GONE);
        KingIdAuthenActivity.getWebView(client.activity).loadUrl(client.activity.startUrl);
    }
}
