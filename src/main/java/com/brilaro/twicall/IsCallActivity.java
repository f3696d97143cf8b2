/*
 * Shows the person passed in the intent as a call screen, with their name, their number in local
 * format and a call button, plus a banner ad unless ads have been bought off. onResume registers
 * the screen with the TwilioController singleton. A button tap builds the outgoing call
 * parameters, asks the controller to connect, and then opens TalkingActivity with the person and
 * an outbound direction.
 */
package com.brilaro.twicall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.service.TwilioController;
import com.brilaro.twicall.utils.ConsentInformationUtil;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.PhoneNumberUtilsLocal;
import com.brilaro.twicall.utils.Plugin;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IsCallActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = IsCallActivity.class.getSimpleName();
    /**
     * Read from the PERSON_KEY extra in onCreate and reused when the call is placed.
     */
    private Person person;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_is_call);

        Intent intent = getIntent();
        person = (Person) intent.getSerializableExtra(IntentCommonKeys.PERSON_KEY);
        try {
            ((TextView) findViewById(R.id.nameView)).setText(person.getPersonName() == null ? person.getTelNo(): person.getPersonName());
            ((TextView) findViewById(R.id.numberView)).setText(PhoneNumberUtilsLocal.e164ToLocalnum(getApplicationContext(), person.getTelNo()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppCompatButton isButton = findViewById(R.id.isCallBtn);
        // The phone icon goes on the left edge; AppCompatResources lets vector drawables load on
        // older platforms.
        isButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_phone_white_36dp),null,null, null);
        isButton.setOnClickListener(this);

        AdView mAdView = findViewById(R.id.isCallAdView);
        if(!Plugin.getSharedPreferences(this, Plugin.adfree)) {

            MobileAds.initialize(getApplicationContext(), Constants.AD_MOB_APP_KEY);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            ConsentInformationUtil util = new ConsentInformationUtil(this);
            // Without personalized consent, and with the location in the EEA or unknown, the "npa"
            // extra marks the request as non-personalized.
            if(!util.isAdRequestPersonalized() && util.isRequestLocationInEeaOrUnknown()){
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            mAdView.loadAd(adRequestBuilder.build());
        }else{
            mAdView.setVisibility(View.GONE);
        }



    }

    @Override
    protected void onResume() {
        super.onResume();

        TwilioController twilioController = TwilioController.getInstance();
        // Runs on every resume, so the controller points at this screen again after returning from
        // another one.
        twilioController.setCurrentActivity(this);
    }

    @Override
    public void onClick(View v) {
        Log.d(getClass().getSimpleName(), "## onClick");

        try {
            Map<String, String> outgoingParams = new HashMap<>();
            // CallFrom is the stored own number under "telNo", and To is the person's number
            // converted to E.164.
            outgoingParams.put("CallFrom", SharedPreferencesUtil.getData(getApplicationContext(), "telNo"));
            outgoingParams.put("To", PhoneNumberUtilsLocal.localnumToE164(getApplicationContext(), person.getTelNo()));
            outgoingParams.put("Application", "Twicall");

            Intent intent = new Intent(this, TalkingActivity.class);
            intent.putExtra(IntentCommonKeys.PERSON_KEY, person);
            intent.putExtra(IntentCommonKeys.DIRECTION, Direction.Outbound);

            TwilioController twilioController = TwilioController.getInstance();

            // connect runs before TalkingActivity starts. A conversion failure above throws before
            // either step, so no call is placed and this screen stays.
            twilioController.connect(this, outgoingParams);
            startActivity(intent);
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }
}
