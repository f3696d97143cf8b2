/*
 * Stand-in for the Twilio Client SDK's gateway addresses (see com.twilio.client.Twilio): hosts that
 * stubs/hosts maps to this machine, where the stand-in server records what is posted.
 */
package com.twilio.client.impl;

public class Constants {

    public static String getKeyKibanaMetricsHostUrl() {
        return "https://analytics.twilio.example/v1/metrics";
    }

    public static String getKeyKibanaEventGatewayHostUrl() {
        return "https://analytics.twilio.example/v1/events";
    }
}
