/* Stand-in for the Twilio Client SDK's logger (see com.twilio.client.Twilio): writes to android.util.Log. */
package com.twilio.client.impl.logging;

import android.util.Log;

public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getSimpleName());
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void e(String message) {
        Log.e(tag, message);
    }
}
