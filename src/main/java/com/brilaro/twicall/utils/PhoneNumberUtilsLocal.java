/*
 * Converts phone numbers between E.164 and national format with libphonenumber. Parsing uses the
 * region code stored under the shared-preference key "country_code", and parse failures become
 * IOException.
 */
package com.brilaro.twicall.utils;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;

public class PhoneNumberUtilsLocal {

    public static String localnumToE164(Context context, String localnum) throws IOException {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // For example, with region "JP", "03 1234 5678" becomes "+81312345678".
        return phoneUtil.format(getPhoneNumber(context, localnum), PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public static String e164ToLocalnum(Context context, String e164) throws IOException {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The input is parsed the same way as in localnumToE164; a number starting with + is read
        // by its own country code, whatever region is stored.
        return phoneUtil.format(getPhoneNumber(context, e164), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
    }

    private static Phonenumber.PhoneNumber getPhoneNumber(Context context, String localnum) throws IOException {
        Phonenumber.PhoneNumber number;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String country_code = SharedPreferencesUtil.getSPStringData(context, "country_code");
        try {
            // If the stored region is null or unknown, a number without a leading + fails to
            // parse, and the failure is rethrown below.
            number = phoneUtil.parse(localnum, country_code);
        } catch (NumberParseException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
        return number;
    }
}
