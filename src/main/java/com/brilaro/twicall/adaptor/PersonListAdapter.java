/*
 * List adapter that turns each Person of a list into one row showing the name and the stored
 * number converted to local form by PhoneNumberUtilsLocal. The list is kept by reference, so
 * changes made to it show once the adapter is told its data changed.
 */
package com.brilaro.twicall.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilaro.twicall.R;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.PhoneNumberUtilsLocal;

import java.io.IOException;
import java.util.List;

/**
 * Shows the address book rows: each person's name and number in local form.
 */
public class PersonListAdapter extends BaseAdapter {

    private static final String TAG = "PersonListAdapter";

    private LayoutInflater layoutInflater;

    private Context context;

    private List<Person> personList;

    /**
     * The inflater is fetched once from the given context, which is also kept for the number
     * conversion in every row.
     */
    public PersonListAdapter(Context context, List<Person> personList) {
        this.context = context;
        this.personList = personList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return personList.size();
    }

    @Override
    public Object getItem(int i) {
        return personList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from the Person's own id, so item clicks report that id rather than the
        // position.
        return personList.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Each call inflates a fresh row, so nothing carries over from a person shown earlier.
        view = layoutInflater.inflate(R.layout.list_item_person, viewGroup, false);
        Person person = personList.get(i);
        ((TextView) view.findViewById(R.id.person_name_view)).setText(person.getPersonName());
        // If the number can't be converted, the error is logged, the number view keeps the
        // layout's text, and the row is still returned.
        try {
            ((TextView) view.findViewById(R.id.person_number_view)).setText(
                    PhoneNumberUtilsLocal.e164ToLocalnum(context, person.getTelNo()));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return view;
    }
}
