/*
 * Hosts every screen of the player in one full-screen activity that keeps the display on, and
 * switches screens in response to EventMessage codes. onCreate adds a touch-blocking overlay,
 * builds the fragment navigator and the screenshot helper, subscribes to the event bus, shows a
 * spinner and sends ACTION_RESTART to ServiceMain. From then on the service and the fragments
 * drive the activity by posting codes. onEvent maps each code to a new ScreenFragment, a ticker
 * change, an orientation change, a screenshot, a service action or a follow-up code. visible
 * follows onResume and onPause, so other code can tell whether the player is in front.
 */
package screen.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import cloud.calderio.player.android.App;
import cloud.calderio.player.android.R;
import cloud.calderio.player.android.views.TickerTape;
import cloud.calderio.player.android.views.TouchInterceptView;

import app.core.EventMessage;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;
import app.screen.core.ScreenshotHelper;
import app.screen.dialog.ScreenFragment;
import app.ui.FragmentNavigator;
import app.ui.ManagedFragment;
import app.util.DisplayUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Full-screen activity that shows every screen: it turns the service's events into fragments, and
 * shows the sync status on a ticker tape. A touch overlay keeps touches from the content.
 */
public class ScreenActivity extends AppCompatActivity {

    // True while the activity is in the foreground.
    public static boolean visible = false;

    /**
     * Owns the fragment transactions in layoutContainer; showScreen goes through it for every
     * screen change.
     */
    public FragmentNavigator navigator;
    public ScreenshotHelper screenshotHelper;
    public TickerTape tickerTape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);

        FrameLayout layoutRoot = findViewById(R.id.layoutRoot);
        // Kiosk: the overlay takes every touch, so none reaches the content below it.
        TouchInterceptView touchView = new TouchInterceptView(this);
        // A clickable view consumes every touch it receives, and because it fills the root, no
        // touch reaches the views beneath it.
        touchView.setClickable(true);
        layoutRoot.addView(touchView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        DisplayUtils.setFullscreen(layoutRoot);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The stored orientation is applied at start; code 100 applies it again after the settings
        // change.
        DisplayUtils.setOrientation(this, PreferenceStore.getScreenOrientation(this));

        tickerTape = findViewById(R.id.tickerTape);
        View container = findViewById(R.id.layoutContainer);
        navigator = new FragmentNavigator(this, null, getSupportFragmentManager(), container, R.id.layoutContainer);
        // The helper gets the navigator, so a screenshot can work with whatever fragment is
        // currently shown.
        screenshotHelper = new ScreenshotHelper(this, navigator);

        // The subscription comes before the restart request, so codes the service posts while
        // registering already reach onEvent.
        EventMessage.register(this);
        showScreen(ScreenFragment.newSpin(this, false));
        // Register with the server and show the screen's status.
        App.startServiceWithAction(this, PlayerHelper.ACTION_RESTART);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing here keeps a destroyed activity from receiving codes and replacing
        // fragments.
        EventMessage.unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the screenshot helper can finish any request it started through
        // startActivityForResult.
        screenshotHelper.onActivityResult(requestCode, resultCode, data);
    }

    // Tell the leaving screen to stop its media and timers, then replace it.
    public final void showScreen(ManagedFragment fragment) {
        // Code 212 goes out before the replacement is requested, so the fragment that is leaving
        // can still act on it.
        EventMessage.post(new EventMessage(212));
        navigator.replaceFragment(fragment);
    }

    // Queued on the main thread, so a screen posted from inside a fragment callback is replaced
    // after that callback returns.
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(EventMessage message) {
        switch (message.code) {
            case 200:
                // Code 200 builds the root player from the mode and item stored at registration;
                // the true flag marks it as the root screen.
                showScreen(ScreenFragment.newRootItem(this, true,
                        PreferenceStore.getScreenMode(this), PreferenceStore.getScreenItem(this)));
                break;
            case 201:
                showScreen(ScreenFragment.newCode(this));
                break;
            case 202:
                showScreen(ScreenFragment.newExpiry(this));
                break;
            case 203:
                showScreen(ScreenFragment.newMessage(this, message.message, message.tag));
                break;
            case 204:
                // The splash spins while the screen registers.
                EventMessage.post(new EventMessage(213, "", "", true));
                break;
            case 206:
                showScreen(ScreenFragment.newStandby(this));
                break;
            case 10:
            case 11:
            case 12:
                // The status and its detail are joined with two spaces, for example "Syncing
                // 3/10". The labels have to be rebuilt after the text changes, or the tape keeps
                // scrolling the old text.
                tickerTape.text = message.message + "  " + message.tag;
                tickerTape.rebuildLabels();
                tickerTape.setVisibility(View.VISIBLE);
                break;
            case 14:
                tickerTape.setVisibility(View.GONE);
                break;
            case 100:
                // Code 100 applies the new orientation and then passes 214 on to the fragments.
                DisplayUtils.setOrientation(this, PreferenceStore.getScreenOrientation(this));
                EventMessage.post(new EventMessage(214));
                break;
            case 101:
                // Code 101 is relayed as 211 for the fragments.
                EventMessage.post(new EventMessage(211));
                break;
            case 215:
                screenshotHelper.takeScreenshot();
                break;
            case 216:
                // Code 216 hands the settings action to the service instead of handling it here.
                App.startServiceWithAction(this, PlayerHelper.ACTION_SETTINGS);
                break;
            // Codes not listed here are ignored.
            default:
        }
    }
}
