/*
 * Runs process-wide setup when the application starts and offers static helpers that drive
 * ServiceMain. startServiceWithAction delivers an action intent to the service. The service then
 * calls startForegroundNotification, which creates the low-importance channel on O and later and
 * posts an ongoing notification. updateToken stores a push token as unsent and then wakes the
 * service so that it sends the token.
 */
package cloud.calderio.player.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cloud.calderio.player.android.background.ServiceMain;

import app.core.AppConfig;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;
import app.util.DisplayUtils;

/**
 * The application: sets up the shared clients, database and folders once per process, and starts
 * the main service with an action.
 */
public class App extends Application {

    // Notification channel and id of the main service.
    public static final String CHANNEL_ID = "player";
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        PlayerHelper.applyStrictMode();
        PlayerHelper.initialize(this);
        // The screen size is read by images, the standby logo and the ticker labels.
        AppConfig.screenRect = DisplayUtils.getScreenSize(this);
        // Only the width is cached separately; code that needs the height reads screenRect.
        AppConfig.screenWidth = AppConfig.screenRect.width();
    }

    // Start the main service with the given action.
    public static void startServiceWithAction(Context context, String action) {
        Intent intent = new Intent(context, ServiceMain.class);
        intent.setAction(action);
        // The service puts itself in the foreground when created, so it may start from the
        // background on O and later.
        ContextCompat.startForegroundService(context, intent);
    }

    // Keep the service in the foreground with an ongoing notification.
    public static void startForegroundNotification(Service service) {
        // Notification channels exist only on O and later; on earlier versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every service start.
            service.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(service.getString(R.string.app_name))
                .setOngoing(true)
                .build();
        // This must follow a startForegroundService call within the system's time limit, or the
        // system stops the app.
        service.startForeground(NOTIFICATION_ID, notification);
    }

    // Store a new push token; the service sends it to the server.
    public static void updateToken(Context context, String token) {
        PreferenceStore.setPushToken(context, token);
        // The flag is cleared after the token is stored, so the service sees the new token as
        // unsent even when the same value was sent before.
        PreferenceStore.setPushTokenSent(context, false);
        startServiceWithAction(context, PlayerHelper.ACTION_TOKEN);
    }
}
