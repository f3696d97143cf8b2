/*
 * When the alarm broadcast arrives, sends this device's phone number and push token to the voice
 * server again, but only after setup has stored an app SID.
 */
package com.brilaro.twicall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brilaro.twicall.model.SharedPrefKeys;
import com.brilaro.twicall.rest.TwiCallRestApi;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sp = context.getSharedPreferences(SharedPrefKeys.TWILIO_SETTINGS, Context.MODE_PRIVATE);

        // APP_SID in the TwilioSettings file marks completed setup; without it nothing is sent.
        if(sp.contains(SharedPrefKeys.APP_SID)) {
            String telNo = SharedPreferencesUtil.getData(context, SharedPrefKeys.TEL_MYNO);
            String deviceToken = SharedPreferencesUtil.getData(context, SharedPrefKeys.DEVICE_TOKEN);
            TwiCallRestApi restApi = new TwiCallRestApi();
            // registDevice starts an AsyncTask, so onReceive returns before the request completes.
            restApi.registDevice(telNo, deviceToken);
        }
    }
}
