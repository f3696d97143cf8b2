/*
 * Holds shared string constants: message field names, the REST base address, the ad app key and
 * the server base used for TWML requests.
 */
package com.brilaro.twicall;

public final class Constants {
    public static final String FIRE_MSG_TEL_NO = "TelNo";
    public static final String FIRE_MSG_CALL_SID = "CallSid";
    public static final String FIRE_MSG_TYPE = "MessageType";

    // REST
    public static final String TWILIO_REST_URL = "https://api.twilio.com/2010-04-01";

    // AdMob
    public static final String AD_MOB_APP_KEY = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    // TWML
    private static final String TWICALL_PROD_SERVER =
            "https://prod-server.example";

        private static final String TWICALL_TEST_SERVER =
            "https://test-server.example";

    // TWML
    public static final String TWML_BASEPOINT = TWICALL_PROD_SERVER;
}
