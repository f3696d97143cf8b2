package com.brilaro.twicall.flagment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.brilaro.twicall.IsCallActivity;
import com.brilaro.twicall.R;
import com.brilaro.twicall.adaptor.PersonListAdapter;
import com.brilaro.twicall.db.PersonDao;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.utils.Log;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AddressFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link AddressFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class AddressFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private static final String TAG = AddressFragment.class.getSimpleName();
    /**
     * Root of the inflated layout, kept so the search callbacks can reach the list after
     * onCreateView returns.
     */
    private View view;
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    //データベースクラス
    private PersonDao personDao;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public AddressFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AddressFragment.
     */
    public static AddressFragment newInstance(String param1, String param2) {
        AddressFragment fragment = new AddressFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        //Logger
        Log.d(getClass().getSimpleName(), "onCreate");

        //DBへアクセス
        personDao = new PersonDao(getContext());
    }

    /**
     * Forwards to the host. It does nothing while detached, because onDetach sets mListener to
     * null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Reads all persons on the calling thread each time the view is created, so the list reflects
     * the database at that moment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "## onCreateView");
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_address, container, false);

        //データの取得
        List<Person> personList = personDao.getAllPersons();
        //Listビューにセット
        PersonListAdapter adapter = new PersonListAdapter(getContext(), personList);
        // Item clicks open the call screen for the tapped person.
        ListView addressList = view.findViewById(R.id.addressList);
        addressList.setAdapter(adapter);
        addressList.setOnItemClickListener(this);

        //検索ボックス
        SearchView searchView = view.findViewById(R.id.searchView);
        // The search box is shown expanded. Submitting filters the list, and clearing the query
        // (its close button) restores the full list.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Otherwise attaching fails at once with a
        // RuntimeException.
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
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        //Listビューに表示中のPerson
        // The item is cast to Person, so the adapter on this list must return Person objects from
        // getItem.
        Person person = (Person) adapterView.getItemAtPosition(i);

        //通話画面呼び出し
        Intent intent = new Intent(getContext(), IsCallActivity.class);
        // Passing an object as an extra only compiles if it is Serializable or Parcelable, so
        // Person must stay one of these.
        intent.putExtra("personKey", person);
        startActivity(intent);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        //データの取得
        List<Person> personList = personDao.searchByName(query);
        //Listビューにセット
        Log.d(TAG, "### personList = " + personList);
        // A new adapter replaces the old one instead of updating it, so the scroll position resets
        // on each search.
        PersonListAdapter adapter = new PersonListAdapter(getContext(), personList);
        ListView addressList = view.findViewById(R.id.addressList);
        addressList.setAdapter(adapter);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false keeps the default behaviour. The list is filtered only on submit; an
        // emptied query brings the full list back, as the expanded box never calls onClose.
        if (s.isEmpty()) {
            onClose();
        }
        return false;
    }

    @Override
    public boolean onClose() {
        //データの取得
        List<Person> personList = personDao.getAllPersons();
        //Listビューにセット
        PersonListAdapter adapter = new PersonListAdapter(getContext(), personList);
        // Restores the unfiltered list.
        ListView addressList = view.findViewById(R.id.addressList);
        addressList.setAdapter(adapter);
        return true;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
