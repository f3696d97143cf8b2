/*
 * One incoming phone number of a Twilio account, as built by TwilioRestApi.getPhoneNumberSid: the
 * number's SID as id, its number and friendly name, plus the account SID and auth token needed to
 * act on it.
 */
package com.brilaro.twicall.model;

public class PhoneNumberInfo {

    private String id;
    private String phoneNumber;
    private String friendlyName;
    private String accountSid;
    private String authToken;

    /**
     * The arguments take friendlyName before phoneNumber, the reverse of the field order.
     */
    public PhoneNumberInfo(String id, String friendlyName, String phoneNumber, String accountSid, String authToken) {
        this.id = id;
        this.phoneNumber  = phoneNumber;
        this.friendlyName = friendlyName;
        this.accountSid = accountSid;
        this.authToken = authToken;
    }

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getAccountSid() {
        return accountSid;
    }

    public String getAuthToken() {
        return authToken;
    }
}
