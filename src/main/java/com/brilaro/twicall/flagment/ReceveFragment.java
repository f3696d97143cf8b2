/*
 * Shows the call history for one direction, inbound or outbound, chosen by the Direction passed to
 * newInstance and read back in onCreate. The list is loaded from HistoryDao each time the view is
 * created, and each row's number is looked up in PersonDao when it is touched. A tap opens
 * IsCallActivity with a Person for that number. A long press on a number with no saved Person
 * opens the system contacts insert screen with the number converted to local form. The host
 * activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.brilaro.twicall.flagment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilaro.twicall.Direction;
import com.brilaro.twicall.IsCallActivity;
import com.brilaro.twicall.R;
import com.brilaro.twicall.adaptor.HistoryListAdaptor;
import com.brilaro.twicall.db.HistoryDao;
import com.brilaro.twicall.db.PersonDao;
import com.brilaro.twicall.model.History;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.PhoneNumberUtilsLocal;

import java.io.IOException;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ReceveFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ReceveFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String TAG = ReceveFragment.class.getSimpleName();

    /**
     * Must be set through newInstance, because onCreateView switches on it and switching on a null
     * enum throws NullPointerException.
     */
    private Direction direction;
    //DB
    private HistoryDao historyDao;
    private PersonDao personDao;

    private OnFragmentInteractionListener mListener;

    public ReceveFragment() {
        // Required empty public constructor
    }

    public static ReceveFragment newInstance(Direction direction) {
        ReceveFragment fragment = new ReceveFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, direction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            direction = (Direction) getArguments().getSerializable(ARG_PARAM1);
        }
        // Both DAOs need a Context, so they are built here, where getContext is already available
        // and before onCreateView uses them.
        historyDao = new HistoryDao(getContext());
        personDao = new PersonDao(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_receve, container, false);

        // Stays null only for a Direction other than Inbound and Outbound.
        List<History> historyList = null;

        // Each branch gives at most the 100 newest records of that direction.
        switch (direction) {
            case Inbound:
                historyList = historyDao.getInboundList();
                break;
            case Outbound:
                historyList = historyDao.getOutboundList();
                break;
        }
        HistoryListAdaptor adapter = new HistoryListAdaptor(getContext(), historyList);

        ListView inboundList = view.findViewById(R.id.inboundList);
        inboundList.setAdapter(adapter);
        inboundList.setOnItemClickListener(this);
        inboundList.setOnItemLongClickListener(this);

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host that does not implement the listener fails at attach time with this
            // exception.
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
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        //Listビューの中から表示中のHistory取得
        // The item is cast to History, so the adapter on this list must return History objects.
        History history = (History) adapterView.getItemAtPosition(i);

        //電話番号からPersonを検索、該当するものがなければ空のPersonとする
        Person person = personDao.searchByNumber(history.getPhone());
        // A number with no saved Person still gets a Person built from the number alone, so the
        // call screen always receives one.
        if(person == null) {
            //空のPerson
            person = new Person(history.getPhone());
        }

        //通話画面呼び出し
        Intent intent = new Intent(getContext(), IsCallActivity.class);
        // The Person is passed as an extra under the same key that AddressFragment uses for this
        // activity.
        intent.putExtra("personKey", person);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        History history = (History) adapterView.getItemAtPosition(i);
        Person person = personDao.searchByNumber(history.getPhone());
        // The insert screen is offered only for numbers not yet in PersonDao. For a known number,
        // false is returned and the long press is left unconsumed.
        if(person == null) {
            //新規アドレス帳登録
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            try {
                // The stored number is converted with e164ToLocalnum for the form. If that
                // conversion throws, the error is logged and the screen still opens without a
                // number.
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, PhoneNumberUtilsLocal.e164ToLocalnum(getContext(), history.getPhone()));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
