/*
 * Runs the in-call screen: hang-up, speakerphone and DTMF keypad buttons, the caller's name and
 * number, and screen blanking driven by the light sensor. onCreate records the person, call
 * direction, start time, and the audio volume and mode. onResume registers the light sensors and,
 * when the intent names a conference, joins it through TwilioController. When a person is known,
 * each onStop writes a history row with the elapsed seconds. Unless hang-up was pressed, it also
 * posts a notification while the controller still reports a call. onStop and onDestroy both call
 * prepareToFinish to unregister the sensors, restore audio and release the wake lock.
 */
package com.brilaro.twicall;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilaro.twicall.db.HistoryDao;
import com.brilaro.twicall.flagment.KeypadFragment;
import com.brilaro.twicall.model.History;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.service.TwilioController;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.NotificationUtil;
import com.brilaro.twicall.utils.PhoneNumberUtilsLocal;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通話画面.
 */
public class TalkingActivity extends AppCompatActivity
        implements View.OnClickListener
        , SensorEventListener {

    private static final String TAG = TalkingActivity.class.getSimpleName();

    /**
     * Created on the first sensor event and reused after that; it is held only while the light
     * level is low.
     */
    private PowerManager.WakeLock wLock = null;
    private PowerManager powerManager = null;
    private SensorManager sensorManager = null;
    private AudioManager audioManager = null;
    /**
     * The voice-call volume to restore when the speakerphone is turned off. It is refreshed each
     * time switchSpeakerphone turns the speakerphone on.
     */
    private int speakerVolume;
    /**
     * -1 is only the starting value; onCreate replaces it with the current mode before anything
     * reads it.
     */
    private int audioMode = -1;

    private HistoryDao historyDao;
    
    // 通話終了時の保存用
    private Person person;
    /**
     * Set at the end of onCreate. Every history row this screen writes is keyed by it and measured
     * from it.
     */
    private Date startDate;
    private Direction direction;

    /**
     * Set by the hang-up button; onStop then skips the ongoing-call notification.
     */
    private boolean btnHangupPressed = false;

    /**
     * 画面生成時に呼ばれる.
     * @param savedInstanceState 保存されデータ
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talking);
        btnHangupPressed = false;
        setTitle(R.string.title_call);

        AppCompatButton hungupbtn = findViewById(R.id.hungupBtn);
        // ボタンのテキストとアイコンを中央揃え
        Drawable drawableReject= AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_phone_end_white_36dp);
        hungupbtn.setCompoundDrawablesWithIntrinsicBounds(drawableReject, null, null, null);
        hungupbtn.setOnClickListener(this);

        AppCompatButton speakerButton = findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(this);

        AppCompatButton keypadButton = findViewById(R.id.btn_keypad);
        Drawable drawableOp = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_dialpad_black_24dp);
        keypadButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableOp, null, null);
        keypadButton.setOnClickListener(this);

        final TextView nameView = findViewById(R.id.callingNameView);
        final TextView numberView = findViewById(R.id.callingNumberView);

        try {
            // Intentを受け取る
            person = (Person) getIntent().getSerializableExtra("personKey");
            // Both values are Serializable extras. If an extra is missing its field stays null,
            // and a null person makes onStop return before writing history.
            direction = (Direction) getIntent().getSerializableExtra("direction");
            if (person != null) {
                nameView.setText(person.getPersonName());
                numberView.setText(PhoneNumberUtilsLocal.e164ToLocalnum(getApplicationContext(), person.getTelNo()));
            }
        } catch (IOException e) {
            // The IOException comes from the number conversion, after the name has already been
            // set.
            Log.e(TAG, e.getMessage(), e);
        }

        // 照度センサー
        sensorManager= (SensorManager)super.getSystemService(SENSOR_SERVICE);

        // スピーカーの状態を取得.
        audioManager = (AudioManager)super.getSystemService(AUDIO_SERVICE);
        // Turning off a speakerphone that was already on restores the volume and mode it had here.
        speakerVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audioMode = audioManager.getMode();
        // The icon follows the current speaker state: volume-off while the speaker is on and
        // volume-up while it is off, the same rule switchSpeakerphone applies.
        if (audioManager.isSpeakerphoneOn()) {
            Drawable drawableSpeak = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_volume_off_black_24dp);
            speakerButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableSpeak, null, null);
        } else {
            Drawable drawableSpeak = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_volume_up_black_24dp);
            speakerButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableSpeak, null, null);
        }

        // 通話開始日時の保持
        historyDao = new HistoryDao(this);
        // Call time therefore counts from the creation of this screen.
        startDate = new Date();
    }

    /**
     * 画面が再開されたときに呼ばれる.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TwilioController.getInstance().setCurrentActivity(this);

        // The light sensor listener is removed at each stop, so it is registered at each resume.
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_LIGHT);
        // Every light sensor the device reports is registered at the fastest rate. A device
        // without one sends no events and never creates the wake lock.
        for (Sensor sensor: sensorList) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 会議番号が指定されている場合、接続処理を行う
        String conferenceNum = getIntent().getStringExtra("conferenceUUID");
        // The extra is checked at every resume, so each resume of a screen opened with a
        // conference id calls connect again with these parameters.
        if (conferenceNum != null) {
            final Map<String, String> params = new HashMap<>();
            // The caller is the saved "telNo" setting and the destination is the conference id.
            params.put("CallFrom", SharedPreferencesUtil.getData(getApplicationContext(), "telNo"));
            params.put("To", conferenceNum);
            params.put("Application", "Twicall");
            params.put("ConnectTo", "Conference");
            TwilioController.getInstance().connect(this, params);
        }
    }

    /**
     * 画面が停止した際に呼ばれる.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "## onStop");
        Log.d(TAG, "## isFinishing       = " + isFinishing());
        Log.d(TAG, "## btnHangupPressed = " + btnHangupPressed);
        // 通話時間の取得
        Date stopDate = new Date(System.currentTimeMillis());
        // Gives whole seconds, truncated: a start at 10:00:00.000 and a stop at 10:02:05.900 give
        // 125900 ms and 125 s.
        int callSeconds = (int)((stopDate.getTime() - startDate.getTime()) / 1000);
        // With no person the method returns before the history write and before prepareToFinish,
        // which leaves cleanup to onDestroy.
        if (person == null) {
            return;
        }

        // 通話履歴の登録. The row is keyed by this screen's start, so each later stop updates it
        // with the longer duration instead of adding another.
        History history = new History(startDate.getTime(), person.getTelNo(), callSeconds, direction, stopDate);
        historyDao.insert(history);

        TwilioController ts = TwilioController.getInstance();
        // 電話切断が押下されていない場合、Notification Bar に通話中を表示する
        if (!btnHangupPressed && (ts.isTalking() || ts.isConferencing())) {
            try {
                // Posted only while the controller still reports a call. The notification reopens
                // this screen. For a conference it carries the id, so the reopened screen connects
                // again in onResume, and the id replaces the caller text as the message.
                Intent intent = new Intent(this, TalkingActivity.class);
                String title = getResources().getString(R.string.notice_talking);
                String message = person.getPersonName() + " : " + PhoneNumberUtilsLocal.e164ToLocalnum(getApplicationContext(), person.getTelNo());
                if (ts.isConferencing()) {
                    intent.putExtra("conferenceUUID", ts.getConferenceUUID());
                    message = ts.getConferenceUUID();
                }
                NotificationUtil.notify(this, intent, title, message);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // Runs even when the screen is only hidden, so the speakerphone and wake lock are dropped
        // whenever the screen stops.
        prepareToFinish();
    }

    /**
     * 画面が破棄されたときに呼ばれる.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "## onDestroy");

        // Runs again after onStop. The speaker restore and the lock release check their state
        // first, so they do nothing if already done.
        prepareToFinish();
    }

    /**
     * 終了準備を行う.
     */
    private void prepareToFinish() {
        // センサーの後始末
        sensorManager.unregisterListener(this);
        // スピーカーフォンの設定を元に戻す
        if (audioManager.isSpeakerphoneOn()) {
            // スピーカーフォンを無効 -> モードを戻す -> 音量設定を戻す
            audioManager.setSpeakerphoneOn(false);
            // The mode and volume come from onCreate, or from the last time switchSpeakerphone
            // turned the speaker on.
            audioManager.setMode(audioMode);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, speakerVolume, 0);
        }
        // 画面制御用の WakeLock を解放する
        if (wLock != null) {
            // The lock may not exist if no sensor event ever arrived.
            if (wLock.isHeld()) {
                Log.d(TAG, "## wLock release");
                wLock.release();
            }
        }
    }

    /**
     * ボタン押下時に呼び出される.
     * @param v View
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hungupBtn:
                // 切断時の処理
                TwilioController.getInstance().disconnect(this);
                // Notification Bar の通話中を消す
                btnHangupPressed = true;
                break;

            case R.id.btn_speaker:
                // スピーカーフォンの設定
                switchSpeakerphone();
                break;

            case R.id.btn_keypad:
                // キーパッド（DTMF）の表示制御
                KeypadFragment frag = KeypadFragment.newInstance(null, null);
                frag.show(getSupportFragmentManager(), TAG);
                break;

            default:
                Log.d(TAG, "### unknown event");
                break;
        }
    }

    /**
     * スピーカーフォンの設定.
     */
    private void switchSpeakerphone() {
        AppCompatButton speakerButton = findViewById(R.id.btn_speaker);
        // Turning the speaker off restores the volume and mode saved when it was turned on.
        if (audioManager.isSpeakerphoneOn()) {
            // スピーカーフォンを無効にする
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(audioMode);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, speakerVolume, 0);

            // ボタンのテキストとアイコンを下にして、中央揃え
            Drawable drawableSpeak = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_volume_up_black_24dp);
            speakerButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableSpeak, null, null);
        } else {
            // スピーカーフォンを有効にする
            speakerVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            // Example: at volume 3 of a maximum 5 in normal mode, 3 and normal are saved, the
            // volume goes to 5 and the mode to in-communication; turning the speaker off sets them
            // back.
            audioMode = audioManager.getMode();
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);

            // ボタンのテキストとアイコンを下にして、中央揃え
            Drawable drawableSpeak = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_volume_off_black_24dp);
            speakerButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableSpeak, null, null);
        }
    }

    /**
     * センサーの情報が変更された際に呼び出される.
     *
     * 以下の処理を行う
     * 照度センサー：画面制御
     *
     * @param event 照度センサーの情報
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Fetched again on every event, so powerManager is set before the null check below.
        powerManager= (PowerManager) getSystemService(POWER_SERVICE);
        // 照度センサーの値を取得する
        float val = event.values[0];
        // For a light sensor, values[0] is the light level in lux.
        if (wLock == null) {
            if (powerManager != null) {
                // While this lock type is held, the screen turns off whenever the proximity sensor
                // reports something near; its tag is the class name.
                wLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, this.getClass().getSimpleName());
            }
        }
        // 400 を閾値とする
        if (val < 400) {
            // 暗い(端末を顔や耳に近づける)
            if (wLock != null) {
                // Example: 120 lux takes the lock if the screen is on and the lock is not held
                // yet. The isHeld check keeps acquire from running again on each of the fast
                // events.
                if (!wLock.isHeld() && powerManager.isScreenOn()) {
                    wLock.acquire();
                }
            }
        } else {
            // 明るい(顔や耳から離す)
            if (wLock != null && wLock.isHeld()) {
                // 400 lux or more releases the lock, so exactly 400 counts as bright.
                wLock.release();
            }
        }
    }

    /**
     * 精度変更時に呼び出される.
     * @param sensor センサー情報
     * @param accuracy 制度情報
     */
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        Log.d(TAG, "## onAccuracyChanged = " + sensor.getName());
        Log.d(TAG, "## accuracy = " + accuracy);
    }
}
