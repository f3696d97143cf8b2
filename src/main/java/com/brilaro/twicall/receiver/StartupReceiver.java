/*
 * Starts TwicallReceveService whenever this receiver gets a broadcast, choosing the start call by
 * Android version.
 */
package com.brilaro.twicall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brilaro.twicall.service.TwicallReceveService;
import com.brilaro.twicall.utils.Log;

/**
 * 受信時にTwicallReceveServiceを起動するレシーバー
 */
public class StartupReceiver extends BroadcastReceiver {

    private static final String TAG = "StartupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "### onReceive");

        Intent startIntent = new Intent(context, TwicallReceveService.class);
        // From Android 8.0 the app must use startForegroundService, and the service must then call
        // startForeground within a few seconds or the system stops the app.
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O){
            context.startForegroundService(startIntent);
        } else {
            context.startService(startIntent);
        }
    }
}
