/*
 * Stand-in for AdMob's banner (see MobileAds): shows a plain "Ad" placeholder and logs the
 * request's extras, so that "npa" can be read.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Map;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest request) {
        StringBuilder extras = new StringBuilder();
        for (Map.Entry<Class<?>, Bundle> entry : request.getNetworkExtras().entrySet()) {
            for (String key : entry.getValue().keySet()) {
                extras.append(' ').append(key).append('=').append(entry.getValue().get(key));
            }
        }
        Log.i("AdView", "loadAd extras:" + extras);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad");
    }
}
