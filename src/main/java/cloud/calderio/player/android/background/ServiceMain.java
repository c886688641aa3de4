package cloud.calderio.player.android.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import cloud.calderio.player.android.App;
import cloud.calderio.player.android.R;

import app.core.AppConfig;
import app.core.EventMessage;
import app.api.model.StatusResponse;
import app.db.model.ContentItem;
import app.screen.core.EventReporter;
import app.screen.core.LocalFileServer;
import app.screen.core.PeriodicTasks;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;
import app.screen.core.ScreenSocket;
import screen.api.ScreenApi;
import screen.api.ConfigResponse;
import screen.api.EventResponse;
import app.sync.DeviceRegistrar;
import app.sync.SyncManager;
import app.util.AppUtils;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Background service that keeps screen status, sync and the repeating alarm running.
 */
public class ServiceMain extends Service implements SyncManager.SyncListener {

    // File server.
    public static LocalFileServer fileServer = null;

    // Periodic tasks.
    public static PeriodicTasks periodicTasks = null;

    // Current sync manager.
    public static SyncManager syncManager = null;
    /**
     * Set by showErrorMessage and cleared at the start of startRegistration. While true, the next
     * alarm retries registration instead of only ensuring sync runs.
     */
    public boolean retryPending = false;
    /**
     * Created on the thread that builds the service, so delayed runnables posted here run on that
     * thread.
     */
    public Handler handler = new Handler();

    // Alarm manager.
    public static AlarmManager alarmManager;

    // Pending intent received when alarm fires.
    public static PendingIntent alarmIntent;

    // Push token call.
    public Call<EventResponse> tokenCall;

    // Device register call.
    public Call<ConfigResponse> registerCall;

    // Cancel calls, reschedule alarm and stop helpers on destroy.
    @Override
    public void onDestroy() {
        // Rescheduling the alarm here means the alarm intent, which targets this service, starts
        // it again after it is destroyed.
        super.onDestroy();
        cancelTokenCall();
        cancelRegistration();
        stopSyncManager();
        handler.removeCallbacksAndMessages(null);
        scheduleAlarm();
        PeriodicTasks.stop(periodicTasks);
        LocalFileServer.stopServer(fileServer);
        ScreenSocket.shutdown();
        EventReporter.clearInstanceUploading();
    }

