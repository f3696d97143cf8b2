/*
 * Settings activity whose whole content is the preference fragment, placed in the window's content
 * area.
 */
package com.brilaro.twicall;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilaro.twicall.flagment.TwiCallPreferenceFragment;

/**
 * Settings screen: hosts TwiCallPreferenceFragment.
 */
public class TwiCallPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new TwiCallPreferenceFragment())
                    .commit();
        }
    }
}
