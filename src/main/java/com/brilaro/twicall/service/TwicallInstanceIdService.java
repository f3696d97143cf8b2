/*
 * Handles Firebase token refresh by saving the new token under DeviceToken and, once a phone
 * number is stored under telNo, registering that number and token with the server through
 * TwiCallRestApi.
 */
package com.brilaro.twicall.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.brilaro.twicall.rest.TwiCallRestApi;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

public class TwicallInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = TwicallInstanceIdService.class.getSimpleName();

    public TwicallInstanceIdService() {
        Log.d(TAG, "### <init>");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "### onCreate");
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        String deviceToken = SharedPreferencesUtil.getData(getApplicationContext(), "DeviceToken");
        String telNo = SharedPreferencesUtil.getData(getApplicationContext(), "telNo");
        // The new token is saved before the null check below, so a null token also overwrites the
        // stored value.
        SharedPreferencesUtil.putData(getApplicationContext(), "DeviceToken", refreshedToken);

        // Registration waits until both a phone number and a token exist; without a saved number
        // only the local copy is updated.
        if (telNo != null && refreshedToken != null) {
            TwiCallRestApi twiCallRestApi = new TwiCallRestApi();
            twiCallRestApi.registDevice(telNo, refreshedToken);
        }

        Log.d(TAG, "### Refreshed token: " + refreshedToken);
    }
}