    // Start sync manager if not running.
    public void ensureStarted() {
        // syncManager is static and set to null when sync ends or fails, so the next call builds a
        // fresh SyncManager.
        if (syncManager == null) {
            startSyncManager();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Handle boot.
    public void handleBoot() {
        // Start player unless in screen app mode.
        if (!PreferenceStore.isScreenAppMode(this)) {
            PlayerHelper.startPlayer(this);
        }
    }

    // Sync error.
    @Override
    public void onError(String message) {
        EventMessage.post(new EventMessage(12, getString(R.string.app_name), message));
        if (getString(R.string.licence_expired).equals(message)) {
            EventMessage.post(new EventMessage(202, getString(R.string.app_name), message));
        }
        // Clearing the manager lets the next alarm or ACTION_UPDATE start sync again.
        syncManager = null;
        scheduleClearMessage();
    }

    // Sync starting.
    @Override
    public void onReady() {
        EventMessage.post(new EventMessage(10, getString(R.string.app_name), getString(R.string.sync_starting)));
    }

    // Screen has an activation code but no token.
    public final void showConnectionIssue() {
        scheduleAlarm();
        EventMessage.post(new EventMessage(201));
    }

    // Send push token to server.
    public final void sendPushToken() {
        // Only one token call is kept, so an earlier one is cancelled first. Without an auth
        // header nothing is sent.
        cancelTokenCall();
        String auth = PlayerHelper.getAuthHeader(this);
        if (TextUtils.isEmpty(auth)) {
            return;
        }
        tokenCall = AppConfig.apiClient.create(ScreenApi.class).sendToken(auth, PreferenceStore.getPushToken(this));
        tokenCall.enqueue(new Callback<EventResponse>() {
            @Override
            public void onResponse(Call<EventResponse> call, Response<EventResponse> response) {
                // Only a successful reply marks the token as sent. A logged-out reply restarts
                // sync instead.
                if (response != null && response.isSuccessful()) {
                    StatusResponse resp = response.body();
                    if (resp != null) {
                        if (resp.success) {
                            // Token was sent to server.
                            PreferenceStore.setPushTokenSent(ServiceMain.this, true);
                        } else if (resp.loggedOut) {
                            // Start sync again.
                            ensureStarted();
                        }
                    }
                }
                // The field is cleared in both callbacks so cancelTokenCall does not act on a
                // finished call.
                tokenCall = null;
            }

            @Override
            public void onFailure(Call<EventResponse> call, Throwable t) {
                tokenCall = null;
            }
        });
    }

    // Set up alarm, helpers and foreground notification.
    @Override
    public void onCreate() {
        super.onCreate();
        // Static fields outlive a service instance within the process, so the manager is reset on
        // each create.
        syncManager = null;
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, ServiceMain.class);
        intent.setAction(PlayerHelper.ACTION_ALARM);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every create,
        // so the cancel in scheduleAlarm matches alarms set earlier.
        alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        periodicTasks = PeriodicTasks.create(this);
        fileServer = LocalFileServer.startServer(this);
        App.startForegroundNotification(this);
    }

    // Dispatch service actions.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates this sticky service. In that case only
        // the alarm is rescheduled.
        if (intent != null) {
            String action = intent.getAction();
            // Start player after boot.
            if (action.equals(PlayerHelper.ACTION_BOOT)) {
                handleBoot();
            }
            // Retry registration or ensure sync is running.
            else if (action.equals(PlayerHelper.ACTION_ALARM)) {
                onAlarm();
            }
            // Start sync.
            else if (action.equals(PlayerHelper.ACTION_UPDATE)) {
                ensureStarted();
            }
            // Restart screen.
            else if (action.equals(PlayerHelper.ACTION_RESTART)) {
                // The manager is stopped before the restart so a running sync does not overlap the
                // new registration.
                stopSyncManager();
                restartScreen();
            }
            // Reload player.
            else if (action.equals(PlayerHelper.ACTION_RELOAD)) {
                showIdle();
            }
            // Reschedule alarm.
            else if (action.equals(PlayerHelper.ACTION_TIMING)) {
                scheduleAlarm();
            }
            // Open settings.
            else if (action.equals(PlayerHelper.ACTION_SETTINGS)) {
                openSettings();
            }
            // Show standby.
            else if (action.equals(PlayerHelper.ACTION_STANDBY)) {
                showStandby();
            }
            // Send push token.
            else if (action.equals(PlayerHelper.ACTION_TOKEN)) {
                sendPushToken();
            }
        } else {
            // Schedule alarm.
            scheduleAlarm();
        }
        // Asks the system to recreate the service after it is killed, which leads to the
        // null-intent branch.
        return START_STICKY;
    }

    public final void cancelTokenCall() {
        if (tokenCall != null) {
            tokenCall.cancel();
            tokenCall = null;
        }
    }

    public final void cancelRegistration() {
        if (registerCall != null) {
            registerCall.cancel();
            registerCall = null;
        }
    }

