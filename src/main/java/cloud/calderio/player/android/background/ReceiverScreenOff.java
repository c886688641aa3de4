/*
 * Reacts only to ACTION_SCREEN_OFF and hands it to PlayerHelper.startPlayer. Any other action that
 * reaches this receiver is ignored, so registering it for more actions changes nothing.
 */
package cloud.calderio.player.android.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.screen.core.PlayerHelper;

/**
 * Listen for the screen turning off and bring the player back to the front, so it is what shows
 * when the screen turns on again. Registered at runtime by PlayerHelper, since ACTION_SCREEN_OFF
 * is not delivered to manifest receivers. startPlayer does nothing in screen app mode or while the
 * player is visible.
 */
public class ReceiverScreenOff extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            PlayerHelper.startPlayer(context);
        }
    }

}
