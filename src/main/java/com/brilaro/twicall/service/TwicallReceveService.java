/*
 * Background service that keeps the device registered and the call controller ready. On creation
 * it saves a Firebase token if none is stored yet and re-registers the saved phone number with the
 * current token. It then schedules the next alarm an hour ahead through AlarmManagerUtil and sets
 * up TwilioController so that a later push can be handled. onStartCommand returns START_STICKY, so
 * the system may recreate the service after killing it, and each creation repeats these steps.
 */
package com.brilaro.twicall.service;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.brilaro.twicall.rest.TwiCallRestApi;
import com.brilaro.twicall.utils.AlarmManagerUtil;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

/**
 * バックグランド実行用サービス.
 */
public class TwicallReceveService extends Service {

    private static final String TAG = TwicallReceveService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "### onCreate");

        init();

        SharedPreferences preferences = getSharedPreferences("TwilioSettings", MODE_PRIVATE);
        // Both values are read from the private TwilioSettings preferences; a missing key yields
        // null, which skips registration below.
        String telNo      = preferences.getString("telNo", null);
        String deviceToken = preferences.getString("DeviceToken", null);
        // Each time the service is created, a fresh token is fetched and re-registered; the stored
        // one only while Firebase has none yet (getToken() gives null then).
        if (deviceToken !=  null && telNo != null) {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshedToken == null) {
                refreshedToken = deviceToken;
            }
            Log.d(TAG, "## InstanceID token: " + refreshedToken);
            SharedPreferencesUtil.putData(getApplicationContext(), "DeviceToken", refreshedToken);
            TwiCallRestApi twiCallRestApi = new TwiCallRestApi();
            twiCallRestApi.registDevice(telNo, refreshedToken);
        }

        // 1時間後に次のアラームを設定しておく
        AlarmManagerUtil.setNextAlarm(super.getApplicationContext(), AlarmManager.INTERVAL_HOUR);

        // Initializes the Twilio SDK early, so an incoming push does not start from an
        // uninitialized client.
        TwilioController.getInstance().setup(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * デバイストークンが未保存なら取得して保存.
     */
    private void init() {
        // A token is fetched only when none is stored; getToken() can return null, and a stored
        // null leaves this check true, so the fetch is tried again on the next creation.
        if (SharedPreferencesUtil.getData(getApplicationContext(), "DeviceToken") == null) {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            SharedPreferencesUtil.putData(getApplicationContext(), "DeviceToken", refreshedToken);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed; the intent is
        // not inspected.
        return START_STICKY;
    }
}
