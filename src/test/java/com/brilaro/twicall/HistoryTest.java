/*
 * Seeds account settings, a country, one saved contact and three call records, then opens the main
 * screen and reads the inbound and outbound history pages. The inbound page should list only the
 * two inbound records, newest first. A number is resolved to a contact name when one is saved and
 * falls back to Unknown otherwise. Clicking a row starts a call screen that carries the matched
 * person, and a long press offers to add an unknown number as a contact.
 */
package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaro.twicall.db.HistoryDao;
import com.brilaro.twicall.db.PersonDao;
import com.brilaro.twicall.model.History;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.utils.FragmentEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Reads the visible text of one child of a rendered history row; the cast assumes the id names
     * a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesListTheirDirectionNewestFirstWithNamesAndOfferCallBackAndAddContact() {
        saveTwilioSettings("AC1", "token", "AP1", "+14155550100");
        saveCountry("US");
        new PersonDao(app()).insert(new Person("Alice", "+14155550101"));
        HistoryDao history = new HistoryDao(app());
        // Timestamps rise from the first record to the third, so the second inbound record is the
        // newest one and must appear at position 0.
        history.insert(new History("+14155550101", 30, Direction.Inbound, new Date(1000000L)));
        history.insert(new History("+14155550199", 5, Direction.Inbound, new Date(2000000L)));
        history.insert(new History("+14155550104", 60, Direction.Outbound, new Date(3000000L)));
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        main.get().findViewById(R.id.navigation_his_receve).performClick();
        // The outbound page's view is awaited so that both history fragments exist before their
        // lists are read.
        await(() -> FragmentEnum.HIS_CALLS.getFragment().getView() != null);

        ListView inbound = (ListView) FragmentEnum.HIS_RECEVE.getFragment().getView();
        assertEquals(2, inbound.getAdapter().getCount());
        View newest = inbound.getAdapter().getView(0, null, inbound);
        assertEquals("Unknown", text(newest, R.id.history_name_view));
        assertEquals("(415) 555-0199", text(newest, R.id.history_number_view));
        assertEquals("5 sec", text(newest, R.id.history_sec_view));
        View older = inbound.getAdapter().getView(1, null, inbound);
        assertEquals("Alice", text(older, R.id.history_name_view));
        ListView outbound = (ListView) FragmentEnum.HIS_CALLS.getFragment().getView();
        assertEquals(1, outbound.getAdapter().getCount());
        assertEquals("(415) 555-0104", text(outbound.getAdapter().getView(0, null, outbound), R.id.history_number_view));

        // The older row belongs to the saved contact, so the started screen's personKey extra
        // should be that contact.
        inbound.performItemClick(older, 1, 0);
        Person callBack = (Person) nextScreen(main.get()).getSerializableExtra("personKey");
        assertEquals("Alice", callBack.getPersonName());

        assertTrue(inbound.getOnItemLongClickListener().onItemLongClick(inbound, newest, 0, 0));
        Intent add = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("(415) 555-0199", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // A long press on a row whose number already maps to a contact returns false and starts
        // nothing.
        assertFalse(inbound.getOnItemLongClickListener().onItemLongClick(inbound, older, 1, 0));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.destroy();
    }
}
