/* Stand-in for the Twilio Client SDK's RTCMonitor (see com.twilio.client.Twilio): only its listener type. */
package com.twilio.client.impl.analytics;

public class RTCMonitor {

    public interface Listener {
    }
}
