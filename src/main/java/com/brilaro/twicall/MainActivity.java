/*
 * Runs the main screen: a drawer, a bottom navigation bar and a view pager kept in step, plus a
 * banner ad, the background receiving service and a contacts sync into the local person table. The
 * bottom bar's listener saves the chosen page under "PagerIndex", and refreshFragment reads it
 * back to rebuild the pager on that page. The "TwilioSettings" preferences gate the screen:
 * onStart opens account setup when "appSid" is missing, and onResume finishes the activity in that
 * case. SyncAddressTask reads every contact's phone numbers into the table, then refreshes the
 * pages.
 */
package com.brilaro.twicall;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.brilaro.twicall.adaptor.MainViewPagerAdapter;
import com.brilaro.twicall.db.PersonDao;
import com.brilaro.twicall.flagment.AddressFragment;
import com.brilaro.twicall.flagment.DialFragment;
import com.brilaro.twicall.flagment.ReceveFragment;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.service.TwicallReceveService;
import com.brilaro.twicall.utils.BottomNavigationShiftHelper;
import com.brilaro.twicall.utils.ConsentInformationUtil;
import com.brilaro.twicall.utils.FragmentEnum;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.PermissionUtil;
import com.brilaro.twicall.utils.PhoneNumberUtilsLocal;
import com.brilaro.twicall.utils.Plugin;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener ,
        AddressFragment.OnFragmentInteractionListener ,
        ReceveFragment.OnFragmentInteractionListener ,
        DialFragment.OnFragmentInteractionListener ,
        ViewPager.OnPageChangeListener{
    private static final String TAG = MainActivity.class.getSimpleName();

    private ViewPager pager        = null;
    private FragmentPagerAdapter adapter    = null;
    private AlertDialog          twilioSettingRemoveDialog  = null;
    /**
     * Holds whichever dialog onStart or the sync menu opened last. Each OK handler dismisses
     * through this field, not through the dialog it belongs to.
     */
    private AlertDialog          alertDialog = null;
    /**
     * Progress dialog of a running sync; SyncAddressTask sets its maximum to the contact count and
     * advances it once per contact.
     */
    private ProgressDialog       waitDialog  = null;
    private NavigationView       navigationView = null;
    /**
     * Created at the end of onCreate; SyncAddressTask uses it, so a sync can only start after
     * onCreate has finished.
     */
    private PersonDao            personDao;


    /**
     *
     * fragment refresh.
     */
    private void refreshFragment(){
        BottomNavigationView navigation = findViewById(R.id.navigation);
        // Reads the index stored by the bottom bar's listener; -1 takes the first-start branch.
        int pageIndex = SharedPreferencesUtil.getIntData(getApplicationContext(), "PagerIndex");

        // initial start
        if (pageIndex == -1) {
            // On first start the dial page is added straight into the pager container by a
            // transaction, without the adapter.
            DialFragment fragment = DialFragment.newInstance(null, null);
            // A sync may finish while the screen is stopped, after its state was saved.
            getSupportFragmentManager().beginTransaction().add(R.id.pager, fragment).commitAllowingStateLoss();
        } else {
            // Example: a stored index of 2 selects the FragmentEnum at index 2 and marks its item
            // in the bottom bar. A fresh adapter then replaces the old one, and the pager jumps to
            // page 2.
            FragmentEnum fragmentEnum = FragmentEnum.getByIndex(pageIndex);
            fragmentEnum.getFragment();
            navigation.setSelectedItemId(fragmentEnum.getItemId());
            adapter = new MainViewPagerAdapter(getSupportFragmentManager());
            adapter.notifyDataSetChanged();
            pager.setAdapter(adapter);
            pager.setCurrentItem(pageIndex);
        }
    }

    /**
     *
     * on Create
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // action bar
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        // ad consent
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ConsentInformationUtil consentInformationUtil = new ConsentInformationUtil(this);
        Log.d(TAG, "### isRequestLocationInEeaOrUnknown = " + consentInformationUtil.isRequestLocationInEeaOrUnknown());
        Log.d(TAG, "### Plugin.adfree                   = " + Plugin.getSharedPreferences(this, Plugin.adfree));

        // The GDPR menu entry is hidden for users outside the EEA and for ad-free users. Everyone
        // else gets showFormIfNotSetGDPR on start.
        if(!consentInformationUtil.isRequestLocationInEeaOrUnknown() || Plugin.getSharedPreferences(this, Plugin.adfree)){
            navigationView.getMenu().findItem(R.id.nav_ad_gdpr).setVisible(false);
        }else{
            if(consentInformationUtil.isRequestLocationInEeaOrUnknown()){
                consentInformationUtil.showFormIfNotSetGDPR();
            }
        }

        // Twilio setting.
        TextView headerTelNo = navigationView.getHeaderView(0).findViewById(R.id.nav_phone_number);
        headerTelNo.setLongClickable(true);
        headerTelNo.setOnLongClickListener(v -> {
            twilioSettingRemoveDialog = new AlertDialog.Builder(this)
                    .setTitle("Are you sure want to remove twilio settings?")
                    .setPositiveButton("OK", (di, i) -> {
                        // All four setting keys are removed. appSid is the one isActivated checks,
                        // so the next start of this screen goes back to account setup.
                        SharedPreferences sharedPreferences = getApplication().getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE);
                        // clear preference.
                        sharedPreferences.edit().remove("accountSid").apply();
                        sharedPreferences.edit().remove("authToken").apply();
                        sharedPreferences.edit().remove("appSid").apply();
                        sharedPreferences.edit().remove("telNo").apply();
                        twilioSettingRemoveDialog.dismiss();
                        finish();
                    })
                    .setNegativeButton("Cancel", (di ,i) ->{
                        twilioSettingRemoveDialog.dismiss();
                    })
                    .show();
            return true;
        });


        // The header shows the stored number converted to local format; with no number or a failed
        // conversion it keeps its layout text.
        String twilioTelNo = SharedPreferencesUtil.getData(getApplicationContext(), "telNo");
        if (twilioTelNo != null) {
            try {
                headerTelNo.setText(PhoneNumberUtilsLocal.e164ToLocalnum(getApplicationContext(), twilioTelNo));

            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Microphone permission is checked or requested on every creation, ahead of any call.
        PermissionUtil.checkAndRequestPermission(this, Manifest.permission.RECORD_AUDIO);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        BottomNavigationShiftHelper.disableShiftMode(navigation);

        pager = findViewById(R.id.pager);
        adapter = new MainViewPagerAdapter(getSupportFragmentManager());
        // An adapter is set before refreshFragment, which may build a new one when a page index
        // was saved.
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);

        refreshFragment();

        AdView mAdView = findViewById(R.id.mainAdView);

        // Ad-free users get no ad view at all; the others get a request that is non-personalized
        // under the same consent rule as the call screen.
        if(Plugin.getSharedPreferences(this, Plugin.adfree)) {
            mAdView.setVisibility(View.GONE);
        }else {
            MobileAds.initialize(getApplicationContext(), Constants.AD_MOB_APP_KEY);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            if (!consentInformationUtil.isAdRequestPersonalized() && consentInformationUtil.isRequestLocationInEeaOrUnknown()) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            mAdView.loadAd(adRequestBuilder.build());
        }

        // start receve service.
        Intent recveIntent = new Intent(this, TwicallReceveService.class);
        // Each onCreate sends a start request; an already running service just receives another
        // onStartCommand.
        super.startService(recveIntent);

        personDao = new PersonDao(this);
    }
    /**
     * Keeps the pager on the tapped tab and saves its index, so refreshFragment restores it next
     * time.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener
            mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // The tapped menu item is mapped to its page index. Returning true keeps the item
            // shown as selected.
            FragmentEnum fragmentEnum = FragmentEnum.getByItemId(item.getItemId());
            int pageIndex = fragmentEnum.getIndex();
            pager.setCurrentItem(pageIndex);
            SharedPreferencesUtil.putInt(getApplicationContext(), "PagerIndex", pageIndex);
            return true;
        }
    };

    /**
     * Only the presence of "appSid" counts; the other setting keys are not checked.
     */
    private boolean isActivated() {
        SharedPreferences sp = getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE);
        return sp.contains("appSid");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // startActivity does not end this method, so the country and sync dialogs below still run
        // after the redirect.
        if(!isActivated()){

            Intent twilioIntent = new Intent(this, TwilioAccountActivity.class);
            super.startActivity(twilioIntent);
        }

        // country code
        String countryCode = SharedPreferencesUtil.getSPStringData(getApplicationContext(), "country_code");
        Log.d(TAG, "### countryCode = " + countryCode);

        // With no country code saved, this dialog appears on every start; its OK opens the
        // preferences screen.
        if (countryCode == null){

            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_config_country )
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            alertDialog.dismiss();

                            Intent twilioIntent = new Intent(getApplicationContext(), TwiCallPreferenceActivity.class);
                            startActivity(twilioIntent);
                        }
                    })
                    .show();
        }

        boolean recommendSync = SharedPreferencesUtil.getBooleanData(getApplicationContext(), "recommend_sync");
        // The recommendation repeats on each start until its OK, or a finished sync, stores false.
        if(recommendSync){

            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_recomment_sync_title )
                    .setMessage(R.string.dialog_recomment_sync_message )
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            alertDialog.dismiss();
                            SharedPreferencesUtil.putBoolean(getApplicationContext(), "recommend_sync", false);
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "## onResume");

        // Consent is asked only once the Twilio settings exist, so a first-time user sees account
        // setup before the consent form.
        if(isActivated()) {
            ConsentInformationUtil util = new ConsentInformationUtil(this);
            util.showFormIfNotSetGDPR();
        }

        SharedPreferences sp = getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE);
        // Coming back from the account screen opened in onStart with still no appSid stored closes
        // the main screen.
        if(!sp.contains("appSid")){
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "## onDestroy");
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only with the drawer closed does the activity handle
        // back as usual.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()){

            case R.id.nav_feedback:
                // Opens this app's store page through the market: scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brilaro.twicall"));
                startActivity(intent);
                break;

            case R.id.nav_ad_gdpr:
                ConsentInformationUtil consentInformationUtil = new ConsentInformationUtil(this);
                // Shows the consent form even when a choice is already stored, so the user can
                // change it.
                consentInformationUtil.showFormForce();
                break;

            case R.id.nav_setting:
                Intent settingIntent = new Intent(this, TwiCallPreferenceActivity.class);
                super.startActivity(settingIntent);
                break;

            case R.id.nav_marketplace:
                Intent marketPlaceIntent = new Intent(this, MarketplaceActivity.class);
                super.startActivity(marketPlaceIntent);
                break;

            case R.id.nav_sync:
                // The sync confirmation appears only when checkAndRequestPermission returns true;
                // otherwise the tap only closes the drawer.
                if(PermissionUtil.checkAndRequestPermission(this, Manifest.permission.READ_CONTACTS)){
                    alertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_sync_address)
                            .setMessage(R.string.dialog_do_start_sync)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int i) {
                                    alertDialog.dismiss();
                                    syncAction();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
                break;
        }

        // Runs for every item, including ones the switch does not handle.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        navigationView.clearFocus();
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.d(TAG, "### onFragmentInteraction");
        Log.d(TAG, "### " + uri.toString());
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int pageIndex) {
        BottomNavigationView navigation = findViewById(R.id.navigation);
        FragmentEnum fragmentEnum = FragmentEnum.getByIndex(pageIndex);
        // Swiping the pager moves the bottom bar selection to the matching item, so both show the
        // same page.
        navigation.setSelectedItemId(fragmentEnum.getItemId());
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private void syncAction(){

        // The dialog is shown before the task starts; the task itself sets the maximum once it has
        // counted the contacts.
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle("Address sync.");
        waitDialog.setMessage("Loading...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        waitDialog.show();

        SyncAddressTask syncAddressTask = new SyncAddressTask();
        syncAddressTask.execute();

    }

    /**
     * Inner class, so it reads the activity's personDao, waitDialog and content resolver. It must
     * only be started after onCreate has set personDao.
     */
    public class SyncAddressTask extends AsyncTask<Void, Integer, Void> {

        private int count = 0;

        @Override protected void onPreExecute() {
            // AsyncTask runs this on the UI thread before doInBackground, so truncate is called
            // before any contact is read.
            personDao.truncate();
        }

        @Override protected void onProgressUpdate(Integer... pos) {
            // Cursor positions start at 0, so +1 turns them into a count: the first contact shows
            // 1 of count.
            waitDialog.setProgress(pos[0] + 1);
        }

        @Override protected Void doInBackground(Void... params) {

            // One row per contact with its id, lookup key, display name and phone flag; the loop
            // reads these by index 0 to 3 of this projection.
            Cursor contactCursor = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data._ID,
                            ContactsContract.Data.LOOKUP_KEY,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.Data.HAS_PHONE_NUMBER
                    },
                    null, null, null);

            count = contactCursor.getCount();
            waitDialog.setMax(count);

            // Places the cursor before the first row so the first moveToNext lands on row 0.
            contactCursor.moveToPosition(-1);

            while (contactCursor.moveToNext()) {



                int pos = contactCursor.getPosition();
                publishProgress(pos);

                String id        = contactCursor.getString(0);
                String lookupKey = contactCursor.getString(1);
                String name      = contactCursor.getString(2);

                // A zero phone flag skips the per-contact query entirely.
                boolean hasPhone = contactCursor.getInt(3) == 0 ? false : true;

                if (hasPhone) {
                    // Selects only the phone-number data rows of this contact, so a contact with
                    // three numbers yields three rows.
                    Cursor cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                            null);

                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {

                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        try {
                            // Numbers are compared in their converted form. One already in the
                            // table is skipped, so a number shared by two contacts keeps the name
                            // met first.
                            Person person = new Person(name, PhoneNumberUtilsLocal.localnumToE164(getApplicationContext(), phoneNumber));
                            if(!personDao.isThereNumber(person.getTelNo())){
                                personDao.insert(person);
                            }

                        } catch (IOException e) {
                            // A number that fails conversion is logged and skipped; the remaining
                            // numbers and contacts are still processed.
                            Log.e(TAG, phoneNumber);
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                    // Closed per contact inside the loop, so only one phone cursor is open at a
                    // time.
                    cursor.close();
                }
            } // while/
            contactCursor.close();

            return null;
        }

        @Override protected void onPostExecute(Void result) {
            // A screen closed or rotated meanwhile has neither the dialog nor the pages any more.
            if (!isDestroyed()) {
                waitDialog.dismiss();
            }
            // Cleared even when the screen is gone, so any completed sync stops the recommendation
            // dialog.
            SharedPreferencesUtil.putBoolean(getApplicationContext(), "recommend_sync", false);

            if (!isDestroyed()) {
                refreshFragment();
            }
        }
    }
} // class
