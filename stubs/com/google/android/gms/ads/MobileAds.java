/*
 * Stand-in for AdMob (the served version needs AndroidX): an ad service is not rebuilt here; ad
 * views show a plain placeholder. README names it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "initialized for " + applicationCode);
    }
}
