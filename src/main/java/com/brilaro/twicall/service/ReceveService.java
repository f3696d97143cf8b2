/*
 * Receives Firebase push messages and turns each one that carries a data map into an incoming call
 * on the shared TwilioController. The MessageType, CallSid and TelNo entries are logged, but
 * MessageType is never checked. The controller is set up with the application context and then
 * given the CallSid and TelNo.
 */
package com.brilaro.twicall.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brilaro.twicall.utils.Log;

import java.util.Map;

/**
 * プッシュ通知受信サービス.
 */
public class ReceveService extends FirebaseMessagingService {

    private static final String TAG = ReceveService.class.getSimpleName();

    public ReceveService() {
        Log.d(TAG, "### <init>");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "### onCreate");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Map<String, String> payload = remoteMessage.getData();
        if (payload != null) {
            Log.d(TAG, "### Notification Message");
            String type        = payload.get("MessageType");
            String callSid     = payload.get("CallSid");
            String telNo       = payload.get("TelNo");
            Log.d(TAG, "### Data type = " + type);
            Log.d(TAG, "### Data callSid = " + callSid);
            Log.d(TAG, "### Data telNo = " + telNo);

            TwilioController twilioController = TwilioController.getInstance();
            // setup must come first because it stores the context from which onIncoming reads its
            // preference values, and it initializes the Twilio SDK if that has not happened yet.
            twilioController.setup(getApplicationContext());
            twilioController.onIncoming(callSid, telNo);
        }
    }
}
