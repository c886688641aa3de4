/*
 * Drives ServiceMain through Robolectric by sending it start intents, one for each PlayerHelper
 * action, and checking what follows. The checks cover EventMessages caught on the default
 * EventBus, rows in the events table, saved preferences, started activities and services, and
 * scheduled alarms. Each test begins from TestSupport.reset() and a freshly registered collector.
 * Tests that need the management server start a ManagementServer and pump the main looper with
 * idleUntil until the expected message codes arrive. One ServiceController is shared by every
 * start() call in a test, so the service is created once and then receives successive commands;
 * tearDown destroys it and stops any server.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import retrofit2.Call;

import app.core.AppConfig;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;
import cloud.calderio.player.android.R;
import cloud.calderio.player.android.activities.ActivityPlayer;
import cloud.calderio.player.android.background.ReceiverBoot;
import cloud.calderio.player.android.background.ServiceMain;
import host.HostApp;
import screen.player.ScreenActivity;
import standin.ManagementServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ServiceMainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp registers this collector only after reset(), because reset discards the old default
     * bus and a subscriber registered before it would sit on the discarded bus.
     */
    private final TestSupport.Posted posted = new TestSupport.Posted();
    /**
     * Built on the first start() and reused, so later starts reach the same ServiceMain instance;
     * a test that destroys the service itself sets this to null so tearDown does not destroy it
     * twice.
     */
    private ServiceController<ServiceMain> controller;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        EventBus.getDefault().register(posted);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * The intent given to buildService only seeds creation; withIntent replaces it on each
     * command, and the live service is returned after it has handled that command.
     */
    private ServiceMain start(String action) {
        Intent intent = new Intent(app, ServiceMain.class).setAction(action);
        if (controller == null) {
            controller = Robolectric.buildService(ServiceMain.class, intent).create();
        }
        // Flags 0 and start id 1 on every call; effects that need no network are already visible
        // when this returns, so tests assert on them directly.
        controller.withIntent(intent).startCommand(0, 1);
        return controller.get();
    }

    /**
     * Pops the oldest activity start the shadow recorded, or gives null when none is left, so each
     * call consumes one entry.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Event names in _id order, read from the events table of AppConfig.database;
     * try-with-resources closes the cursor.
     */
    private static List<String> eventNames() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = AppConfig.database.query("events", new String[] {"name"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void bootCountsLogsStartsServiceAndOpensPlayer() {
        // Calls the receiver directly with a boot broadcast, and checks its three effects below:
        // the boot counter, a SCREEN_BOOT event and a service start.
        new ReceiverBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1L, PreferenceStore.getBootCount(app));
        assertEquals(List.of("SCREEN_BOOT"), eventNames());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceMain.class.getName(), service.getComponent().getClassName());
        assertEquals(PlayerHelper.ACTION_BOOT, service.getAction());

        // A second controller built from the exact intent the receiver produced shows that the
        // ACTION_BOOT command is what opens ActivityPlayer.
        controller = Robolectric.buildService(ServiceMain.class, service).create().startCommand(0, 1);
        assertEquals(ActivityPlayer.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void restartRegistersShowsCodeThenExpiredOncePaired() throws Exception {
        // The server must be up before the restart so registration gets an answer; the expected
        // activation code is the one the server derives from HostApp.DEVICE_ID.
        server = TestSupport.startServer();
        String code = ManagementServer.codeFor(HostApp.DEVICE_ID);

        start(PlayerHelper.ACTION_RESTART);
        // Registration answers on another thread, so the looper is pumped until one code-201
        // message arrives. The code is saved by then, but the token stays empty because the code
        // is not yet listed as paired.
        TestSupport.idleUntil(() -> posted.count(201) == 1, 10_000);
        assertEquals(code, PreferenceStore.getActivationCode(app));
        assertEquals("", PreferenceStore.getToken(app));

        // Listing the code in the pairing file makes the next restart receive tokenFor(code); the
        // screen then ends up marked expired, and no code-203 message is posted.
        TestSupport.writePairing();
        start(PlayerHelper.ACTION_RESTART);
        TestSupport.idleUntil(() -> posted.count(202) == 1, 10_000);
        assertEquals(ManagementServer.tokenFor(code), PreferenceStore.getToken(app));
        assertTrue(PreferenceStore.isScreenExpired(app));
        assertEquals(0, posted.count(203));
    }

    @Test
    public void failedRegistrationShowsErrorAndAlarmRetries() throws Exception {
        // No server is started here, so nothing answers on SERVER_PORT and registration fails:
        // err_register_failed arrives under code 203 and retryPending is set.
        ServiceMain service = start(PlayerHelper.ACTION_RESTART);
        TestSupport.idleUntil(() -> posted.count(203) == 1, 10_000);
        assertEquals(app.getString(R.string.err_register_failed), posted.last(203).message);
        assertTrue(service.retryPending);

        // ALARM retries the pending registration: a second code-203 message follows, code 204 has
        // by then been posted twice, and a SCREEN_ERROR event is logged.
        start(PlayerHelper.ACTION_ALARM);
        TestSupport.idleUntil(() -> posted.count(203) == 2, 10_000);
        assertEquals(2, posted.count(204));
        assertTrue(eventNames().contains("SCREEN_ERROR"));
    }

    @Test
    public void offlineRestartShowsStatusFromPreferences() {
        // With no active network the restart cannot reach the server. Each step below adds one
        // preference and checks which message code the restart derives from stored state alone; no
        // code-204 message appears at any step.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        start(PlayerHelper.ACTION_RESTART);
        assertEquals(app.getString(R.string.screen_not_registered), posted.last(203).message);

        // An activation code alone gives one code-201 message; adding an activation hash then
        // gives code 202.
        PreferenceStore.setActivationCode(app, "C0DE00");
        start(PlayerHelper.ACTION_RESTART);
        assertEquals(1, posted.count(201));

        PreferenceStore.setActivationHash(app, "hash");
        start(PlayerHelper.ACTION_RESTART);
        assertEquals(1, posted.count(202));

        // Once the screen is not expired, state 1 gives code 206; state 0 with an item and mode
        // content gives code 200.
        PreferenceStore.setScreenExpired(app, false);
        PreferenceStore.setScreenState(app, 1);
        start(PlayerHelper.ACTION_RESTART);
        assertEquals(1, posted.count(206));

        PreferenceStore.setScreenState(app, 0);
        PreferenceStore.setScreenItem(app, "item");
        PreferenceStore.setScreenMode(app, "content");
        start(PlayerHelper.ACTION_RESTART);
        assertEquals(1, posted.count(200));
        assertEquals(0, posted.count(204));
    }

    @Test
    public void actionsReachTheirEffects() throws Exception {
        // RELOAD posts code 200 and starts ActivityPlayer with no network involved.
        start(PlayerHelper.ACTION_RELOAD);
        assertEquals(1, posted.count(200));
        assertEquals(ActivityPlayer.class.getName(), nextActivity().getComponent().getClassName());

        start(PlayerHelper.ACTION_STANDBY);
        assertEquals(1, posted.count(206));

        start(PlayerHelper.ACTION_SETTINGS);
        assertEquals(Settings.ACTION_SETTINGS, nextActivity().getAction());

        // UPDATE starts a sync at once and logs SYNC_START. Waiting until the service clears
        // syncManager lets that sync end before ALARM starts a second one, which brings the
        // SYNC_START count to two.
        start(PlayerHelper.ACTION_UPDATE);
        assertTrue(eventNames().contains("SYNC_START"));
        TestSupport.idleUntil(() -> ServiceMain.syncManager == null, 10_000);

        start(PlayerHelper.ACTION_ALARM);
        assertEquals(2, eventNames().stream().filter("SYNC_START"::equals).count());
        TestSupport.idleUntil(() -> ServiceMain.syncManager == null, 10_000);
    }

    @Test
    public void timingSchedulesRepeatingAlarmWithMinuteFloor() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A ping time of 30 is raised to the floor: the repeating RTC_WAKEUP alarm fires every
        // 60_000 ms, not 30_000.
        PreferenceStore.setPingTime(app, 30);
        start(PlayerHelper.ACTION_TIMING);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(60_000L, alarm.getIntervalMs());

        // 300 maps to 300_000 ms, and still only one alarm is scheduled, so rescheduling replaces
        // the earlier alarm rather than adding to it.
        PreferenceStore.setPingTime(app, 300);
        start(PlayerHelper.ACTION_TIMING);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(300_000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void createGoesForegroundAndDestroyStopsHelpers() throws Exception {
        // Creating the service is enough for it to go foreground, start the file server and start
        // the periodic timer.
        ServiceMain service = start(PlayerHelper.ACTION_TIMING);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(ServiceMain.fileServer.isAlive());
        assertNotNull(ServiceMain.periodicTasks.timer);

        // This socket is bound but never accepted from, so the request that UPDATE sends gets no
        // answer and fetchCall is still in flight when the service is destroyed.
        try (ServerSocket silent = new ServerSocket(TestSupport.SERVER_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            start(PlayerHelper.ACTION_UPDATE);
            Call<?> fetch = ServiceMain.syncManager.fetchCall;
            // Destroy must cancel the pending fetch and drop syncManager; controller is cleared so
            // tearDown does not destroy the service again.
            controller.destroy();
            controller = null;
            assertTrue(fetch.isCanceled());
            assertNull(ServiceMain.syncManager);
        }
        // Destroy also stops the file server and clears the periodic timer.
        assertFalse(ServiceMain.fileServer.isAlive());
        assertNull(ServiceMain.periodicTasks.timer);
        // Binding throws if a socket still holds this port, so the test fails unless the port was
        // released by the time the service was destroyed.
        new ServerSocket(1560, 1, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void screenOffBringsPlayerToFrontUnlessVisibleOrAppMode() {
        // The receiver must already be registered for SCREEN_OFF, before any start() in this test.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF))
                .contains(PlayerHelper.screenOffReceiver));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast; with the player neither visible nor in
        // app mode, ActivityPlayer is started.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(ActivityPlayer.class.getName(), nextActivity().getComponent().getClassName());

        ScreenActivity.visible = true;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(app.getMainLooper()).idle();
        assertNull(nextActivity());

        // visible is cleared first, so app mode alone accounts for no activity starting.
        ScreenActivity.visible = false;
        PreferenceStore.setScreenAppMode(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(app.getMainLooper()).idle();
        assertNull(nextActivity());
    }
}
