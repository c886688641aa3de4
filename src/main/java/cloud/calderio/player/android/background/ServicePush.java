/*
 * Handles push messages from Firebase Cloud Messaging. A message whose data map holds a recognised
 * command with a stamp newer than the stored one is carried out, mostly by passing its data string
 * to PlayerHelper or by starting the main service with the update action. Any other message falls
 * through to showNotification, which does nothing. The stored command stamp is state shared across
 * messages, so each stamp runs at most once. Refreshed push tokens are passed on to App.
 */
package cloud.calderio.player.android.background;

import android.content.Context;
import android.text.TextUtils;

import cloud.calderio.player.android.App;
import cloud.calderio.player.android.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.AppUtils;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;

import java.util.Map;

/**
 * Receives push commands and push token refreshes.
 */
public class ServicePush extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = null;
        String message = null;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            title = notification.getTitle();
            message = notification.getBody();
        }
        // Data message.
        Map<String, String> dataMap = remoteMessage.getData();
        // An empty data map skips command handling, and a false result from handleDataMessage also
        // falls through to showNotification.
        if (dataMap != null && dataMap.size() > 0) {
            boolean handled = handleDataMessage(dataMap);
            if(handled){
                return;
            }
        }
        showNotification(this, title, message);
    }

    // Notifications are not shown.
    public static void showNotification(Context context, String title, String message) {
    }

    // Data message.
    public final boolean handleDataMessage(Map<String, String> remotePayload) {
        // The payload keys and command names come from string resources, so they must match what
        // the server sends.
        String command = remotePayload.get(getString(R.string.key_event));
        if (!TextUtils.isEmpty(command)) {
            // A missing or unparsable stamp becomes 0. With a stored stamp of 100, a stamp of 101
            // runs and is stored, and a repeat of 101 is then skipped.
            long stamp = AppUtils.parseLongOrDefault(remotePayload.get(getString(R.string.key_stamp)), 0L);
            long currentStamp = PreferenceStore.getScreenCommandStamp(this);
            if (stamp > currentStamp) {
                // The stamp is saved before dispatch, so an unrecognised command still advances it
                // even though the method returns false.
                PreferenceStore.setScreenCommandStamp(this, stamp);
                String data = remotePayload.get(getString(R.string.key_data));
                if (command.equals(getString(R.string.key_sync))) {
                    // Refresh.
                    App.startServiceWithAction(this, PlayerHelper.ACTION_UPDATE);
                } else if (command.equals(getString(R.string.key_state))) {
                    // Handle status.
                    PlayerHelper.handleKey(this, data);
                } else if(command.equals(getString(R.string.key_color))){
                    // If the color data cannot be parsed, the stored screen color is passed
                    // instead.
                    long color = AppUtils.parseLongOrDefault(data, PreferenceStore.getScreenColor(this));
                    PlayerHelper.setColor(this, color);
                } else if(command.equals(getString(R.string.key_orientation))){
                    // Unparsable data is passed on as -1, and the setter decides how to handle it.
                    int mode = AppUtils.parseIntOrDefault(data, -1);
                    PlayerHelper.setOrientation(this, mode);
                } else if(command.equals(getString(R.string.key_volume))){
                    int vol = AppUtils.parseIntOrDefault(data, -1);
                    PlayerHelper.setVolume(this, vol);
                } else if(command.equals(getString(R.string.key_interval))){
                    int interval = AppUtils.parseIntOrDefault(data, -1);
                    PlayerHelper.setInterval(this, interval);
                } else if(command.equals(getString(R.string.key_data))){
                    PlayerHelper.onSettingsChanged(this, data);
                } else if (command.equals(getString(R.string.key_screenshot))) {
                    PlayerHelper.requestScreenshot(this, data);
                } else if (command.equals(getString(R.string.key_settings))) {
                    PlayerHelper.requestSettings(this, data);
                } else {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    // Pass new push token to app.
    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        App.updateToken(this, refreshedToken);
    }
}
