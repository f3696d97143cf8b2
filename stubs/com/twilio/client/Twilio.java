/*
 * Stand-in for the Twilio Client SDK (com.twilio.client), which no registry serves: a device that
 * lets the app's calls run here, with no audio and no network. README names it.
 */
package com.twilio.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Twilio {

    public static boolean useHttpProxy = false;

    private static Context appContext;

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
        new Handler(Looper.getMainLooper()).post(() -> listener.onStartListening(device));
        return device;
    }
}
