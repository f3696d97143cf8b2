/*
 * Turns a list of call-history records into list rows showing the date, contact name, number in
 * local format and call length in seconds. For each row the number is looked up through PersonDao,
 * and when no contact matches a Person built from the number is shown instead. Each call to
 * getView inflates a new row view.
 */
package com.brilaro.twicall.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilaro.twicall.R;
import com.brilaro.twicall.db.PersonDao;
import com.brilaro.twicall.model.History;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.utils.PhoneNumberUtilsLocal;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryListAdaptor extends BaseAdapter {

    /**
     * for logging.
     */
    private static final String TAG = "HistoryListAdaptor";

    /**
     * Date format instance.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd (E) HH:mm");

    /**
     * Layout Inflater.
     */
    private LayoutInflater layoutInflater;

    /**
     * For DB Access .
     */
    private PersonDao personDao;

    /**
     * Context.
     */
    private Context context;

    /**
     * History info list.
     */
    private List<History> historyList;

    /**
     * Constructor.
     * @param context Context.
     * @param historyList History info list.
     */
    public HistoryListAdaptor(Context context, List<History> historyList) {
        this.context = context;
        this.historyList = historyList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One DAO per adapter, queried once for every row drawn.
        this.personDao = new PersonDao(context);
    }

    @Override
    public int getCount() {
        return historyList.size();
    }

    @Override
    public Object getItem(int i) {
        return historyList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are the history records' own ids.
        return historyList.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new view is inflated on every call; the passed-in view is replaced, not reused.
        view = layoutInflater.inflate(R.layout.list_item_history, viewGroup, false);
        History history = historyList.get(i);

        // A null result means no saved contact has this number, so the fallback Person carries
        // only the number as its data.
        Person person = personDao.searchByNumber(history.getPhone());
        if (person == null) {
            person = new Person(history.getPhone());
        }
        try {
            TextView view1;

            view1 = view.findViewById(R.id.history_date_view);
            view1.setText(sdf.format(history.getDate()));

            view1 = view.findViewById(R.id.history_name_view);
            view1.setText(person.getPersonName());

            view1 = view.findViewById(R.id.history_number_view);
            // e164ToLocalnum can throw IOException; the date and name are already set, but the
            // seconds field then keeps its layout default.
            view1.setText(PhoneNumberUtilsLocal.e164ToLocalnum(context, history.getPhone()));

            view1 = view.findViewById(R.id.history_sec_view);
            // A value of 42 is shown as "42 sec".
            view1.setText(history.getSeconds() + " sec");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return view;
    }
}
