/* Stand-in for the Twilio Client SDK's analytics ErrorInfo (see com.twilio.client.Twilio): a gateway's answer. */
package com.twilio.client.impl.analytics;

public class ErrorInfo {

    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }
}
