/* Stand-in for the Twilio Client SDK's analytics constants (see com.twilio.client.Twilio). */
package com.twilio.client.impl.analytics;

public class Constants {

    public enum SeverityLevel { INFO, WARNING }
}