    // Register device with server; on failure show error and retry on next alarm.
    public final void startRegistration(final boolean delayed) {
        // Cleared first so alarms that fire during registration only ensure sync rather than
        // registering again.
        retryPending = false;
        cancelRegistration();
        EventMessage.post(new EventMessage(204));
        DeviceRegistrar.RegisterCallback callback = new DeviceRegistrar.RegisterCallback() {
            @Override
            public void onSuccess() {
                checkScreenStatus();
                scheduleAlarm();
                // Alarm retries wait 15 seconds (15000 ms) before starting sync. A direct restart
                // reconnects the socket instead.
                if (delayed) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ensureStarted();
                        }
                    }, TimeUnit.SECONDS.toMillis(15));
                } else {
                    ScreenSocket.shutdown();
                    ScreenSocket.connect(ServiceMain.this);
                }
            }

            @Override
            public void onError(String title, String msg) {
                // With a token, activation and at least one stored content row the screen can keep
                // playing. The error then only refreshes status and does not set retryPending.
                if (PlayerHelper.hasActivationHash(ServiceMain.this) && PlayerHelper.isActivated(ServiceMain.this) && ContentItem.countRows() > 0) {
                    checkScreenStatus();
                } else {
                    showErrorMessage(title, msg);
                }
            }
        };
        registerCall = DeviceRegistrar.registerDevice(this, callback);
    }

    // Restart screen: register when online, else show current status.
    public final void restartScreen() {
        // Stop web socket.
        ScreenSocket.shutdown();
        EventReporter.logEvent(this, EventReporter.EventType.ScreenRestart, null, null);
        scheduleAlarm();
        // When offline, registration is skipped and the status is worked out from stored
        // preferences.
        boolean online = AppUtils.isNetworkConnected(this);
        if (online) {
            startRegistration(false);
        } else {
            checkScreenStatus();
        }
    }

    // Sync progress.
    @Override
    public void onProgress(String message) {
        EventMessage.post(new EventMessage(11, getString(R.string.app_name), message));
    }

    // Sync completed.
    @Override
    public void onDone(boolean success) {
        EventMessage.post(new EventMessage(12, getString(R.string.app_name), getString(R.string.sync_completed)));
        scheduleAlarm();
        if (success) {
            showIdle();
        } else {
            // The player is started whether or not sync succeeded. Success also posts the idle
            // message first.
            PlayerHelper.startPlayer(this);
        }
        syncManager = null;
        scheduleClearMessage();
    }

    // Run commands on alarm.
    public void onAlarm() {
        if (retryPending) {
            startRegistration(true);
        } else {
            ensureStarted();
        }
    }

    // Start player.
    public final void showIdle() {
        EventMessage.post(new EventMessage(200, getString(R.string.blank), getString(R.string.blank)));
        PlayerHelper.startPlayer(this);
    }

    // Show error message and retry registration on next alarm.
    public final void showErrorMessage(String title, String msg) {
        scheduleAlarm();
        EventReporter.logEvent(this, EventReporter.EventType.ScreenError, null, title);
        EventMessage.post(new EventMessage(203, title, msg));
        retryPending = true;
    }

    /**
     * Schedule repeating alarm at the ping interval, at least every 60 seconds.
     */
    public void scheduleAlarm() {
        // Ping time is in seconds with a floor of 60. A stored 30 gives a 60000 ms interval and
        // 300 gives 300000 ms. The first alarm fires one interval from now.
        long pingInterval = PreferenceStore.getPingTime(this);
        if (pingInterval < 60) {
            pingInterval = 60;
        }
        long reloadInterval = pingInterval * 1000;
        long startTime = System.currentTimeMillis() + reloadInterval;
        // Cancelling first keeps a single repeating alarm series.
        alarmManager.cancel(alarmIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, reloadInterval, alarmIntent);
    }

    // License expired.
    public final void showExpired() {
        scheduleAlarm();
        EventReporter.logEvent(this, EventReporter.EventType.ScreenExpiry, null, null);
        EventMessage.post(new EventMessage(202));
    }

    // Show status message.
    public final void showMessage(String title, String msg) {
        scheduleAlarm();
        EventReporter.logEvent(this, EventReporter.EventType.ScreenMessage, null, msg);
        EventMessage.post(new EventMessage(203, title, msg));
    }

    public final void showStandby() {
        scheduleAlarm();
        EventReporter.logEvent(this, EventReporter.EventType.ScreenStandby, null, null);
        EventMessage.post(new EventMessage(206));
    }

    // Post follow-up message after delay.
    public final void scheduleClearMessage() {
        // Runs 3000 ms after sync ends or fails.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventMessage.post(new EventMessage(14));
            }
        }, 3000);
    }

	/*
    Sync manager.
	 */

    // Start manager.
    public final void startSyncManager() {
        // Any running manager is stopped first so only one exists. When offline, syncManager stays
        // null and a later alarm tries again.
        stopSyncManager();
        boolean online = AppUtils.isNetworkConnected(this);
        if (online) {
            syncManager = new SyncManager(this, this);
            syncManager.start();
        }
    }

    // Stop manager.
    public final void stopSyncManager() {
        if (syncManager != null) {
            syncManager.stop(true);
            syncManager = null;
        }
    }

    // Open device settings.
    public void openSettings() {
        Intent settings = new Intent(Settings.ACTION_SETTINGS);
        // Needed to start an activity from a service context.
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(settings);
    }

    /**
     * Checks run in order: token, expiry, screen state, activation. The first match decides what
     * is shown.
     */
    public final void checkScreenStatus() {
        if (!PlayerHelper.hasActivationHash(this)) {
            String code = PreferenceStore.getActivationCode(this);
            if (TextUtils.isEmpty(code)) {
                showMessage(getString(R.string.screen_not_registered), getString(R.string.connect_internet));
            } else {
                showConnectionIssue();
            }
        } else if (PreferenceStore.isScreenExpired(this)) {
            showExpired();
        } else if (PreferenceStore.getScreenState(this) == 1) {
            showStandby();
        } else if (PlayerHelper.isActivated(this)) {
            showIdle();
        } else {
            showMessage(getString(R.string.media_not_available), getString(R.string.blank));
            scheduleAlarm();
        }
    }

}
