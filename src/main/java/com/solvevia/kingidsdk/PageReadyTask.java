/*
 * Runs once the sign-in page is ready. It makes the WebView visible again after it was hidden
 * during loading, and dismisses the activity's progress dialog.
 */
package com.solvevia.kingidsdk;

import android.view.View;

public class PageReadyTask implements Runnable {
    public final WebClient client;

    public PageReadyTask(WebClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        KingIdAuthenActivity.getWebView(client.activity).setVisibility(View.VISIBLE);
        KingIdAuthenActivity.dismissProgressOf(client.activity);
    }
}
