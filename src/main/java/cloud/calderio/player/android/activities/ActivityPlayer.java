package cloud.calderio.player.android.activities;

import screen.player.ScreenActivity;

/**
 * The launcher activity: the screen activity under the name the manifest and PlayerHelper use.
 */
public class ActivityPlayer extends ScreenActivity {
}
