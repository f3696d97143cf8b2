/*
 * Reports this device's phone number and push token to the voice server's /device endpoint as
 * JSON. registDevice POSTs through an AsyncTask, while updateDevice PUTs from a new thread and
 * also sends the replaced token. Both return at once, hand no response back to the caller, and
 * only log or print failures.
 */
package com.brilaro.twicall.rest;

import android.os.AsyncTask;
import android.util.Log;

import com.brilaro.twicall.utils.RestApiHelper;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TwiCallRestApi {

    private static final String TAG = TwiCallRestApi.class.getSimpleName();

    private static final String TWICALL_SERVER = "https://voice-server.example";

    private static final String TEL_NO   = "telno";
    private static final String TOKEN    = "token";
    private static final String OLD_TOKEN = "oldToken";


    public void registDevice(String telNo, String deviceToken) {

        JSONObject json = new JSONObject();
        String strJson = "";

        try {
            json.put(TEL_NO, telNo);
            json.put(TOKEN, deviceToken);
            strJson = json.toString();
            HttpsAccessTask task = new HttpsAccessTask();
            String urlStr = TWICALL_SERVER + "/device";
            // The three strings become doInBackground's args in URL, method, body order;
            // AsyncTask.execute has to be called on the main thread.
            task.execute(urlStr, "POST", strJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateDevice(final String telNo, final String newDeviceToken, final String oldDeviceToken) {

        // A fresh thread per call keeps the blocking request off the caller's thread, so this
        // method may be called from the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject json = new JSONObject();
                    json.put(TEL_NO, telNo);
                    json.put(TOKEN, newDeviceToken);
                    json.put(OLD_TOKEN, oldDeviceToken);
                    String strJson = json.toString();

                    URL url = new URL(TWICALL_SERVER + "/device");
                    String res = RestApiHelper.requestPostJson(url, "PUT", strJson);
                    Log.d(TAG, "## res: " + res);
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Because this is a non-static inner class, each task holds a reference to the TwiCallRestApi
     * that made it.
     */
    public class HttpsAccessTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {

            // Any other argument count returns null without a request.
            if (args.length != 3)
                return null;

            String urlStr = args[0];
            String method = args[1];
            String strJson = args[2];

            String res = null;
            try {
                URL url = new URL(urlStr);
                // An IOException leaves res null; onPostExecute receives the result but ignores
                // it.
                res = RestApiHelper.requestPostJson(url, method, strJson);

            }
            catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }
}
