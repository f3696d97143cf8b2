/*
 * Robolectric tests of work done without a screen: the receive service registering the device
 * token and setting an hourly alarm, the boot broadcast, the package-removal receiver and token
 * refresh. Each test starts a StandInServer and checks registrations through the requests it
 * records; deviceRegistrations counts the ones sent to /device. token is the current Firebase
 * instance id token, the value each registration is expected to send.
 */
package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brilaro.twicall.receiver.AlarmBroadcastReceiver;
import com.brilaro.twicall.receiver.AppModifyReceiver;
import com.brilaro.twicall.rest.TwiCallRestApi;
import com.brilaro.twicall.service.TwicallInstanceIdService;
import com.brilaro.twicall.service.TwicallReceveService;
import com.brilaro.twicall.utils.SharedPreferencesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private static final String TEL_NO = "+14155550100";
    private final String token = FirebaseInstanceId.getInstance().getToken();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private long deviceRegistrations() {
        return server.requests().stream().filter(r -> r.path.equals("/device")).count();
    }

    @Test
    public void serviceRegistersTokenAndArmsHourlyAlarmWhichRegistersOnlyWhileSetUp() throws Exception {
        saveTwilioSettings("AC1", "secret", "AP1", TEL_NO);
        // A stale stored token, which must end up replaced by the current one.
        SharedPreferencesUtil.putData(app(), "DeviceToken", "old-token");
        // Delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(TwicallReceveService.class).create().startCommand(0, 1);
        await(() -> token.equals(server.deviceToken(TEL_NO)));
        assertEquals(token, setting("DeviceToken"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 3600000 ms is one hour, and the alarm's pending intent targets AlarmBroadcastReceiver.
        assertEquals(3600000L, alarm.interval);
        assertEquals(AlarmBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Without appSid the app counts as not set up, so this first firing of the alarm must
        // register nothing.
        app().getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE).edit().remove("appSid").commit();
        alarm.operation.send();
        await(() -> true);
        saveTwilioSettings("AC1", "secret", "AP1", TEL_NO);
        alarm.operation.send();
        // The second firing, after the settings are restored, registers again: two /device
        // requests in all, the service's and this one.
        await(() -> deviceRegistrations() == 2);
        // The pause gives any late registration from the first firing time to arrive before the
        // count is checked again.
        Thread.sleep(200);
        assertEquals(2, deviceRegistrations());
    }

    @Test
    public void bootStartsTheService() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> true);
        // A boot broadcast must start TwicallReceveService.
        assertEquals(TwicallReceveService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void fullRemovalOfThisAppClearsTheTwilioSettingsAndOfAnotherKeepsThem() {
        saveTwilioSettings("AC1", "secret", "AP1", TEL_NO);
        SharedPreferencesUtil.putData(app(), "DeviceToken", token);
        // Robolectric matches manifest receivers by their actions alone, so the package's broadcast is handed on here.
        new AppModifyReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.other")));
        // Removing another package leaves the settings as they were.
        assertEquals("AP1", setting("appSid"));
        new AppModifyReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:" + app().getPackageName())));
        // Only this app's own removal clears the account, token, app sid and number; DeviceToken
        // is kept.
        await(() -> setting("appSid") == null);
        assertNull(setting("accountSid"));
        assertNull(setting("authToken"));
        assertNull(setting("telNo"));
        assertEquals(token, setting("DeviceToken"));
    }

    @Test
    public void refreshedTokenIsStoredAndRegisteredForTheSavedNumber() {
        SharedPreferencesUtil.putData(app(), "telNo", TEL_NO);
        // onTokenRefresh is called directly; it must store the new token and register it for the
        // saved telNo.
        Robolectric.buildService(TwicallInstanceIdService.class).create().get().onTokenRefresh();
        assertEquals(token, setting("DeviceToken"));
        await(() -> token.equals(server.deviceToken(TEL_NO)));
    }

    @Test
    public void updateDevicePutsNewAndOldToken() throws Exception {
        new TwiCallRestApi().updateDevice(TEL_NO, "new-token", "old-token");
        await(() -> "new-token".equals(server.deviceToken(TEL_NO)));
        StandInServer.Request put = server.requests().get(0);
        // updateDevice sends one PUT whose JSON body carries the number and the old token, and
        // afterwards the server holds the new token for the number.
        assertEquals("PUT", put.method);
        JSONObject body = new JSONObject(put.body);
        assertEquals(TEL_NO, body.getString("telno"));
        assertEquals("old-token", body.getString("oldToken"));
    }
}
