/*
 * Process-wide singleton that drives Twilio Client calls: incoming pushes, outgoing dials, answer,
 * reject, hang-up, DTMF and conference switching. It is also the SDK's init, device and connection
 * listener. setup must run first to store the context from which the account and call values are
 * read. readyDevice fetches a capability token and replaces the Device. For an incoming call
 * onStartListening then asks the server to route the pending call, while connect dials once the
 * device exists. Activities that are registered, or passed to disconnect, are all finished when a
 * call ends or is rejected.
 */
package com.brilaro.twicall.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brilaro.twicall.Direction;
import com.brilaro.twicall.ReceiveActivity;
import com.brilaro.twicall.rest.TwilioRestApi;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.NotificationUtil;
import com.brilaro.twicall.utils.SharedPreferencesUtil;
import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 通信クライアント.
 *
 */
public class TwilioController implements DeviceListener, Twilio.InitListener, ConnectionListener {

    private static final String TAG = TwilioController.class.getSimpleName();

    /**
     * Created eagerly when the class loads; getInstance always returns this object, so the device,
     * connection and activity list are shared by every service and activity.
     */
    private static final TwilioController ourInstance = new TwilioController();

    public static TwilioController getInstance() {
        return ourInstance;
    }

    /**
     * Every preference read in this class goes through this context, so it must be set by setup or
     * connect before onIncoming, readyDevice or postConference run.
     */
    private Context context;
    private Device device;
    /**
     * Current call, taken from the activity intent in accept and reject or returned by
     * device.connect when dialing; isTalking and sendDigits depend on it.
     */
    private Connection connection;
    /**
     * Non-null from connect until onDisconnected; onStartListening treats null as an incoming
     * call.
     */
    private Map<String, String> callMap = null;
    /**
     * The loop in finishAllActivity iterates over a snapshot of this copy-on-write list, so an add
     * made during the loop does not throw ConcurrentModificationException.
     */
    private List<Activity> activityStack = new CopyOnWriteArrayList<>();
    /**
     * Conference name created by the first postConference and reused until clearConference resets
     * it.
     */
    private String conferenceUUID = null;

    private TwilioController() {
        Log.d(TAG, "### <init>");
    }

    public void setup(Context context) {
        // The context is replaced on every call, but Twilio.initialize runs only while the SDK is
        // uninitialized, with this object receiving onInitialized or onError.
        this.context = context;

        // 初期化されていない場合は初期化を実施
        boolean init = Twilio.isInitialized();
        Log.d(TAG, "### initialize() = " + init);
        if (!init) {
            Twilio.initialize(context, this /* Twilio.InitListener */);

            Log.d(TAG, "### initialize()");
        }
    }

    /**
     * DeviceListener
     */
    @Override
    public void onStartListening(Device device) {
        Log.d(TAG, "### onStartListening:Device = " + device);
        // For an incoming call, the CallSid saved by onIncoming is sent through postToCall so the
        // server can route the waiting call to this listening device. Outgoing calls skip this,
        // because connect dials in onPostExecute.
        this.device = device;

        // 着信の場合
        if (callMap == null) {
            String accountSid = SharedPreferencesUtil.getData(context, "accountSid");
            String authToken = SharedPreferencesUtil.getData(context, "authToken");
            String callSid = SharedPreferencesUtil.getData(context, "CallSid");
            TwilioRestApi twilioRestApi = new TwilioRestApi(context, accountSid, authToken);
            twilioRestApi.postToCall(callSid);
        }

    }

    /**
     * DeviceListener
     */
    @Override
    public void onStopListening(Device device) {
        Log.d(TAG, "### onStopListening:Device = " + device);
    }

    /**
     * DeviceListener
     */
    @Override
    public void onStopListening(Device device, int i, String s) {
        Log.d(TAG, "### onStopListening:Device = " + device);
        Log.d(TAG, "### onStopListening:i = " + i);
        Log.d(TAG, "### onStopListening:s = " + s);

        // The stored device is stopped, released and dropped, and all call screens close;
        // readyDevice must create a new device before the next call.
        this.device.unlisten();
        this.device.release();
        this.device = null;

        finishAllActivity();
    }

    /**
     * DeviceListener
     */
    @Override
    public boolean receivePresenceEvents(Device device) {
        Log.d(TAG, "### receivePresenceEvents:Device = " + device);
        Log.d(TAG, "###                                " + device.getState());
        // Returning false declines presence events for this device.
        return false;
    }

    /**
     * DeviceListener
     */
    @Override
    public void onPresenceChanged(Device device, PresenceEvent presenceEvent) {
        Log.d(TAG, "### onPresenceChanged:Device = " + device);
        Log.d(TAG, "### onPresenceChanged:PresenceEvent = " + presenceEvent);
    }

    /**
     * Twilio.InitListener
     */
    @Override
    public void onInitialized() {
        Log.d(TAG, "### onInitialized:void");
    }

