/*
 * Runs the first-time account setup for the app. The user enters a Twilio account SID and auth
 * token. SetupAppAndGetNumberAsyncTask then finds or creates the app on that account and lists the
 * account's phone numbers in a single-choice dialog. For the chosen number,
 * ActivateNumberAsyncTask links it to the app, saves the credentials to preferences, registers the
 * Firebase device token and opens MainActivity. Both tasks share twilioRestApi and waitDialog from
 * the activity, and the OK button stays disabled while they run.
 */
package com.brilaro.twicall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.brilaro.twicall.model.PhoneNumberInfo;
import com.brilaro.twicall.rest.TwiCallRestApi;
import com.brilaro.twicall.rest.TwilioRestApi;
import com.brilaro.twicall.utils.Country;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.PermissionUtil;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

import java.io.IOException;

public class TwilioAccountActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Created in SetupAppAndGetNumberAsyncTask.doInBackground and reused by
     * ActivateNumberAsyncTask, so activation can only run after the lookup task has set it.
     */
    private TwilioRestApi twilioRestApi;

    /**
     * for loading message.
     */
    private ProgressDialog waitDialog;

    /**
     * Disabled in onClick for the whole setup run, then enabled again on login failure, on an
     * empty number list, or when the selection dialog is cancelled or dismissed.
     */
    private Button okBtn;

    /**
     * Twilio Account SID.
     */
    private TextView accountSidFld;

    /**
     * Twilio Auth Token.
     */
    private TextView authTokenFld;

    /**
     * for alert message.
     */
    private AlertDialog alertDialog;

    /**
     * for logging.
     */
    private static final String TAG = "TwilioAccountActivity";


    /**
     * コンストラクタ
     */
    public TwilioAccountActivity() {

    }

    /**
     * このアクティビティが生成された時に呼ばれるメソッド。
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_twilio_account);

        // 文字列上のURL・メールアドレス・電話番号等をリンクにする。
        TextView textView = findViewById(R.id.wellcomeText);
        // リンク表示設定
        Linkify.addLinks(textView, Linkify.ALL);

        // 国選択スピナーのデータバインドを行う。
        Spinner spinner = findViewById(R.id.country_spinner);
        // onItemSelected passes the spinner position to Country.getFromIndex, so these labels are
        // expected in the same order as that index.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.list_item_country, Country.getLabels(getResources()));
        adapter.setDropDownViewResource(R.layout.list_item_country_dropdown);
        spinner.setAdapter(adapter);
        // Spinner also reports its initial selection once laid out, so country_code is stored even
        // if the user never changes the choice.
        spinner.setOnItemSelectedListener(this);

        // オーディオアクセスのパーミッションチェックを行う。
        PermissionUtil.checkAndRequestPermission(TwilioAccountActivity.this, Manifest.permission.RECORD_AUDIO);

        // ボタンの押下処理用リスナーを追加する。
        okBtn = findViewById(R.id.acount_ok);
        okBtn.setOnClickListener(this);

    }

    /**
     * ボタンクリック時のイベントをハンドルします。
     * ボタンクリック時の処理を記述します。
     * @param v 自身（Buttonオブジェクト）
     */
    @Override
    public void onClick(View v) {

        // アカウントSID
        accountSidFld = findViewById(R.id.accountSidFld);

        // 認証トークン
        authTokenFld = findViewById(R.id.authTokenFld);

        // ２回押されても大丈夫な様にボタンを無効にする。
        okBtn.setEnabled(false);

        // A new dialog is made on each click; the task later dismisses this same instance, and the
        // OK handler shows it again for activation.
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(R.string.dialog_registing);
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();
        // Argument order matters: doInBackground reads the account SID from index 0 and the auth
        // token from index 1.
        new SetupAppAndGetNumberAsyncTask().execute(accountSidFld.getText().toString(), authTokenFld.getText().toString());
    }

    /**
     * このアクティビティが再開された時に呼ばれるメソッド。
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * パーミッションリクエストの結果を受け取った時に呼ばれるメソッド。
     * @param requestCode パーミッションリクエストのコード値
     * @param permissions 権限
     * @param grantResults 権限レベル
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionResult = true;
        // Only request code PERMISSION_ACCEPT is inspected. For any other code permissionResult
        // stays true and the activity keeps running.
        switch (requestCode) {
            case PermissionUtil.PERMISSION_ACCEPT: {   // オーディオアクセス確認時
                // An empty result array, as with an interrupted request, counts as a refusal just
                // like an explicit denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionResult = false;
                }
                break;
            }
        }
        if (!permissionResult) {    // 許可しない選択をしたのでアプリを終了する。
            finish();
        }
    }

    /**
     * 国選択時に呼ばれるメソッド。
     * @param parent スピナー
     * @param view 自身の要素
     * @param position アイテム位置
     * @param id ID
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stored on every selection, so the preference always holds the locale code of the
        // spinner's current position.
        SharedPreferencesUtil.putSPData(this, "country_code", Country.getFromIndex(position).getLocaleCode());
    }

    /**
     * 未選択時に呼ばれるメソッド。
     * @param parent 親
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Only a prompt is shown; nothing is written to preferences in this case.
        alertDialog = new AlertDialog.Builder(TwilioAccountActivity.this)
                .setTitle("Please select country.")
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Twilio の SDK を使用してTwilio のアカウントSID及び認証トークン情報から電話番号情報を取得するクラス。
     */
    @SuppressLint("StaticFieldLeak")
    public class SetupAppAndGetNumberAsyncTask extends AsyncTask<String, String, PhoneNumberInfo[]> {

        /**
         * Found or created in doInBackground, then handed to ActivateNumberAsyncTask so the chosen
         * number runs this app on incoming calls.
         */
        private String appSid = null;

        /**
         * Set only when the app lookup throws; onPostExecute checks it first and shows the
         * login-failed dialog instead of the number list.
         */
        private IOException ex;

        /**
         * Constructor.
         */
        public SetupAppAndGetNumberAsyncTask() {

        }

        /**
         * AsyncTask の処理前に呼ばれるメソッド。
         */
        @Override
        protected void onPreExecute() {

        }

        /**
         * 処理進捗状態をログに出力する。
         * @param values
         */
        @Override
        protected void onProgressUpdate(String... values) {
            // Each progress string is logged in turn under the activity's tag.
            for (String value : values) {
                Log.d(TAG, value);
            }
        }

        /**
         * AsyncTask メインの処理を行う。
         *
         * @param accountSidAuthToken Twilio のアカウントSID [0]　及び認証トークン [1]
         * @return Twilio の電話番号情報
         */
        @Override
        protected PhoneNumberInfo[] doInBackground(String... accountSidAuthToken) {

            String accountSid = accountSidAuthToken[0];
            String authToken = accountSidAuthToken[1];

            // Twilio の REST API を扱うサービスクラス
            twilioRestApi = new TwilioRestApi(getApplicationContext(), accountSid, authToken);

            // アプリが既に登録済みかを確認します。
            try {
                // An IOException here is treated as a failed login: the method returns null and
                // leaves ex set for onPostExecute.
                appSid = twilioRestApi.getTwiCallAppSid();
            } catch (IOException e) {
                ex = e;
                return null;
            }

            // A null SID means no app is registered yet, so one is created; a later setup on the
            // same account finds and reuses it.
            if (appSid == null) {
                // アプリが見つからなかったので新規登録する。
                appSid = twilioRestApi.createTwiCallApp();
            }

            // 電話番号のSID を取得します。
            phoneNumberInfos = twilioRestApi.getPhoneNumberSid();
            // The count is logged before returning; the same array also stays in the field for the
            // dialog's OK handler.
            Log.d(TAG, "## phoneNumberInfos = " + phoneNumberInfos.length);
            return phoneNumberInfos;
        }

        /**
         * Starts at 0 so the first number is checked when the dialog opens; the single-choice
         * listener updates it and the OK handler reads it.
         */
        private int selectedIndex = 0;
        /**
         * The OK handler reads this field, not the onPostExecute parameter of the same name; both
         * hold the array returned by doInBackground.
         */
        private PhoneNumberInfo[] phoneNumberInfos = null;

        /**
         * A one-element array because ActivateNumberAsyncTask takes its input as varargs.
         */
        private PhoneNumberInfo[] selectedPhoneNumberInfo = null;

        /**
         * AsyncTask の処理後に呼ばれるメソッド。
         * @param phoneNumberInfos
         */
        @Override
        protected void onPostExecute(final PhoneNumberInfo[] phoneNumberInfos) {
            // On failure the wait dialog closes and OK is enabled again, so the user can correct
            // the credentials and retry.
            if (ex != null) {

                alertDialog = new AlertDialog.Builder(TwilioAccountActivity.this)
                        .setTitle(R.string.dialog_login_failed)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                waitDialog.dismiss();
                okBtn.setEnabled(true);
                return;
            }

            // Labels keep the order of phoneNumberInfos, so a dialog index maps straight back to
            // its record.
            String[] selectItems = new String[phoneNumberInfos.length];
            for (int i = 0; i < phoneNumberInfos.length; i ++) {
                selectItems[i] = phoneNumberInfos[i].getFriendlyName();
            }
            waitDialog.dismiss();
            alertDialog = new AlertDialog.Builder(TwilioAccountActivity.this)
                    .setTitle(R.string.dialog_select_your_number)
                    .setSingleChoiceItems(selectItems, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the index is recorded; nothing is sent until OK is pressed.
                            selectedIndex = which;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // With no numbers on the account the user gets a message, the wait
                            // dialog stays closed and OK is enabled again for other credentials.
                            if (SetupAppAndGetNumberAsyncTask.this.phoneNumberInfos == null
                                    || SetupAppAndGetNumberAsyncTask.this.phoneNumberInfos.length == 0) {
                                new AlertDialog.Builder(TwilioAccountActivity.this)
                                        .setTitle("Phone number not found.")
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                                okBtn.setEnabled(true);
                                return;
                            }
                            selectedPhoneNumberInfo = new PhoneNumberInfo[1];
                            // For example, picking the second listed name makes selectedIndex 1
                            // and selects phoneNumberInfos[1].
                            selectedPhoneNumberInfo[0] = SetupAppAndGetNumberAsyncTask.this.phoneNumberInfos[selectedIndex];

                            // 選択された電話番号レコードの電話番号のSID をアクティベートかしておく。
                            // この際に指定のアプリの電話着信時にアプリを実行するSID をセットしておきます。
                            // 完了後にメインのアクティビティに遷移する。
                            waitDialog.show();
                            // The wait dialog is on screen again while activation runs;
                            // ActivateNumberAsyncTask.onPostExecute dismisses it.
                            new ActivateNumberAsyncTask(appSid).execute(selectedPhoneNumberInfo);

                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Lets the user enter other credentials after turning down the offered
                            // numbers.
                            okBtn.setEnabled(true);
                            SetupAppAndGetNumberAsyncTask.this.cancel(true);
                        }
                    })
                    // Back or a tap outside the dialog enables OK again as well.
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            okBtn.setEnabled(true);
                        }
                    })
                    .show();

        }
    }

    /**
     * Twilio から電話番号のアクティブ化処理を行うクラス。
     */
    @SuppressLint("StaticFieldLeak")
    public class ActivateNumberAsyncTask extends AsyncTask<PhoneNumberInfo, String, Void> {

        /**
         * The app SID that doInBackground links to each given number and saves under "appSid".
         */
        private String appSid = null;

        public ActivateNumberAsyncTask(String appSid) {
            this.appSid = appSid;
        }
        /**
         * Twilio の電話番号のアクティベートをバックグランドで処理するメソッド。
         * @param phoneNumberInfos 電話番号情報
         * @return ダミーデータ
         */
        @Override
        protected Void doInBackground(PhoneNumberInfo... phoneNumberInfos) {
            String telNo = null;
            // With the single selected record, its credentials, app SID and number are saved; with
            // several, each overwrites the last, and telNo ends as the last number.
            for (PhoneNumberInfo phoneNumberInfo : phoneNumberInfos) {
                twilioRestApi.setupApp(phoneNumberInfo, appSid);
                SharedPreferencesUtil.putData(getApplicationContext(), "accountSid", phoneNumberInfo.getAccountSid());
                SharedPreferencesUtil.putData(getApplicationContext(), "authToken", phoneNumberInfo.getAuthToken());
                SharedPreferencesUtil.putData(getApplicationContext(), "appSid", appSid);
                SharedPreferencesUtil.putData(getApplicationContext(), "telNo", phoneNumberInfo.getPhoneNumber());
                telNo = phoneNumberInfo.getPhoneNumber();
            }
            // Firebase の deviceToken 取得
            String deviceToken = FirebaseInstanceId.getInstance().getToken();
            // deviceToken をサーバに登録します。
            new TwiCallRestApi().registDevice(telNo, deviceToken);
            // Void result; onPostExecute only needs to know the background work has finished.
            return null;
        }

        /**
         * Twilio の電話番号のアクティベートの後に呼ばれるメソッド。
         * @param aVoid
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // finish() removes this setup screen, so Back from MainActivity does not return to it.
            waitDialog.dismiss();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }

    }
}
