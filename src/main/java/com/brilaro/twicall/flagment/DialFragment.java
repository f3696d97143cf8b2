package com.brilaro.twicall.flagment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brilaro.twicall.IntentCommonKeys;
import com.brilaro.twicall.IsCallActivity;
import com.brilaro.twicall.R;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.utils.PhoneNumberUtilsLocal;

import java.io.IOException;

/**
 * Dial page: a number field and a call button that opens the call confirmation screen.
 * Activities that contain this fragment must implement the
 * {@link DialFragment.OnFragmentInteractionListener} interface.
 */
public class DialFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;

    private OnFragmentInteractionListener mListener;

    public DialFragment() {
        // Required empty public constructor
    }

    public static DialFragment newInstance(String param1, String param2) {
        DialFragment fragment = new DialFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_dial, container, false);
        view.findViewById(R.id.dialCallBtn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // A Person with no name: the confirmation screen then shows the number. The number goes on
        // in E.164, as the history matches names by it; text that can't be converted goes on as typed.
        String number = ((EditText) view.findViewById(R.id.dialNumberFld)).getText().toString();
        try {
            number = PhoneNumberUtilsLocal.localnumToE164(getContext(), number);
        } catch (IOException e) {
            // The confirmation screen refuses it.
        }
        Intent intent = new Intent(getContext(), IsCallActivity.class);
        intent.putExtra(IntentCommonKeys.PERSON_KEY, new Person(null, number));
        startActivity(intent);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
