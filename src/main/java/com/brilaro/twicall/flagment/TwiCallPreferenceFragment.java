/*
 * Builds the settings screen with two list preferences: the country, whose entries come from
 * Country, and the user's own phone number, whose entries are fetched in the background from
 * TwilioRestApi with the stored account credentials. Picking a country updates its summary and
 * sets the recommend_sync flag. Picking a number saves it as telNo, shows it in local form and
 * registers it with the device token through TwiCallRestApi. Every change is accepted.
 */
package com.brilaro.twicall.flagment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.brilaro.twicall.R;
import com.brilaro.twicall.model.PhoneNumberInfo;
import com.brilaro.twicall.rest.TwiCallRestApi;
import com.brilaro.twicall.rest.TwilioRestApi;
import com.brilaro.twicall.utils.Country;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.PhoneNumberUtilsLocal;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

import java.io.IOException;
import java.util.Locale;

public class TwiCallPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private static final String TAG = TwiCallPreferenceFragment.class.getSimpleName();
    private String accountSid;
    private String authToken;
    private String phoneNumber;
    private String deviceToken;

    private ListPreference country_pref;
    private ListPreference number_pref;

    public TwiCallPreferenceFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With no saved choice, the default locale's country code is used, and the summary below
        // is built from that code.
        String countryCode = sharedPreferences.getString("country_code", Locale.getDefault().getCountry());

        country_pref = (ListPreference) super.findPreference("country_code");
        country_pref.setOnPreferenceChangeListener(this);
        country_pref.setDefaultValue(Locale.getDefault().getCountry());
        country_pref.setEntries(Country.getLabels(getResources()));
        country_pref.setEntryValues(Country.getLocalCodes());
        Country.Tuple tuple = Country.getCountryFromLocalCode(countryCode);
        country_pref.setSummary(tuple.getCountry().getLabel(getResources()));

        // Credentials, the current number and the device token are read once here. Later changes
        // to them are not seen until the fragment is created again.
        accountSid = SharedPreferencesUtil.getData(getContext(), "accountSid");
        authToken = SharedPreferencesUtil.getData(getContext(), "authToken");
        phoneNumber = SharedPreferencesUtil.getData(getContext(), "telNo");
        deviceToken = SharedPreferencesUtil.getData(getContext(), "DeviceToken");

        number_pref = (ListPreference) super.findPreference("phoneNumberKey");
        number_pref.setOnPreferenceChangeListener(this);
        number_pref.setDefaultValue(phoneNumber);

        // Created before the task so the anonymous class can capture it. The request itself runs
        // in doInBackground, off the main thread.
        TwilioRestApi api = new TwilioRestApi(getContext(), accountSid, authToken);
        try {
            // Converted before the task starts. If this throws, the outer catch logs it and the
            // number list is never filled.
            String localNumber = PhoneNumberUtilsLocal.e164ToLocalnum(getContext(), phoneNumber);
            AsyncTask<String, Integer, PhoneNumberInfo[]> task = new AsyncTask<String, Integer, PhoneNumberInfo[]>() {
                @Override
                protected PhoneNumberInfo[] doInBackground(String... params) {
                    return api.getPhoneNumberSid();
                }

                @Override
                protected void onPostExecute(PhoneNumberInfo[] phoneNumberInfos) {
                    try {
                        // onPostExecute runs on the main thread after the request. entryValues
                        // keeps each number as returned by the API, which is what gets saved,
                        // while entries at the same index holds its local form for display.
                        String[] entryValues = new String[phoneNumberInfos.length];
                        String[] entries = new String[phoneNumberInfos.length];
                        for(int i = 0; i < phoneNumberInfos.length; i++) {
                            entryValues[i] = phoneNumberInfos[i].getPhoneNumber();
                            entries[i] = PhoneNumberUtilsLocal.e164ToLocalnum(getContext(), phoneNumberInfos[i].getPhoneNumber());
                        }
                        number_pref.setEntries(entries);
                        number_pref.setEntryValues(entryValues);
                        // The summary shows the number saved before this screen opened, not one of
                        // the fetched entries.
                        number_pref.setSummary(localNumber);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            };

            // The list is filled when the background request answers, so onCreate returns at
            // once. Any exception, including a null result, leaves the list with no entries.
            task.execute(new String[0]);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The preference hierarchy is loaded in onCreate after super.onCreate instead, so nothing is
     * added here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        Log.d(TAG, "### " + preference);
        Log.d(TAG, "### " + preference.getKey());
        Log.d(TAG, "### " + o);

        String key = preference.getKey();

        // Keys other than these two are accepted without any other action.
        switch(key) {
            case "country_code":
                if(o instanceof String) {
                    Country.Tuple tuple = Country.getCountryFromLocalCode(o.toString());
                    Country country = tuple.getCountry();
                    int index = tuple.getIndex();
                    country_pref.setSummary(country.getLabel(getResources()));
                    // The summary and the index come from the same lookup, so the shown label and
                    // the selected entry agree.
                    country_pref.setValueIndex(index);

                    // Sets recommend_sync to true, and nothing in this class clears it.
                    SharedPreferencesUtil.putBoolean(getContext(), "recommend_sync", true);
                }
                break;
            case "phoneNumberKey":
                if(o instanceof String) {
                    String e164 = o.toString();

                    try {
                        String localNumber = PhoneNumberUtilsLocal.e164ToLocalnum(getContext(), e164);
                        // If conversion fails, the summary keeps its old text, but the number is
                        // still saved and registered.
                        number_pref.setSummary(localNumber);
                    } catch(IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    SharedPreferencesUtil.putData(getContext(), "telNo", e164);
                    TwiCallRestApi api = new TwiCallRestApi();
                    api.registDevice(e164, deviceToken);
                }
                break;
        }

        // Returning true lets the preference store the new value as well.
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
