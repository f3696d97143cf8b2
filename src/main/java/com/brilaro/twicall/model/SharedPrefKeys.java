/*
 * Key names for SharedPreferences entries; TWILIO_SETTINGS names the preferences file in which the
 * receivers read and clear the account, app and number keys.
 */
package com.brilaro.twicall.model;

public interface SharedPrefKeys {

    String DEVICE_TOKEN    = "DeviceToken";
    String TWILIO_SETTINGS = "TwilioSettings";
    String ACCOUNT_SID     = "accountSid";
    String AUTH_TOKEN      = "authToken";
    String APP_SID         = "appSid";
    String TEL_MYNO        = "telNo";
    String CALL_SID        = "CallSid";
    String PAGER_INDEX     = "PagerIndex";

    String COUNTRY_CODE    = "country_code";

    String GDPR_KEY        = "gdpr";
    String RECOMMEND_SYNC  = "recommend_sync";
}
