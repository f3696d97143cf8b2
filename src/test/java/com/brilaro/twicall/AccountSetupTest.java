/*
 * Robolectric tests of the Twilio account screen against a StandInServer that holds account AC1
 * with token secret. Each test types credentials and presses OK through login, waits through
 * awaitDialog for a dialog with a given title, and then checks what the server and the saved
 * settings hold. tearDown destroys the screen before it stops the server.
 */
package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {

    private StandInServer server;
    private ActivityController<TwilioAccountActivity> setup;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.addAccount("AC1", "secret");
        setup = start(TwilioAccountActivity.class, null);
    }

    @After
    public void tearDown() {
        setup.destroy();
        server.stop();
    }

    private void login(String accountSid, String authToken) {
        ((TextView) setup.get().findViewById(R.id.accountSidFld)).setText(accountSid);
        ((TextView) setup.get().findViewById(R.id.authTokenFld)).setText(authToken);
        setup.get().findViewById(R.id.acount_ok).performClick();
    }

    /**
     * Waits until a shown dialog carries the title, then takes the latest dialog to be that one.
     */
    private AlertDialog awaitDialog(int titleId) {
        await(() -> dialogTitles().contains(text(titleId)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void createsAppPointsChosenNumberAtItAndRegistersPushToken() throws Exception {
        server.addNumber("AC1", "PN1", "+14155550100", "(415) 555-0100");
        server.addNumber("AC1", "PN2", "+14155550199", "(415) 555-0199");
        login("AC1", "secret");

        AlertDialog numbers = awaitDialog(R.string.dialog_select_your_number);
        // Position 1 picks the second number added, PN2, so the chosen number can be told apart
        // from the first.
        numbers.getListView().performItemClick(null, 1, 1);
        numbers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on both the token registered for the chosen number and the screen finishing, so
        // nothing is read halfway through setup.
        await(() -> server.deviceToken("+14155550199") != null && setup.get().isFinishing());

        List<JSONObject> apps = server.applications("AC1");
        assertEquals(1, apps.size());
        assertEquals("TwiCallApp", apps.get(0).getString("friendly_name"));
        String appSid = apps.get(0).getString("sid");
        assertEquals(appSid, server.number("AC1", "PN2").getString("voice_application_sid"));
        // The number not chosen keeps an empty voice application sid, so only PN2 points at the
        // new app.
        assertEquals("", server.number("AC1", "PN1").getString("voice_application_sid"));
        assertEquals("AC1", setting("accountSid"));
        assertEquals("secret", setting("authToken"));
        assertEquals(appSid, setting("appSid"));
        assertEquals("+14155550199", setting("telNo"));
        // The registered token must equal the token the Firebase instance id reports now.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.deviceToken("+14155550199"));
        assertEquals(MainActivity.class.getName(), nextScreen(setup.get()).getComponent().getClassName());
    }

    @Test
    public void wrongTokenShowsLoginFailedAndEnablesOkAgain() {
        login("AC1", "wrong");
        awaitDialog(R.string.dialog_login_failed);
        // A rejected token leaves OK usable for another try and saves no app sid.
        assertTrue(((Button) setup.get().findViewById(R.id.acount_ok)).isEnabled());
        assertEquals(null, setting("appSid"));
    }

    @Test
    public void accountWithAppAndNoNumbersKeepsItsAppAndSaysNumberNotFound() {
        // An app named TwiCallApp already exists; after setup the account must still have exactly
        // one application.
        server.addApplication("AC1", "AP1", "TwiCallApp");
        login("AC1", "secret");
        // With no numbers the list is empty, and confirming it must lead to the not-found dialog.
        awaitDialog(R.string.dialog_select_your_number).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> dialogTitles().contains("Phone number not found."));
        assertEquals(1, server.applications("AC1").size());
        assertTrue(((Button) setup.get().findViewById(R.id.acount_ok)).isEnabled());
    }

    @Test
    public void backOnTheNumberListEnablesOkAgain() {
        server.addNumber("AC1", "PN1", "+14155550100", "(415) 555-0100");
        login("AC1", "secret");
        // Cancelling the number list backs out: OK becomes enabled again and no app sid is saved.
        awaitDialog(R.string.dialog_select_your_number).cancel();
        await(() -> setup.get().findViewById(R.id.acount_ok).isEnabled());
        assertEquals(null, setting("appSid"));
    }
}
