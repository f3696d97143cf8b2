/*
 * Extra names shared by activities that pass a person, direction or conference id.
 */
package com.brilaro.twicall;

public interface IntentCommonKeys {

    public static final String PERSON_KEY = "personKey";
    public static final String DIRECTION = "direction";
    public static final String CONFERENCE_UUID = "conferenceUUID";
}