    /**
     * Twilio.InitListener
     */
    @Override
    public void onError(Exception e) {
        Log.d(TAG, "### onError:Exception");
        // An initialization failure is only logged; nothing here retries it.
        Log.e(TAG, e.getMessage(), e);
    }

    /**
     * ConnectionListener
     */
    @Override
    public void onConnecting(Connection connection) {
        Log.d(TAG, "### onConnecting:Connection = " + connection);
    }

    /**
     * ConnectionListener
     */
    @Override
    public void onConnected(Connection connection) {
        Log.d(TAG, "### onConnected:Connection = " + connection.getParameters());

        // Saved only when present, so a connection without this parameter keeps the previously
        // stored CallSid.
        String callSid = connection.getParameters().get("CallSid");
        if (callSid != null) {
            SharedPreferencesUtil.putData(context, "CallSid", callSid);
        }
    }

    /**
     * ConnectionListener
     */
    @Override
    public void onDisconnected(Connection connection) {

        Log.d(TAG, "### onDisconnected:Connection = " + connection);

        // Closes the call screens, clears the stored CallSid and the in-call notification, then
        // resets callMap so the next device start counts as incoming.
        finishAllActivity();
        SharedPreferencesUtil.putData(context, "CallSid", null);

        // 通話中通知をけす
        NotificationUtil.cancelNotifyTalking(context);

        callMap = null;
    }

    /**
     * ConnectionListener
     */
    @Override
    public void onDisconnected(Connection connection , int i, String s) {
        Log.d(TAG, "### onDisconnected:i = " + i);
        Log.d(TAG, "### onDisconnected:s = " + s);
    }


