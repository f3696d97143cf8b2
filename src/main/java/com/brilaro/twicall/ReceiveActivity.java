/*
 * Shows an incoming call, rings by vibration, and hands the call to TwilioController when the user
 * accepts or rejects it. onCreate takes the Twilio Device and Connection from the launching
 * intent, applies the sound settings, points both listeners at the controller singleton, and shows
 * the caller found by number. A button press sets isGoingCall, which onDestroy reads. If no button
 * was pressed, onDestroy logs the call as missed and posts a notification. In every case it then
 * calls the controller's reject and stops the vibration.
 */
package com.brilaro.twicall;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brilaro.twicall.db.HistoryDao;
import com.brilaro.twicall.db.PersonDao;
import com.brilaro.twicall.model.History;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.service.TwilioController;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.NotificationUtil;
import com.brilaro.twicall.utils.PhoneNumberUtilsLocal;
import com.brilaro.twicall.utils.SharedPreferencesUtil;
import com.twilio.client.Connection;
import com.twilio.client.Device;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * 着信画面.
 */
public class ReceiveActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = ReceiveActivity.class.getSimpleName();

    private Device device;
    private Connection connection;
    private Vibrator vibrator;
    /**
     * The caller shown on screen and passed on to the talking screen, the notification and the
     * history row. It is built from the number alone when no saved contact matches.
     */
    private Person person;
    private Button acceptBtn;

    /**
     * True once either button is pressed; onDestroy then skips the missed-call notification and
     * history row.
     */
    private boolean isGoingCall = false;

    /**
     * 画面生成時に呼び出される.
     * @param savedInstanceState 保存された内容
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d(getClass().getSimpleName(), "### onCreate");

        setContentView(R.layout.activity_receve);

        final PersonDao dao = new PersonDao(this);

        final TextView nameView = findViewById(R.id.receveNameView);
        final TextView numberView = findViewById(R.id.receveNumberView);

        String from = null;

        //Intentを受け取る
        Intent intent = getIntent();
        // Both objects are read from extras keyed by the Twilio class names. Each of the three
        // sounds below is then switched by its own boolean setting in shared preferences.
        device = intent.getParcelableExtra("com.twilio.client.Device");
        connection = intent.getParcelableExtra("com.twilio.client.Connection");

        // 設定の読み込み
        device.setIncomingSoundEnabled(
                SharedPreferencesUtil.getSPBooleanData(getApplicationContext(), "incomingSoundKey"));
        device.setOutgoingSoundEnabled(
                SharedPreferencesUtil.getSPBooleanData(getApplicationContext(), "outgoingSoundKey"));
        device.setDisconnectSoundEnabled(
                SharedPreferencesUtil.getSPBooleanData(getApplicationContext(), "disconnectSoundKey"));

        Log.d(TAG, "### onCreate : device     = " + device);
        Log.d(TAG, "### onCreate : connection = " + connection);

        //着信反応させるために、リスナーセットし直す
        device.setDeviceListener(TwilioController.getInstance());
        connection.setConnectionListener(TwilioController.getInstance());

        if (device != null && connection != null) {
            // 接続情報の取得.
            final Map<String, String> params = connection.getParameters();
            // The caller number is the connection parameter "From", and it is looked up in the
            // contact table exactly as received.
            from = params.get("From");
            person = dao.searchByNumber(from);
            try {
                // An unknown number still gets a Person, so the views and later steps have one to
                // use.
                if (person == null) {
                    person = new Person(from);
                }
                nameView.setText(person.getPersonName());
                // The number is shown in local format. An IOException from the conversion leaves
                // the number view unchanged and only prints the stack trace.
                numberView.setText(PhoneNumberUtilsLocal.e164ToLocalnum(getApplicationContext(), person.getTelNo()));
            } catch (IOException e) {
                e.printStackTrace();
            }

            acceptBtn = findViewById(R.id.acceptBtn);
            // ボタンのテキストとアイコンを中央揃え
            Drawable drawableAccept= AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_phone_white_36dp);
            acceptBtn.setCompoundDrawablesWithIntrinsicBounds(drawableAccept, null, null, null);
            acceptBtn.setOnClickListener(this);

            Button rejectBtn = findViewById(R.id.rejectBtn);
            // ボタンのテキストとアイコンを中央揃え
            Drawable drawableReject= AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_phone_missed_white_36dp);
            rejectBtn.setCompoundDrawablesWithIntrinsicBounds(drawableReject, null, null, null);
            rejectBtn.setOnClickListener(this);
        } else {
            // Without both call objects there is nothing to answer, so the screen closes.
            finish();
        }
    }

    /**
     * 画面が再開されたときに呼ばれる.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "### onResume");

        // Registers this screen with the controller as the one currently in front.
        TwilioController.getInstance().setCurrentActivity(this);

        final Window window = getWindow();
        // These flags let the screen appear over the lock screen, switch the display on and keep
        // it on while ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The pattern is a delay and then an on time, in milliseconds, and repeat index 0 loops
        // it. The phone pauses 1 s, vibrates 1 s and repeats until cancel is called in onClick or
        // onDestroy.
        long pattern[] = {1000, 1000};
        vibrator.vibrate(pattern, 0);
    }

    /**
     * ボタン押下時に呼び出される.
     * @param v View
     */
    @Override
    public void onClick(final View v) {
        // Both buttons stop the vibration and set isGoingCall before branching.
        vibrator.cancel();
        isGoingCall = true;

        switch (v.getId()) {
            case R.id.acceptBtn:
                // accept runs before TalkingActivity starts. The person and the Inbound direction
                // go along so that screen can show the caller and log the call.
                TwilioController.getInstance().accept(this);

                //通話画面へ遷移
                Intent intent = new Intent(this, TalkingActivity.class);
                intent.putExtra("personKey", person);
                intent.putExtra("direction", Direction.Inbound);
                startActivity(intent);
                break;

            case R.id.rejectBtn:
                //拒否処理
                TwilioController.getInstance().reject(this);
                break;
            default:
                break;
        }
    }

    /**
     * 画面が停止されたときに呼ばれる.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 画面が破棄されたときに呼ばれる.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "### onDestroy");
        //着信処理の破棄
        if (!isGoingCall) {
            BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

            //Notification
            Intent intent = new Intent(this, IsCallActivity.class);
            // Reached only when the screen is destroyed before either button was pressed, so the
            // call counts as missed. Tapping the notification opens IsCallActivity with the same
            // caller.
            intent.putExtra("personKey", person);
            try {
                NotificationUtil.notifyReceived(
                        this,
                        intent,
                        getResources().getString(R.string.notice_incoming_called),
                        person.getPersonName() + " : " + PhoneNumberUtilsLocal.e164ToLocalnum(getApplicationContext(), person.getTelNo()));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            Date date = new Date(System.currentTimeMillis());

            // 通話履歴の登録 (0：不在着信)
            History history = new History(person.getTelNo(), 0, Direction.Inbound, date);

            HistoryDao historyDao = new HistoryDao(getApplicationContext());
            historyDao.insert(history);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Called on every destroy, including after a button press has already gone through the
        // controller.
        TwilioController.getInstance().reject(this);
        vibrator.cancel();
    }
}
