/*
 * Talks to the Twilio REST API for one account, and to the voice server. It lists the account's
 * phone numbers, finds or creates the voice application named TwiCallApp, points a number at that
 * application, fetches a capability token and redirects live calls to server endpoints. Each
 * Twilio request goes through getAuthConnection, which adds Basic auth from the stored SID and
 * token and connects; POST methods then write url-encoded fields with postFormData and read the
 * reply. Each request blocks on the network, so callers must run it off Android's main thread.
 * Only getTwiCallAppSid passes an IOException on; the rest log failures and return null, the input
 * or nothing.
 */
package com.brilaro.twicall.rest;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.brilaro.twicall.Direction;
import com.brilaro.twicall.model.PhoneNumberInfo;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.RestApiHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwilioRestApi {

    private static final String TAG = TwilioRestApi.class.getSimpleName();

    private static final String TWICALL_SERVER = "https://voice-server.example";
    private static final String APPNAME = "TwiCallApp";


    /**
     * Used as the Basic-auth user and password for every Twilio request, copied into each
     * PhoneNumberInfo and forwarded to the voice server for capability tokens.
     */
    private String accountSid;
    private String authToken;

    private Context context;

    public TwilioRestApi(Context context, String accountSid, String authToken) {
        this.context    = context;
        this.accountSid = accountSid;
        this.authToken  = authToken;
    }

    /** Twilio REST APIを使って自分のアカウントに紐づく電話番号のSIDを取得する
     *
     * @return PhoneNumberInfoクラス
     */
    public PhoneNumberInfo[] getPhoneNumberSid() {

        // Stays null if the request or parsing fails before the array is made. An account with no
        // numbers gives a zero-length array, and an entry missing a field ends the loop, leaving
        // null slots from that index on.
        PhoneNumberInfo[] phoneNumberInfos = null;

        try {
            String urlString = "https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/IncomingPhoneNumbers.json";
            // getInputStream throws IOException on an error status such as 401; that lands in the
            // catch, and the method returns null.
            HttpsURLConnection urlConnection = getAuthConnection(urlString, "GET", null);
            InputStream stream = urlConnection.getInputStream();
            String str = RestApiHelper.inputStreamToString(stream);
            urlConnection.disconnect();

            JSONObject jsonObject = new JSONObject(str);
            JSONArray numbers = jsonObject.getJSONArray("incoming_phone_numbers");

            phoneNumberInfos = new PhoneNumberInfo[numbers.length()];

            for(int i = 0; i < numbers.length(); i++) {

                String sid = numbers.getJSONObject(i).getString("sid");
                String phoneNumber = numbers.getJSONObject(i).getString("phone_number");
                String friendlyName = numbers.getJSONObject(i).getString("friendly_name");
                Log.d(TAG, "## num = " + phoneNumber);
                phoneNumberInfos[i] = new PhoneNumberInfo(sid, friendlyName, phoneNumber, accountSid, authToken);
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return phoneNumberInfos;
    }

    /** Twilio REST APIで自分のアカウント内の電話番号にTwiCallアプリが紐づくようにする
     *
     * @param info PhoneNumberInfoクラス
     * @return PhoneNumberInfoクラス
     */
    public PhoneNumberInfo setupApp(PhoneNumberInfo info, String appSid) {

        try {
            Map<String, String> properties = new HashMap<>();
            properties.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // POSTing to one number's resource updates it in place; info.getId() must be that
            // number's SID as listed by getPhoneNumberSid.
            String address = "https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/IncomingPhoneNumbers/" + info.getId() + ".json";
            HttpsURLConnection urlConnection = getAuthConnection(address, "POST", properties);

            Map<String, String> formFields = new HashMap<>();
            // VoiceApplicationSid makes Twilio route the number's calls to the given application.
            formFields.put("VoiceApplicationSid", appSid);
            postFormData(urlConnection, formFields);

            // Only a 200 or 201 body is read and logged; a 401 is logged as its code, and other
            // codes are not handled. The same info object is returned whatever happened.
            int resCode = urlConnection.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_CREATED) {
                InputStream stream = urlConnection.getInputStream();
                String str = RestApiHelper.inputStreamToString(stream);
                stream.close();
                Log.d(TAG, str);
            }
            else if (resCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.d(TAG, "### " + resCode);
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return info;
    }

    /** Twilio REST APIで FriendlyNameがTwiCallAppになっているアプリの有無を調べる
     *
     * @return TwiCallアプリのSid なければnull
     */
    public String getTwiCallAppSid() throws IOException {

        // Null means no application is named TwiCallApp or the reply could not be parsed. An
        // IOException, including an error status raised by getInputStream, is rethrown so callers
        // can tell network and auth failures apart from absence.
        String twiCallAppSid = null;
        try {
            String urlString = "https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/Applications.json";
            HttpsURLConnection urlConnection = getAuthConnection(urlString, "GET", null);

            InputStream inputStream = urlConnection.getInputStream();
            String str = RestApiHelper.inputStreamToString(inputStream);
            urlConnection.disconnect();

            JSONObject json = new JSONObject(str);
            Log.d(TAG, "### json is " + json);

            JSONArray applications = json.getJSONArray("applications");
            // The first application whose friendly name matches wins; later ones with the same
            // name are ignored.
            for(int i = 0; i < applications.length(); i++){
                JSONObject application = applications.getJSONObject(i);
                if(APPNAME.equals(application.getString("friendly_name"))){
                    twiCallAppSid = application.getString("sid");
                    break;
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Log.d(TAG, "### flag is " + twiCallAppSid);
        return twiCallAppSid;
    }

    private void postFormData(HttpsURLConnection urlConnection, Map<String, String> formFields) throws IOException {

        // Uri.Builder percent-encodes each key and value, and getEncodedQuery drops the question
        // mark, e.g. Method=POST&Url=https%3A%2F%2Fvoice-server.example%2FcallBusy. Field order
        // follows HashMap iteration, and an empty map yields a null query, on which write throws
        // NullPointerException.
        Uri.Builder builder = new Uri.Builder();
        Set<String> keySet = formFields.keySet();
        for (String key : keySet) {

            builder.appendQueryParameter(key, formFields.get(key));
        }
        String query = builder.build().getEncodedQuery();

        // The body is written after getAuthConnection has connected; closing the writer flushes
        // it, and callers then read the reply with getResponseCode.
        OutputStream os = urlConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(query);
        writer.flush();
        writer.close();
        os.close();
    }

    /** Twilio REST APIでTwiCallアプリを作成する
     *
     */
    public String createTwiCallApp() {

        // Stays null unless Twilio answers 200 or 201 with a body holding sid; a 401 is only
        // logged, and other codes fall through.
        String appSid = null;
        try {
            Map<String, String> properties = new HashMap<>();
            properties.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String address = "https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/Applications.json";
            HttpsURLConnection urlConnection = getAuthConnection(address, "POST", properties);

            Map<String, String> formFields = new HashMap<>();
            formFields.put("FriendlyName", APPNAME);
            // Twilio fetches call instructions for this application from the voice server root,
            // using the POST method set on the next line.
            formFields.put("VoiceUrl", TWICALL_SERVER);
            formFields.put("VoiceMethod", "POST");
            postFormData(urlConnection, formFields);

            int resCode = urlConnection.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_CREATED) {
                InputStream stream = urlConnection.getInputStream();
                String str = RestApiHelper.inputStreamToString(stream);
                stream.close();
                Log.d(TAG, str);
                JSONObject json = new JSONObject(str);
                appSid = json.getString("sid");
            }
            else if (resCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.d(TAG, "### " + resCode);
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return appSid;
    }

    /**
     * Returns a connection already connected, with method and properties set. An IOException on
     * opening or connecting is logged and thrown on to the caller.
     */
    private HttpsURLConnection getAuthConnection(String urlStr, String method, Map<String, String> properties) throws IOException {
        HttpsURLConnection urlConnection = null;

        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // The header is Base64 of sid:token. NO_WRAP keeps a line break out of the header
            // value, and getBytes uses the platform charset, which is UTF-8 on Android.
            String userCredentials = accountSid + ":" + authToken;
            String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", basicAuth);
            urlConnection.setRequestMethod(method);
            // A POST's form body is written after connect(), which needs output enabled before it.
            urlConnection.setDoOutput("POST".equals(method));
            // Null properties leaves only the auth header; addRequestProperty adds to a header of
            // the same name rather than replacing it.
            if (null != properties) {
                Set<String> keySet = properties.keySet();
                for (String key : keySet) {
                    urlConnection.addRequestProperty(key, properties.get(key));
                }
            }
            // After connect, the method and headers can no longer be changed, so every setting
            // must come before this call.
            urlConnection.connect();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            throw e;
        }

        return urlConnection;
    }

    public String getCapabilityToken(String applicationSid, String telNo) {

        // Hands the credentials, application SID and phone number to RestApiHelper.requestGet
        // against the voice server root and returns its reply as the token, or null after an
        // IOException.
        String capabilityToken = null;
        try {
            URL url = new URL(TWICALL_SERVER);
            Map<String, String> properties = new HashMap<>();
            properties.put("accountSid", accountSid);
            properties.put("authToken", authToken);
            properties.put("applicationSid", applicationSid);
            properties.put("telNo", telNo);
            capabilityToken = RestApiHelper.requestGet(url, "GET", properties);
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return capabilityToken;
    }

    /** REST APIで通話の処理先を/callIncomingに切り替える
     *
     * @param callSid 対象通話のCallSid
     */
    public void postToCall(String callSid) {

        try {
            // POSTing Url and Method to a live call's resource makes Twilio fetch new instructions
            // from that URL, which redirects the call in progress.
            String urlString = "https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/Calls/" + callSid + ".json";
            HttpsURLConnection urlConnection = getAuthConnection(urlString, "POST", null);

            Map<String, String> formFields = new HashMap<>();
            formFields.put("Sid", callSid);
            formFields.put("Url", TWICALL_SERVER + "/callIncoming");
            formFields.put("Method", "POST");
            postFormData(urlConnection, formFields);

            // Reading the response code completes the exchange before disconnect; the code itself
            // is discarded, so only an IOException is logged.
            urlConnection.getResponseCode();
            urlConnection.disconnect();
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * REST APIで通話の処理先を/callBusyに切り替える
     *
     * @param callSid 対象通話のCallSid
     */
    public void postBusy(String callSid) {

        try {
            String urlString = "https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/Calls/" + callSid + ".json";
            HttpsURLConnection urlConnection = getAuthConnection(urlString, "POST", null);

            // Same redirect as postToCall, but to the server's /callBusy endpoint.
            Map<String, String> formFields = new HashMap<>();
            formFields.put("Sid", callSid);
            formFields.put("Url", TWICALL_SERVER + "/callBusy");
            formFields.put("Method", "POST");
            postFormData(urlConnection, formFields);

            urlConnection.getResponseCode();
            urlConnection.disconnect();
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public String getTargetCallSid(Direction direction, String callSid) {

        try {
            Log.d(TAG, "### direction = " + direction);

            // A null direction throws NullPointerException here, and the catch below turns it into
            // a null result.
            switch (direction) {
                case Inbound:
                    // Fetches the given call's resource; getString throws when parent_call_sid is
                    // absent, and the catch then returns null.
                    String urlString = "https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/Calls/" + callSid + ".json";
                    HttpsURLConnection urlConnection = getAuthConnection(urlString, "GET", null);
                    InputStream stream = urlConnection.getInputStream();
                    String str   = RestApiHelper.inputStreamToString(stream);
                    urlConnection.disconnect();
                    Log.d(TAG, "### str = " + str);

                    // Inboundの場合は、指定した通話の親通話のSidを返す
                    JSONObject json = new JSONObject(str);
                    String parentSid = json.getString("parent_call_sid");

                    Log.d(TAG, "### parentSid = " + parentSid);
                    return parentSid;

                case Outbound:
                    // Outboundの場合は、通話一覧の先頭の通話のSidを返す
                    urlString = "https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/Calls.json";
                    urlConnection = getAuthConnection(urlString, "GET", null);
                    stream = urlConnection.getInputStream();
                    str   = RestApiHelper.inputStreamToString(stream);
                    urlConnection.disconnect();

                    // The calls array is read as returned by an unfiltered list request; an empty
                    // list breaks out of the switch and returns null.
                    JSONObject res = new JSONObject(str);
                    JSONArray calls = res.getJSONArray("calls");
                    if (calls.length() > 0) {
                        String sid = calls.getJSONObject(0).getString("sid");
                        Log.d(TAG, "### sid = " + sid);
                        return sid;
                    }
                    break;
            }
        }
        catch (Exception  e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Reached after an empty Outbound list or any exception.
        return null;
    }

    public void switchToConference(String callSid, String conferenceUUID) {

        try {
            Log.d(TAG, "### callSid        = " + callSid);
            Log.d(TAG, "### conferenceUUID = " + conferenceUUID);

            // Redirects the call to /conference and has Twilio fetch it with GET. The UUID is
            // appended raw and the whole Url is encoded once in postFormData, so uuid abc is sent
            // as Url=https%3A%2F%2Fvoice-server.example%2Fconference%3Fuuid%3Dabc.
            String urlString = "https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/Calls/" + callSid + ".json";
            HttpsURLConnection urlConnection = getAuthConnection(urlString, "POST", null);

            Map<String, String> formFields = new HashMap<>();
            formFields.put("Sid", callSid);
            formFields.put("Url", TWICALL_SERVER + "/conference?uuid=" + conferenceUUID);
            formFields.put("Method", "GET");
            postFormData(urlConnection, formFields);

            int code = urlConnection.getResponseCode();
            Log.d(TAG, "### getResponseCode = " + code);
    
            // getInputStream throws on an error status, so a rejected redirect reaches the catch
            // after its code has been logged.
            InputStream stream = urlConnection.getInputStream();
            String str = RestApiHelper.inputStreamToString(stream);
            Log.d(TAG, "### responce        = " + str);
            Log.d(TAG, "### posted          = " + callSid);
            urlConnection.disconnect();

        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
