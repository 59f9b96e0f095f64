package com.telnevex.toolbox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress shown while a list is built: a dialog with a message and a percentage, or only the
 * loading animation.
 */
public class Loader {
    ProgressDialog progressDialog;
    Dialog animation;

    public Loader(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // Set before the first show so the dialog has a message view to update.
        progressDialog.setMessage("");
        animation = new Dialog(context);
        animation.setContentView(R.layout.loadingview);
        animation.setCancelable(false);
    }

    public void showLoader() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void showOnlyAnimation() {
        animation.show();
    }

    public void setMessage(String message) {
        progressDialog.setMessage(message);
    }

    public void setProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    public void dismiss() {
        progressDialog.dismiss();
        animation.dismiss();
    }
}
