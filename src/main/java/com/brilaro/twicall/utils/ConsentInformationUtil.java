/*
 * Drives the Google consent SDK for ads: it requests a consent status update and, when needed,
 * builds and loads a consent form that shows itself once loaded. The user's choice is stored under
 * the shared-preference key "gdpr", which isAdRequestPersonalized reads back. Control runs from
 * showFormIfNotSetGDPR or showFormForce, to requestConsentInfoUpdate, to one of two update
 * listeners, to buildForm and load, to onConsentFormLoaded, which shows the form, and finally to
 * onConsentFormClosed, which stores the choice. The form and activity fields are shared by all
 * listeners.
 */
package com.brilaro.twicall.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.brilaro.twicall.MarketplaceActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentInformationUtil {

    private static final String TAG = ConsentInformationUtil.class.getSimpleName();
    
    private static final String[] PUBLISHER_IDS = {"pub-0000000000000000"};
    private static final String ADDRESS = "https://privacy.example/policy/";

    /**
     * Stays null until buildForm succeeds; each build replaces the previous form.
     */
    private ConsentForm form;
    private Activity activity;

    public ConsentInformationUtil(Activity activity) {
        this.form = null;
        this.activity = activity;
    }

    /**
     * True only when the stored value is exactly "PERSONALIZED". A missing value (null) or
     * "NON_PERSONALIZED" gives false, and because equals is called on the enum name, null does not
     * throw.
     */
    public boolean isAdRequestPersonalized() {
        return ConsentStatus.PERSONALIZED.name().equals(SharedPreferencesUtil.getSPStringData(activity, "gdpr"));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        ConsentInformation consentInformation = getConsentInformationInstance();
        return consentInformation.isRequestLocationInEeaOrUnknown();
    }

    /**
     * This call is asynchronous. The result arrives in updateListener, which shows the form only
     * when no choice is stored and the location is in the EEA or unknown.
     */
    public void showFormIfNotSetGDPR() {
        ConsentInformation consentInformation = getConsentInformationInstance();
        consentInformation.requestConsentInfoUpdate(PUBLISHER_IDS, updateListener);
    }

    /**
     * Sends the same request, but forceUpdateListener builds and loads the form whatever is stored
     * and wherever the user is.
     */
    public void showFormForce() {
        ConsentInformation consentInformation = getConsentInformationInstance();
        consentInformation.requestConsentInfoUpdate(PUBLISHER_IDS, forceUpdateListener);
    }

    /**
     * The SDK's consentStatus argument is only logged; the decision rests on the stored preference
     * instead.
     */
    private ConsentInfoUpdateListener updateListener = new ConsentInfoUpdateListener() {
        private String LISTENER_TAG = ConsentInfoUpdateListener.class.getSimpleName();

        @Override
        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
            Log.d(LISTENER_TAG, "### onConsentInfoUpdated             = " + consentStatus.toString());

            String gdprValue = SharedPreferencesUtil.getSPStringData(activity, "gdpr");
            Log.d(LISTENER_TAG, "###                        gdprValue = " + gdprValue);
            Log.d(LISTENER_TAG, "###  isRequestLocationInEeaOrUnknown = " + isRequestLocationInEeaOrUnknown());

            // Any stored value suppresses the form. A form closed with UNKNOWN stores nothing, so
            // the form can appear again on the next call.
            if (gdprValue == null && isRequestLocationInEeaOrUnknown()) {
                buildForm(activity);
                form.load();
            }
        }

        @Override
        public void onFailedToUpdateConsentInfo(String errorDescription) {
            Log.e(LISTENER_TAG, "### onFailedToUpdateConsentInfo = " + errorDescription);
        }
    };

    private ConsentInfoUpdateListener forceUpdateListener = new ConsentInfoUpdateListener() {
        private String LISTENER_TAG = ConsentInfoUpdateListener.class.getSimpleName();

        @Override
        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
            Log.d(LISTENER_TAG, "### onConsentInfoUpdated = " + consentStatus.toString());
            buildForm(activity);
            form.load();
        }

        @Override
        public void onFailedToUpdateConsentInfo(String errorDescription) {
            Log.e(LISTENER_TAG, "### onFailedToUpdateConsentInfo = " + errorDescription);
        }
    };

    /**
     * Shared by every form that buildForm creates.
     */
    private ConsentFormListener consentFormListener = new ConsentFormListener() {

        private String FORM_TAG = ConsentFormListener.class.getSimpleName();

        @Override
        public void onConsentFormLoaded() {
            Log.d(FORM_TAG, "### onConsentFormLoaded");
            // The form is shown only after loading finishes; it is still null if buildForm hit a
            // malformed URL.
            if (form != null) {
                form.show();
            }
        }

        @Override
        public void onConsentFormError(String errorDescription) {
            Log.e(FORM_TAG, "### onConsentFormError");
            Log.e(FORM_TAG, "###             reason = " + errorDescription);
        }

        @Override
        public void onConsentFormOpened() {
            Log.d(FORM_TAG, "### onConsentFormOpened");
        }

        @Override
        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
            Log.d(TAG, "### onConsentFormClosed");
            Log.d(TAG, "###       consentStatus = " + consentStatus);
            Log.d(TAG, "###   userPrefersAdFree = " + userPrefersAdFree);

            // For PERSONALIZED or NON_PERSONALIZED, the enum name is stored under "gdpr". For
            // UNKNOWN, nothing is stored and MarketplaceActivity is opened. userPrefersAdFree is
            // only logged and never decides the branch.
            switch (consentStatus) {
                case PERSONALIZED:
                case NON_PERSONALIZED:
                    SharedPreferencesUtil.putSPData(activity, "gdpr", consentStatus.name());
                    // Recreating the activity runs its setup again with the new value already
                    // stored.
                    activity.recreate();
                    break;
                case UNKNOWN:
                    activity.startActivity(new Intent(activity, MarketplaceActivity.class));
                    break;
                default:
                    Log.d(TAG, "###   XXXXXXX = " + userPrefersAdFree);
                    break;
            }
        }
    };

    /**
     * The form offers personalized, non-personalized and ad-free options. ADDRESS is a constant,
     * so the catch only logs.
     */
    private void buildForm(Activity activity) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(ADDRESS);
            form = new ConsentForm.Builder(activity, privacyUrl)
                    .withListener(consentFormListener)
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .withAdFreeOption()
                    .build();
        } catch (MalformedURLException e) {
            Log.e(TAG, ADDRESS, e);
        }
    }

    /**
     * Returns the SDK's shared ConsentInformation for this activity's context.
     */
    private ConsentInformation getConsentInformationInstance() {
        return ConsentInformation.getInstance(activity);
    }
}
