/* Stand-in for the Twilio Client SDK's PresenceEvent (see Twilio.java): a plain class. */
package com.twilio.client;

public class PresenceEvent {
}
