/*
 * Counts the user's successful actions in a private preferences file named "count", separate from
 * the "data" store that Functions uses. Once the count reaches DUE and the user has not chosen to
 * rate, canShow() is true and showDialog() asks for a rating. The caller must check canShow()
 * before it calls showDialog().
 */
package com.telnevex.toolbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks for a rating once the user has done enough successful actions. The count is the "count"
 * preference that LeaveMain also increases.
 */
public class RateDialog {
    /**
     * Number of counted actions before the prompt may appear.
     */
    static final int DUE = 20;
    Context context;
    SharedPreferences preferences;

    public RateDialog(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("count", Context.MODE_PRIVATE);
    }

    public void increaseCount() {
        preferences.edit().putInt("count", preferences.getInt("count", 0) + 1).apply();
    }

    public boolean canShow() {
        // After "Rate now" the "rated" flag keeps this false for good, whatever the count.
        return !preferences.getBoolean("rated", false) && preferences.getInt("count", 0) >= DUE;
    }

    public void showDialog() {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("Do you like the app? Please rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean("rated", true).apply();
                        // Opens the app's own Play Store page, built from the package name.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks again after as many actions once more.
                        preferences.edit().putInt("count", 0).apply();
                    }
                })
                .show();
    }
}
