/*
 * Robolectric tests of the contacts sync and the address tab of MainActivity. PhoneContacts is
 * registered under the contacts authority and answers the sync's queries from the CONTACTS table.
 * Each test fires the drawer's sync item, confirms its dialog, and checks the persons stored
 * through PersonDao and the rows of the address list. setUp saves Twilio settings and country US
 * before starting MainActivity, so numbers without a country code are expected as +1 numbers, and
 * then opens the address tab.
 */
package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.brilaro.twicall.db.PersonDao;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.utils.FragmentEnum;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    /** The phone's contacts: id, name, phone number (null: none). */
    private static final String[][] CONTACTS = {
            {"1", "Alice", "415-555-0101"}, {"1", "Alice", "(415) 555-0102"}, {"2", "Bob", "415 555 0101"},
            {"3", "Carol", "not a number"}, {"4", "Dave", "+1 415-555-0104"}, {"5", "Eve", null}};

    /** Answers the two queries of the sync as the contacts provider does, and keeps each contact's numbers cursor. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Every numbers cursor handed out is kept here, so the sync's closing of each one can be
         * checked afterwards; the copy-on-write list lets later adds go on while it is iterated.
         */
        static final List<Cursor> NUMBERS = new CopyOnWriteArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The row values assume the caller's projection lists id, lookup key, display name and
            // has-phone flag, in that order.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(projection);
                String last = null;
                for (String[] contact : CONTACTS) {
                    // A contact's rows sit next to each other in CONTACTS, so comparing with the
                    // previous id emits each contact once, and Alice's two rows give one contact
                    // row.
                    if (!contact[0].equals(last)) {
                        contacts.addRow(new Object[]{contact[0], "lookup" + contact[0], contact[1], contact[2] == null ? 0 : 1});
                    }
                    last = contact[0];
                }
                return contacts;
            }
            // Any other uri is taken as the phone-number query: args[0] must be the contact id and
            // args[1] the phone item type, or the cursor comes back empty.
            MatrixCursor numbers = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] contact : CONTACTS) {
                if (contact[0].equals(args[0]) && contact[2] != null
                        && ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(args[1])) {
                    numbers.addRow(new Object[]{contact[2]});
                }
            }
            NUMBERS.add(numbers);
            return numbers;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // NUMBERS is static, so it is emptied before each test to count only that test's queries.
        PhoneContacts.NUMBERS.clear();
        saveTwilioSettings("AC1", "token", "AP1", "+14155550100");
        saveCountry("US");
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to
        // PhoneContacts.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        main = start(MainActivity.class, null);
        // Opens the address tab so its fragment has the view that addressList reads.
        main.get().findViewById(R.id.navigation_address).performClick();
    }

    /**
     * Fires the navigation drawer's sync item as a tap would.
     */
    private void sync() {
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sync, 0);
    }

    private static ListView addressList() {
        return FragmentEnum.ADDRESS.getFragment().getView().findViewById(R.id.addressList);
    }

    @Test
    public void syncStoresEachNumberOnceInE164AndTheListSearchesAndCalls() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        sync();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three rows in the list is the sign that the sync has finished and the list has been
        // reloaded.
        await(() -> addressList().getAdapter().getCount() == 3);

        List<Person> persons = new PersonDao(app()).getAllPersons();
        // Sorting by name plus number makes the comparison independent of storage order.
        String[][] stored = persons.stream().map(p -> new String[]{p.getPersonName(), p.getTelNo()})
                .sorted((a, b) -> (a[0] + a[1]).compareTo(b[0] + b[1])).toArray(String[][]::new);
        assertArrayEquals(new String[][]{{"Alice", "+14155550101"}, {"Alice", "+14155550102"}, {"Dave", "+14155550104"}}, stored);
        // Four numbers queries means one per contact whose has-phone flag is 1, with Eve the only
        // 0; every one of those cursors must be closed.
        assertEquals(4, PhoneContacts.NUMBERS.size());
        assertTrue(PhoneContacts.NUMBERS.stream().allMatch(Cursor::isClosed));

        SearchView search = FragmentEnum.ADDRESS.getFragment().getView().findViewById(R.id.searchView);
        // 'li' matches both of Alice's entries and not Dave's, leaving two rows.
        search.setQuery("li", true);
        assertEquals(2, addressList().getAdapter().getCount());
        // The close button is found by its framework id; pressing it clears the query and brings
        // back all three rows.
        search.findViewById(app().getResources().getIdentifier("search_close_btn", "id", "android")).performClick();
        assertEquals("", search.getQuery().toString());
        assertEquals(3, addressList().getAdapter().getCount());

        ListView list = addressList();
        View row = list.getAdapter().getView(2, null, list);
        // Tapping the third row must open the next screen with Dave's number under personKey.
        list.performItemClick(row, 2, list.getAdapter().getItemId(2));
        Person called = (Person) nextScreen(main.get()).getSerializableExtra("personKey");
        assertEquals("+14155550104", called.getTelNo());
        main.destroy();
    }

    @Test
    public void syncFinishingWhileTheScreenIsStoppedStoresTheContacts() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // No tab chosen yet, as on a first start.
        app().getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE).edit().remove("PagerIndex").commit();
        // The flag is set here, and the sync clearing it is how the test knows the sync has
        // finished while the screen is stopped.
        SharedPreferencesUtil.putBoolean(app(), "recommend_sync", true);
        sync();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Stopping right after confirming makes the sync end while the activity is stopped; the
        // persons must still be stored after it comes back.
        main.pause().stop();
        await(() -> !SharedPreferencesUtil.getBooleanData(app(), "recommend_sync"));
        main.restart().resume();
        assertEquals(3, new PersonDao(app()).getAllPersons().size());
        main.destroy();
    }

    @Test
    public void withoutContactsPermissionSyncAsksForIt() {
        sync();
        await(() -> true);
        // Without the permission granted, sync must ask for READ_CONTACTS instead of showing the
        // sync dialog.
        assertFalse(dialogTitles().contains(text(R.string.dialog_sync_address)));
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);
        main.destroy();
    }
}
