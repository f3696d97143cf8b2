/*
 * Dialog fragment that builds its view in code as a three-column grid with one button for each
 * character of KEYS. Each press sends that button's label through the shared TwilioController
 * instance.
 */
package com.brilaro.twicall.flagment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import com.brilaro.twicall.service.TwilioController;

/**
 * DTMF keypad shown as a dialog; each key sends its digit over the current call.
 */
public class KeypadFragment extends DialogFragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The order sets the grid: with three columns the rows read 123, 456, 789 and *0#, so child 0
     * is '1' and child 11 is '#'.
     */
    private static final String KEYS = "123456789*0#";

    public static KeypadFragment newInstance(String param1, String param2) {
        KeypadFragment fragment = new KeypadFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridLayout keypad = new GridLayout(getContext());
        keypad.setColumnCount(3);
        for (char key : KEYS.toCharArray()) {
            Button button = new Button(getContext());
            button.setText(String.valueOf(key));
            button.setOnClickListener(this);
            keypad.addView(button);
        }
        return keypad;
    }

    @Override
    public void onClick(View v) {
        // Only the grid's buttons get this listener, so v is always one of them and its text is
        // exactly one key character.
        TwilioController.getInstance().sendDigits(((Button) v).getText().toString());
    }
}
