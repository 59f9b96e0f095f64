// Stand-in for the StartApp ad SDK, which no registry serves: only the members the app calls, and
// it shows no ads.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {
    public enum AdMode { AUTOMATIC, FULLPAGE, VIDEO }

    public StartAppAd(Context context) {
    }

    public void loadAd(AdMode mode) {
    }

    public static void showAd(Context context) {
    }
}
