/*
 * Watches package install, update and removal broadcasts and logs each case; when this app itself
 * is fully removed, it deletes the account SID, auth token, app SID and phone number from the
 * TwilioSettings preferences.
 */
package com.brilaro.twicall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brilaro.twicall.model.SharedPrefKeys;
import com.brilaro.twicall.utils.Log;

/**
 * Twicallアプリのインストール、アップデート、アンイストールを検知するレシーバー
 */
public class AppModifyReceiver extends BroadcastReceiver {

    private static final String TAG = AppModifyReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the last block compares the package name with this app's, so the first two blocks
        // log whatever package the broadcast names.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // EXTRA_REPLACING is true when the add is the second half of an update, so only a
            // fresh install is logged.
            boolean flg = intent.getExtras().getBoolean(Intent.EXTRA_REPLACING);
            if (!flg) {
                Log.d(TAG, "Installed");
            }
        }

        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // With REPLACING set, DATA_REMOVED separates a data-clearing removal during an update
            // from a plain update; a removal without REPLACING logs nothing.
            if (intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED) && intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
                Log.d(TAG, "Uninstall for Update");
            }
            if (!intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED) && intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
                Log.d(TAG, "Update");
            }
        }

        // The broadcast comes for every app on the device; only this app's own removal counts.
        if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())
                && context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
            Log.d(TAG, "### Uninstall");
            SharedPreferences setting = context.getSharedPreferences(SharedPrefKeys.TWILIO_SETTINGS, Context.MODE_PRIVATE);
            // Each key is removed in its own editor and applied asynchronously; the other entries
            // in the file stay.
            setting.edit().remove(SharedPrefKeys.ACCOUNT_SID).apply();
            setting.edit().remove(SharedPrefKeys.AUTH_TOKEN).apply();
            setting.edit().remove(SharedPrefKeys.APP_SID).apply();
            setting.edit().remove(SharedPrefKeys.TEL_MYNO).apply();
        }
    }
}
