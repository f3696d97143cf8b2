/*
 * Stand-in for the Twilio Client SDK (com.twilio.client), which no registry serves: a device that
 * lets the app's calls run here, with no audio and no network. README names it.
 */
package com.twilio.client;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class Twilio {

    public static boolean useHttpProxy = false;

    private static Context appContext;
    private static Device lastDevice;

    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static void initialize(Context context, final InitListener listener) {
        appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(listener::onInitialized);
    }

    /** A READY device for the capability token; its listener hears onStartListening on the main thread. */
    public static Device createDevice(String capabilityToken, final DeviceListener listener) {
        final Device device = new Device(appContext, capabilityToken, listener);
        lastDevice = device;
        new Handler(Looper.getMainLooper()).post(() -> listener.onStartListening(device));
        return device;
    }

    /** Host's part: Twilio rings the device made last with an incoming call ("From", "CallSid"). */
    public static Connection ring(Map<String, String> parameters) throws PendingIntent.CanceledException {
        return lastDevice.ring(parameters);
    }
}
