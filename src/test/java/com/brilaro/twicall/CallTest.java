/*
 * Robolectric tests of the call flows: dialing out, confirming, talking and hanging up, incoming
 * calls announced by push, missed calls, the in-call controls and conferences. Each test runs
 * against a StandInServer holding account AC1, with Twilio settings for OWN saved and
 * TwicallReceveService created in setUp. Helpers drive the screens as a user would: confirm opens
 * the confirmation screen, call presses its button, push hands a call message to ReceveService,
 * and ring makes the device ring and opens the receive screen. Results are read from the Device
 * and Connection logs, the server's calls, the history tables and notifications.
 */
package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaro.twicall.db.HistoryDao;
import com.brilaro.twicall.db.PersonDao;
import com.brilaro.twicall.model.History;
import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.service.ReceveService;
import com.brilaro.twicall.service.TwicallReceveService;
import com.brilaro.twicall.service.TwilioController;
import com.brilaro.twicall.utils.FragmentEnum;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.client.Connection;
import com.twilio.client.Device;
import com.twilio.client.Twilio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private static final String OWN = "+14155550100";
    private StandInServer server;
    /**
     * The single shared controller; tests read its talking and conference state.
     */
    private final TwilioController controller = TwilioController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.addAccount("AC1", "secret");
        saveTwilioSettings("AC1", "secret", "AP1", OWN);
        saveCountry("US");
        // Started by MainActivity at every start of the app.
        Robolectric.buildService(TwicallReceveService.class).create();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean logged(String tag, String part) {
        // True if any message logged under the tag contains part.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(part));
    }

    private static String lastLogged(String tag, String start) {
        // The last message under the tag that starts with start; get throws if none does.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(start))
                .reduce((first, last) -> last).get().msg;
    }

    /** The confirmation screen's call button, then the in-call screen it opens once connected. */
    private ActivityController<TalkingActivity> call(ActivityController<IsCallActivity> isCall) {
        isCall.get().findViewById(R.id.isCallBtn).performClick();
        // nextScreen is read only after the controller reports talking, so the in-call intent has
        // been started by then.
        await(controller::isTalking);
        return start(TalkingActivity.class, nextScreen(isCall.get()));
    }

    private ActivityController<IsCallActivity> confirm(Person person) {
        return start(IsCallActivity.class, new Intent(app(), IsCallActivity.class).putExtra("personKey", person));
    }

    private static void close(ActivityController<?>... screens) {
        for (ActivityController<?> screen : screens) {
            // Takes each screen through pause, stop and destroy, in the order given.
            screen.pause().stop().destroy();
        }
    }

    private void push(String callSid) {
        // The data of a call push: type call, the call's sid, and the number the call was made to.
        Map<String, String> data = new HashMap<>();
        data.put("MessageType", "call");
        data.put("CallSid", callSid);
        data.put("TelNo", OWN);
        ReceveService service = Robolectric.buildService(ReceveService.class).create().get();
        // Firebase delivers pushes on a worker thread.
        new Thread(() -> service.onMessageReceived(new RemoteMessage("sender", data))).start();
    }

    private ActivityController<ReceiveActivity> ring(String from, String callSid) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("From", from);
        params.put("CallSid", callSid);
        // Twilio.ring gets the caller and call sid; the next activity it starts must be
        // ReceiveActivity, which is then built from that intent.
        Twilio.ring(params);
        Intent ringing = shadowOf(app()).getNextStartedActivity();
        assertEquals(ReceiveActivity.class.getName(), ringing.getComponent().getClassName());
        return start(ReceiveActivity.class, ringing);
    }

    @Test
    public void dialedNumberIsConfirmedCalledAndStoredOnHangUpInE164() {
        // Bob is stored under the E.164 form of the number typed below, so the history row can
        // show his name.
        new PersonDao(app()).insert(new Person("Bob", "+14155550199"));
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        ViewGroup dial = (ViewGroup) FragmentEnum.DIAL.getFragment().getView();
        ((TextView) dial.findViewById(R.id.dialNumberFld)).setText("415 555 0199");
        dial.findViewById(R.id.dialCallBtn).performClick();
        ActivityController<IsCallActivity> isCall = start(IsCallActivity.class, nextScreen(main.get()));
        // The confirmation screen shows the E.164 number back in US local form.
        assertEquals("(415) 555-0199", ((TextView) isCall.get().findViewById(R.id.numberView)).getText().toString());

        ActivityController<TalkingActivity> talking = call(isCall);
        // The capability token comes from the Device log; its second dot-separated part is a
        // base64url JWT payload, and it must name app sid AP1 and OWN as the client name.
        String token = lastLogged("Device", "created").replace("created with capability token ", "");
        String claims = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]));
        assertTrue(claims, claims.contains("appSid=AP1") && claims.contains("clientName=" + OWN));
        // The logged connect parameters: OWN as the caller, the dialed number as callee, and the
        // Twicall application.
        assertTrue(logged("Device", "CallFrom=" + OWN));
        assertTrue(logged("Device", "To=+14155550199"));
        assertTrue(logged("Device", "Application=Twicall"));
        assertEquals(Direction.Outbound, talking.get().getIntent().getSerializableExtra("direction"));

        // The user leaves the call screen and comes back to it before hanging up.
        talking.pause().stop().restart().resume();
        // Hanging up ends talking, finishes both the in-call and confirmation screens, and stores
        // exactly one outbound history row with the E.164 number.
        talking.get().findViewById(R.id.hungupBtn).performClick();
        assertFalse(controller.isTalking());
        assertTrue(isCall.get().isFinishing() && talking.get().isFinishing());
        close(talking, isCall);
        List<History> outbound = new HistoryDao(app()).getOutboundList();
        assertEquals(1, outbound.size());
        assertEquals("+14155550199", outbound.get(0).getPhone());
        // The history tab must resolve that number to Bob through the address book.
        main.get().findViewById(R.id.navigation_his_calls).performClick();
        await(() -> FragmentEnum.HIS_CALLS.getFragment().getView() != null);
        ListView calls = (ListView) FragmentEnum.HIS_CALLS.getFragment().getView();
        View row = calls.getAdapter().getView(0, null, calls);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.history_name_view)).getText().toString());
        close(main);
    }

    @Test
    public void emptyNumberMakesNoCall() {
        // An empty number must open no further screen and never reach Device connect.
        ActivityController<IsCallActivity> isCall = confirm(new Person(null, ""));
        isCall.get().findViewById(R.id.isCallBtn).performClick();
        await(() -> true);
        assertNull(nextScreen(isCall.get()));
        assertFalse(logged("Device", "connect"));
        close(isCall);
    }

    @Test
    public void pushedCallRingsWithCallersNameIsAcceptedAndASecondCallIsAnsweredBusy() throws Exception {
        // Both calls exist on the server: the first is pushed and answered, and the second arrives
        // during it.
        server.addCall("AC1", "CA100", null);
        server.addCall("AC1", "CA200", null);
        new PersonDao(app()).insert(new Person("Alice", "+14155550123"));
        push("CA100");
        // The pushed call is redirected to the incoming-call address before the device rings.
        await(() -> server.call("AC1", "CA100").optString("url").equals("https://voice-server.example/callIncoming"));

        ActivityController<ReceiveActivity> receive = ring("+14155550123", "CA100");
        Device first = receive.get().getIntent().getParcelableExtra(Device.EXTRA_DEVICE);
        // The caller's number is in the address book, so the receive screen shows Alice.
        assertEquals("Alice", ((TextView) receive.get().findViewById(R.id.receveNameView)).getText().toString());
        receive.get().findViewById(R.id.acceptBtn).performClick();
        assertTrue(controller.isTalking());
        Intent accepted = nextScreen(receive.get());
        assertEquals(Direction.Inbound, accepted.getSerializableExtra("direction"));
        ActivityController<TalkingActivity> talking = start(TalkingActivity.class, accepted);

        push("CA200");
        // A push during a call must redirect that call to the busy address instead.
        await(() -> server.call("AC1", "CA200").optString("url").equals("https://voice-server.example/callBusy"));

        talking.get().findViewById(R.id.hungupBtn).performClick();
        close(talking, receive);
        List<History> inbound = new HistoryDao(app()).getInboundList();
        assertEquals(1, inbound.size());
        assertEquals("+14155550123", inbound.get(0).getPhone());
        // No notification is left once an answered call ends.
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // The next call gets a new device; the earlier one stops listening and is released.
        server.addCall("AC1", "CA300", null);
        push("CA300");
        await(() -> server.call("AC1", "CA300").optString("url").endsWith("/callIncoming"));
        // The first device object must now report OFFLINE.
        assertEquals(Device.State.OFFLINE, first.getState());
    }

    @Test
    public void unansweredCallLeavesMissedCallNoticeAndHistory() throws Exception {
        server.addCall("AC1", "CA300", null);
        push("CA300");
        await(() -> server.call("AC1", "CA300").optString("url").endsWith("/callIncoming"));
        ActivityController<ReceiveActivity> receive = ring("+14155550123", "CA300");
        Connection ringing = receive.get().getIntent().getParcelableExtra("com.twilio.client.Connection");

        // Disconnecting the ringing connection before it is accepted must finish the receive
        // screen, post the missed-call notice, and store an inbound row of 0 seconds.
        ringing.disconnect();
        assertTrue(receive.get().isFinishing());
        close(receive);
        Notification missed = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(text(R.string.notice_incoming_called), shadowOf(missed).getContentTitle().toString());
        History history = new HistoryDao(app()).getInboundList().get(0);
        assertEquals("+14155550123", history.getPhone());
        assertEquals(0, history.getSeconds());
    }

    @Test
    public void inCallScreenKeepsSoundSettingsSwitchesSpeakerSendsDigitsAndComesBackFromItsNotification() throws Exception {
        // Sound preferences of true, false and false; the Device log must show each value passed
        // on.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("incomingSoundKey", true)
                .putBoolean("outgoingSoundKey", false).putBoolean("disconnectSoundKey", false).commit();
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // A light sensor is added so the in-call screen has one to register for.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ActivityController<IsCallActivity> isCall = confirm(new Person("Bob", "+14155550111"));
        ActivityController<TalkingActivity> talking = call(isCall);
        assertEquals("incoming sound true", lastLogged("Device", "incoming sound"));
        assertEquals("outgoing sound false", lastLogged("Device", "outgoing sound"));
        assertEquals("disconnect sound false", lastLogged("Device", "disconnect sound"));
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        Button speaker = talking.get().findViewById(R.id.btn_speaker);
        // Each speaker tap toggles the speakerphone and swaps the button's top drawable between
        // volume-off and volume-up.
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_volume_off_black_24dp, shadowOf(speaker.getCompoundDrawables()[1]).getCreatedFromResId());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_volume_up_black_24dp, shadowOf(speaker.getCompoundDrawables()[1]).getCreatedFromResId());

        talking.get().findViewById(R.id.btn_keypad).performClick();
        await(() -> true);
        // The keypad is shown under the tag TalkingActivity; child 0 is key 1 and child 11 is '#',
        // per the order of KEYS.
        DialogFragment keypad = (DialogFragment) talking.get().getSupportFragmentManager().findFragmentByTag("TalkingActivity");
        ViewGroup keys = (ViewGroup) keypad.getView();
        keys.getChildAt(0).performClick();
        keys.getChildAt(11).performClick();
        assertTrue(logged("Connection", "sent digits 1"));
        assertTrue(logged("Connection", "sent digits #"));
        keypad.dismiss();

        // The light sensor drives the screen lock again once the screen is back.
        talking.pause().stop().restart().resume();
        // After restart and resume, the in-call activity must be a sensor listener again.
        assertTrue(shadowOf(sensors).hasListener(talking.get()));
        // Once stopped, the in-call screen leaves a talking notice whose intent brings
        // TalkingActivity back.
        talking.pause().stop();
        Notification notice = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(text(R.string.notice_talking), shadowOf(notice).getContentTitle().toString());
        notice.contentIntent.send();
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals(TalkingActivity.class.getName(), back.getComponent().getClassName());
        ActivityController<TalkingActivity> again = start(TalkingActivity.class, back);
        again.get().findViewById(R.id.hungupBtn).performClick();
        // The restored screen hangs up; the first in-call screen was already stopped, so it is
        // only destroyed.
        close(again, isCall);
        talking.destroy();
    }

    @Test
    public void conferenceMovesFirstListedCallAndRejoinConnectsToIt() throws Exception {
        server.addCall("AC1", "CA1", null);
        server.addCall("AC1", "CA2", "CA1");
        ActivityController<IsCallActivity> isCall = confirm(new Person("Bob", "+14155550111"));
        ActivityController<TalkingActivity> talking = call(isCall);

        // postConference moves the first call the server lists into a conference named by a TC-
        // uuid, and CA2 keeps an empty url.
        controller.postConference(Direction.Outbound);
        await(controller::isConferencing);
        String uuid = controller.getConferenceUUID();
        assertTrue(uuid.startsWith("TC-"));
        await(() -> server.call("AC1", "CA1").optString("url").equals("https://voice-server.example/conference?uuid=" + uuid));
        assertEquals("", server.call("AC1", "CA2").optString("url"));

        ActivityController<TalkingActivity> rejoin = start(TalkingActivity.class,
                new Intent(app(), TalkingActivity.class).putExtra("conferenceUUID", uuid));
        await(() -> logged("Device", "ConnectTo=Conference"));
        assertTrue(logged("Device", "To=" + uuid));
        rejoin.get().findViewById(R.id.hungupBtn).performClick();
        // The controller is shared, so its conference state is cleared before the screens close.
        controller.clearConference();
        close(rejoin, talking, isCall);
    }
}
