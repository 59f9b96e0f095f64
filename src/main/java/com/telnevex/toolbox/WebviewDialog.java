package com.telnevex.toolbox;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens a Facebook page (a profile, a post, a conversation) in a dialog, with the WebView's
 * signed-in session.
 */
public class WebviewDialog {
    Context context;

    public WebviewDialog(Context context) {
        this.context = context;
    }

    public void showWebView(String url) {
        Dialog dialog = new Dialog(context);
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        dialog.setContentView(webView);
        dialog.show();
    }
}
