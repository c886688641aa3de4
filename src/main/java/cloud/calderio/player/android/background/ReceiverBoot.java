package cloud.calderio.player.android.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cloud.calderio.player.android.App;

import app.screen.core.EventReporter;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;

/**
 * Listen for boot and start service that checks if it should start player.
 */
public class ReceiverBoot extends BroadcastReceiver {

    /**
     * Each boot increments the stored boot count and is logged before the main service gets
     * ACTION_BOOT, where it decides whether to start the player.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Track boot events.
        PreferenceStore.setBootCount(context, PreferenceStore.getBootCount(context) + 1L);
        EventReporter.logEvent(context, EventReporter.EventType.ScreenBoot, null, null);
        // Start background service.
        App.startServiceWithAction(context, PlayerHelper.ACTION_BOOT);
    }

}