    /**
     * アクティビティをスタックに格納.
     * @param activity
     */
    public void setCurrentActivity(Activity activity) {
        // A duplicate is ignored, so an activity registered twice is finished only once.
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /**
     * 着信応答.
     * @param activity
     */
    public void accept(Activity activity) {
        Intent intent = activity.getIntent();
        // The Connection comes from the activity's intent extra, and registering this object as
        // its listener routes onConnected and onDisconnected here.
        connection = intent.getParcelableExtra("com.twilio.client.Connection");
        connection.setConnectionListener(this);

        Log.d(TAG, "### device     = " + device.getState().name());
        Log.d(TAG, "### connection = " + connection.getState().name());

        // The screens close only when the device is offline and the call has already hung up; if
        // only one of these holds, the call is still accepted.
        if (Device.State.OFFLINE == device.getState() && Connection.State.DISCONNECTED == connection.getState()) {
            finishAllActivity();
        } else {
            connection.accept();
        }
    }

    /**
     * 着信拒否.
     * @param activity {@link Activity}
     */
    public void reject(Activity activity) {
        Intent intent = activity.getIntent();
        connection = intent.getParcelableExtra("com.twilio.client.Connection");
        connection.setConnectionListener(this);

        Log.d(TAG, "### connection = " + connection.getState().name());

        // The screens close right after reject, without waiting for a disconnect callback.
        connection.reject();

        finishAllActivity();
    }

    /**
     * 発信処理.
     * @param activity {@link Activity}
     * @param callMap 発信時に必要なパラメーターのマップ
     */
    public void connect(Activity activity, Map<String, String> callMap) {

        // TODO Activityでなくてもよいかも
        if (context == null) {
            // The context is filled from the activity only when setup has not stored one yet.
            context = activity.getApplicationContext();
        }

        // Set before the device is created, so onStartListening sees a non-null map and skips
        // postToCall.
        this.callMap = callMap;

        // 初期化
        setup(context);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // readyDevice gets its capability token from a REST call whose result it returns
                // directly, so it runs here off the main thread; the dial in onPostExecute then
                // runs on the main thread once the device exists.
                readyDevice();
                return null;
            }

            @Override
            protected void onPostExecute(final Void value) {
                super.onPostExecute(value);

                connection = device.connect(TwilioController.this.callMap, TwilioController.this);
            }
        }.execute();
    }

    /**
     * 通話切断.
     * @param activity {@link Activity}
     */
    public void disconnect(Activity activity){
        // Added without the duplicate check of setCurrentActivity, and finished along with the
        // others below; the connection and the device are each disconnected only if present.
        activityStack.add(activity);

        if(connection != null){
            connection.disconnect();
        }

        if(device != null){
            device.disconnectAll();
        }

        finishAllActivity();
    }

    /**
     * 通話の状態を取得.
     * @return true=通話中, false=通話中ではない
     */
    public boolean isTalking() {
        // Only the CONNECTED state counts, so a call that is still connecting or ringing returns
        // false.
        return (connection != null &&
                Connection.State.CONNECTED == connection.getState());
    }


    /**
     * カンファレンス中かの状態を取得.
     *
     * @return true=カンファレンス中, false=カンファレンス中ではない
     */
    public boolean isConferencing() {
        return conferenceUUID != null;
    }

    /**
     * カンファレンス識別子を取得.
     * @return カンファレンス識別子
     */
    public String getConferenceUUID() {
        return conferenceUUID;
    }

    /**
     * カンファレンス識別子を削除.
     */
    public void clearConference() {
        conferenceUUID = null;
    }

    /**
     * ＤＴＭＦを送信.
     *
     * @param digit 送信ＤＴＭＦ音
     */
    public void sendDigits(String digit) {
        if (isTalking()) {
            // Outside a connected call the digits are dropped without notice.
            connection.sendDigits(digit);
        }
    }

    /**
     * 管理アクティビティをすべて終了する。
     */
    private void finishAllActivity(){
        for (Activity ac : activityStack){
            Log.d(TAG, "### ac = " + ac.getLocalClassName());
            ac.finish();
        }
        // Emptied after finishing, so finished activities are not finished again on the next call
        // end.
        activityStack.clear();
    }

    /**
     * 着信処理.
     *
     * @param callSid Twilioが発行した一意のID
     * @param telNo 着信電話番号
     */
    public void onIncoming(String callSid, String telNo) {
        // When a call is already connected, the new CallSid is reported busy through REST and
        // nothing else changes. Otherwise the number and CallSid are saved for readyDevice and
        // onStartListening, and the device is prepared on the calling thread.
        if (isTalking()) {
            String accountSid = SharedPreferencesUtil.getData(this.context, "accountSid");
            String authToken = SharedPreferencesUtil.getData(this.context, "authToken");
            TwilioRestApi twilioRestApi = new TwilioRestApi(this.context, accountSid, authToken);
            twilioRestApi.postBusy(callSid);
        } else {
            SharedPreferencesUtil.putData(this.context, "telNo" , telNo);
            SharedPreferencesUtil.putData(this.context, "CallSid" , callSid);

            readyDevice();
        }
    }

    /**
     * デバイス作成.
     */
    private void readyDevice() {

        String accountSid = SharedPreferencesUtil.getData(context, "accountSid");
        String authToken = SharedPreferencesUtil.getData(context, "authToken");
        String appSid = SharedPreferencesUtil.getData(context, "appSid");
        // For an incoming call this is the number that onIncoming has just saved; otherwise it is
        // whatever number was stored last.
        String telNo = SharedPreferencesUtil.getData(context, "telNo");

        TwilioRestApi twilioRestApi = new TwilioRestApi(context, accountSid, authToken);
        String capabilityToken = twilioRestApi.getCapabilityToken(appSid, telNo);

        // A device left from an earlier call stops listening and is released before it is replaced.
        if (device != null) {
            device.unlisten();
            device.release();
        }
        // This object is passed as the DeviceListener, so onStartListening and onStopListening are
        // delivered here.
        device = Twilio.createDevice(capabilityToken, this);

        Intent intent = new Intent(context, ReceiveActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls update the same
        // PendingIntent rather than add another; it opens ReceiveActivity for incoming
        // connections.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // デバイスを生成できなかった場合は再作成
        if (device == null) {
            // One more attempt is made with the same capability token.
            device = Twilio.createDevice(capabilityToken, this);
        }

        // The three sound preferences apply to this device.
        device.setIncomingSoundEnabled(SharedPreferencesUtil.getSPBooleanData(context, "incomingSoundKey"));
        device.setOutgoingSoundEnabled(SharedPreferencesUtil.getSPBooleanData(context, "outgoingSoundKey"));
        device.setDisconnectSoundEnabled(SharedPreferencesUtil.getSPBooleanData(context, "disconnectSoundKey"));

        device.setIncomingIntent(pendingIntent);
    }

    /**
     * カンファレンス処理をサーバーに依頼する。
     *
     * @param direction 自分の位置（着信/発信）
     */
    public void postConference(final Direction direction) {
        // The current connection's CallSid is read on the calling thread. The lookup of the other
        // party's CallSid and the conference switch then run in the background.
        String accountSid = SharedPreferencesUtil.getData(context, "accountSid");
        String authToken = SharedPreferencesUtil.getData(context, "authToken");

        final TwilioRestApi restApi = new TwilioRestApi(context, accountSid, authToken);

        // 自分のCallSid
        final String callSid = connection.getParameters().get("CallSid");
        Log.d(TAG, "### callSid = " + callSid);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // カンファレンスに参加させたい相手のCallSid
                String targetCallSid = restApi.getTargetCallSid(direction, callSid);

                Log.d(TAG, "### conferenceUUID = " + conferenceUUID);

                if (conferenceUUID == null) {
                    // The first request makes a name such as "TC-" followed by a random UUID and
                    // keeps it. Later requests move further parties into that same conference, so
                    // both branches make the same switchToConference call.
                    conferenceUUID = "TC-" + UUID.randomUUID().toString();

                    // カンファレンス化
                    restApi.switchToConference(targetCallSid, conferenceUUID);

                } else {

                    // カンファレンスに参加
                    restApi.switchToConference(targetCallSid, conferenceUUID);
                }

                return null;
            }
        }.execute();
    }
}
