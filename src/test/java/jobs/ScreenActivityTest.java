/*
 * Runs a full ActivityPlayer, posts EventMessages to it and checks the result: which presenter
 * ScreenFragment hosts in layoutContainer, which codes get posted in reply, which ServiceMain
 * actions start, how the ticker tape looks and where touches land. The Posted collector is
 * registered only after setup, so codes posted while the activity is created are never recorded.
 * Every event goes through post(), which drains the main looper so that handlers and fragment
 * transactions finish before anything is inspected.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.EventMessage;
import app.screen.code.CodeFragment;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;
import app.screen.dialog.ScreenFragment;
import app.screen.message.MessageFragment;
import app.ui.FragmentDelegate;
import app.ui.splash.SplashFragment;
import app.ui.standby.StandbyFragment;
import cloud.calderio.player.android.R;
import cloud.calderio.player.android.activities.ActivityPlayer;
import cloud.calderio.player.android.background.ServiceMain;
import cloud.calderio.player.android.views.TouchInterceptView;
import screen.player.ScreenActivity;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest {

    private final TestSupport.Posted posted = new TestSupport.Posted();
    private ActivityController<ActivityPlayer> controller;
    private ActivityPlayer activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        controller = Robolectric.buildActivity(ActivityPlayer.class).setup();
        activity = controller.get();
        EventMessage.register(posted);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Clears the collected codes so that each check sees only the posted code and its follow-ups,
     * then idles the main looper so the fragment swap completes before the current presenter is
     * read.
     */
    private FragmentDelegate post(EventMessage message) {
        posted.list.clear();
        EventMessage.post(message);
        shadowOf(Looper.getMainLooper()).idle();
        ScreenFragment current = (ScreenFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.layoutContainer);
        return current.presenter;
    }

    private static String nextServiceAction() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Also fails if no start is queued, because intent would be null; each call consumes one
        // queued start.
        assertEquals(ServiceMain.class.getName(), intent.getComponent().getClassName());
        return intent.getAction();
    }

    @Test
    public void startShowsSplashAndRestartsServiceAndTracksVisibility() {
        SplashFragment splash = (SplashFragment) ((ScreenFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.layoutContainer)).presenter;
        assertFalse(splash.spinning);
        // The activity starts ServiceMain with ACTION_RESTART while it is being created, so this
        // start is first in the queue.
        assertEquals(PlayerHelper.ACTION_RESTART, nextServiceAction());
        assertTrue(ScreenActivity.visible);
        controller.pause();
        assertFalse(ScreenActivity.visible);
        // Resumes again so that the pause in tearDown runs from the resumed state.
        controller.resume();
    }

    @Test
    public void screenEventsReplaceTheScreen() {
        assertTrue(((SplashFragment) post(new EventMessage(204))).spinning);
        // The collector sees the posted code itself, then the code posted in reply.
        assertEquals(List.of(204, 213), posted.codes());

        assertTrue(post(new EventMessage(201)) instanceof CodeFragment);
        assertEquals(List.of(201, 212), posted.codes());

        MessageFragment expiry = (MessageFragment) post(new EventMessage(202));
        assertEquals(activity.getString(R.string.screen_expired), expiry.textCode.getText().toString());

        MessageFragment message = (MessageFragment) post(new EventMessage(203, "Title", "Desc"));
        assertEquals("Title", message.textCode.getText().toString());
        assertEquals("Desc", message.textInfo.getText().toString());

        assertTrue(post(new EventMessage(206)) instanceof StandbyFragment);

        MessageFragment empty = (MessageFragment) post(new EventMessage(200));
        assertEquals(activity.getString(R.string.media_not_available), empty.textCode.getText().toString());
        // Only codes posted since the last clear are listed: 200 brings a 212, and the 203 it
        // posts brings another 212.
        assertEquals(List.of(200, 212, 203, 212), posted.codes());
    }

    @Test
    public void tickerShowsStatusAndHides() {
        for (int code : new int[] {10, 11, 12}) {
            // For codes 10, 11 and 12 the tape becomes visible, and its first two labels both read
            // the title and description joined by two spaces, e.g. "Sync 10  3/5".
            post(new EventMessage(code, "Sync " + code, "3/5"));
            assertEquals(View.VISIBLE, activity.tickerTape.getVisibility());
            for (int i = 0; i < 2; i++) {
                TextView label = (TextView) activity.tickerTape.container.getChildAt(i);
                assertEquals("Sync " + code + "  3/5", label.getText().toString());
            }
        }
        // Code 14 hides the tape entirely (GONE, not INVISIBLE).
        post(new EventMessage(14));
        assertEquals(View.GONE, activity.tickerTape.getVisibility());
    }

    @Test
    public void relaysOrientationColourAndSettings() {
        // Discards the ACTION_RESTART start queued at creation so that the later read sees the
        // settings start.
        nextServiceAction();
        PreferenceStore.setScreenOrientation(activity, 1);
        // Orientation 1 is stored first because handling 100 reads it and requests sensor
        // portrait; 214 follows as the reply code.
        post(new EventMessage(100));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(List.of(100, 214), posted.codes());

        post(new EventMessage(101));
        assertEquals(List.of(101, 211), posted.codes());

        post(new EventMessage(216));
        assertEquals(PlayerHelper.ACTION_SETTINGS, nextServiceAction());
    }

    @Test
    public void touchNeverReachesTheContent() {
        ViewGroup root = activity.findViewById(R.id.layoutRoot);
        // The overlay is the last child of layoutRoot, so it is drawn on top and is offered
        // touches first.
        View overlay = root.getChildAt(root.getChildCount() - 1);
        assertTrue(overlay instanceof TouchInterceptView);
        View container = activity.findViewById(R.id.layoutContainer);
        View content = activity.getSupportFragmentManager().findFragmentById(R.id.layoutContainer).getView();
        // An array lets the listener lambdas write flags that the test reads afterwards.
        boolean[] clicked = new boolean[3];
        container.setOnClickListener(v -> clicked[0] = true);
        content.setOnClickListener(v -> clicked[1] = true);
        overlay.setOnClickListener(v -> clicked[2] = true);

        View decor = activity.getWindow().getDecorView();
        float x = decor.getWidth() / 2f;
        float y = decor.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the decor's centre make a full tap; both dispatches must report that
        // the event was consumed.
        assertTrue(decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)));
        assertTrue(decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0)));
        // Idling runs the click, which Android queues after ACTION_UP rather than running it
        // inline.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(overlay).getLastTouchEvent());
        assertNull(shadowOf(content).getLastTouchEvent());
        // Neither the container nor the fragment content saw the tap; only the overlay's listener
        // fired.
        assertFalse(clicked[0] || clicked[1]);
        assertTrue(clicked[2]);
    }
}
