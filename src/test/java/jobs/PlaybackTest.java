/*
 * Drives the player through ActivityPlayer under Robolectric. Each test writes content, playlist,
 * schedule, plugin and action rows, plus PNG files where images are needed, and sets the stored
 * screen mode and item. It then posts code 200 so the activity shows the root PlayerFragment. The
 * main looper is paused, so time only moves through idle, which advances virtual time, or
 * idleUntil, which also sleeps for real so background image decoding can finish. The assertions
 * read the player's fields (activeSlot, standbySlot, remainingMillis, paused) and the frames'
 * animations, web views and image views.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.AppConfig;
import app.core.EventMessage;
import app.db.model.ActionItem;
import app.db.model.ContentItem;
import app.db.model.PlaylistRecord;
import app.db.model.PluginRecord;
import app.db.model.ScheduleItem;
import app.player.ItemPlayer;
import app.player.PlaylistQueue;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;
import app.screen.dialog.ScreenFragment;
import app.screen.player.PlayerFragment;
import cloud.calderio.player.android.R;
import cloud.calderio.player.android.activities.ActivityPlayer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityPlayer> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the activity's teardown for tests that leave it open; a test that destroys the
            // activity itself sets controller to null first.
            controller.pause().stop().destroy();
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Steps virtual time by 100 ms and sleeps 20 ms of real time until the condition holds, and
     * fails once ten seconds of wall time have passed.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            idle(100);
            Thread.sleep(20);
        }
    }

    /**
     * An image counts as shown once the slot's ImageView holds a decoded bitmap; an empty or
     * placeholder drawable does not count.
     */
    private static boolean showsBitmap(ItemPlayer slot) {
        ImageView view = slot.getFrame().findViewById(R.id.imageView);
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private PlayerFragment showRoot(String mode, String item) {
        PreferenceStore.setScreenMode(app, mode);
        PreferenceStore.setScreenItem(app, item);
        // setup runs the activity through create, start and resume; onCreate shows the spinner and
        // subscribes to the event bus.
        controller = Robolectric.buildActivity(ActivityPlayer.class).setup();
        EventMessage.post(new EventMessage(200));
        // onEvent is MAIN_ORDERED, so code 200 is only handled when the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The presenter of the shown ScreenFragment is the root PlayerFragment.
        return (PlayerFragment) ((ScreenFragment) top()).presenter;
    }

    private ScreenFragment top() {
        return (ScreenFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.layoutContainer);
    }

    private static void image(String hash) throws Exception {
        ContentItem c = content(hash, hash + ".png", "image", "");
        // A 40 by 30 PNG is written under the name the content record gives, so the player finds
        // the file it expects.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(PlayerHelper.contentsDir, c.getFileName()));
    }

    private static ContentItem content(String hash, String name, String type, String url) {
        ContentItem c = new ContentItem();
        c.hash = hash;
        c.name = name;
        c.type = type;
        c.url = url;
        c.status = 1;
        c.insert();
        return c;
    }

    private static void playlist(String hash) {
        PlaylistRecord playlist = new PlaylistRecord();
        playlist.hash = hash;
        playlist.status = 1;
        playlist.insert();
    }

    private static void schedule(String hash) {
        ScheduleItem schedule = new ScheduleItem();
        schedule.hash = hash;
        schedule.status = 1;
        schedule.insert();
    }

    private static ActionItem action(String parent, String container, String hash, String type, String item, int duration) {
        ActionItem a = new ActionItem();
        a.parent = parent;
        a.container = container;
        a.hash = hash;
        a.type = type;
        a.item = item;
        a.duration = duration;
        a.status = 1;
        // The date and time bounds start at -1 and the other fields at their defaults; each test
        // sets what it needs before insert.
        a.dateStart = -1;
        a.dateStop = -1;
        a.timeStart = -1;
        a.timeStop = -1;
        return a;
    }

    private static int rows(String name) {
        try (Cursor cursor = AppConfig.database.query("events", null, "name=?", new String[] {name}, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Seconds since local midnight, for example 2:30:15 gives 9015, the same unit as timeStart.
     */
    private static int secondsOfDay() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    @Test
    public void rootPlaysImageThenWebPageWithFade() throws Exception {
        image("img1");
        content("web1", "page", "website", "https://localhost/page.html");
        playlist("pl1");
        // This action keeps position 0 and plays first.
        action("pl1", "playlist", "a1", "content", "img1", 2).insert();
        ActionItem web = action("pl1", "playlist", "a2", "content", "web1", 5);
        web.position = 1;
        web.transition = "fade";
        web.insert();

        PlayerFragment player = showRoot("playlist", "pl1");
        ItemPlayer first = player.activeSlot;
        // The 2000 ms countdown starts only once the bitmap is shown; until then remainingMillis
        // holds something else.
        idleUntil(() -> showsBitmap(first) && player.remainingMillis == 2000);
        // While the image shows, the next item is already loading in the standby slot.
        ItemPlayer second = player.standbySlot;
        WebView webView = second.getFrame().findViewById(R.id.webView);
        // The page load finishes by hand, because a Robolectric WebView loads nothing by itself.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();

        // When the image's two seconds run out the slots swap, and a fade gives both frames an
        // AlphaAnimation.
        idle(2000);
        assertEquals(second, player.activeSlot);
        assertEquals("https://localhost/page.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(second.getFrame()).getAnimations().get(0) instanceof AlphaAnimation);
        assertTrue(shadowOf(first.getFrame()).getAnimations().get(0) instanceof AlphaAnimation);
        // After the fade the old frame's alpha is 0, and the web page's countdown starts at its
        // full five seconds.
        idle(600);
        assertEquals(0f, first.getFrame().getAlpha(), 0f);
        assertEquals(5000, player.remainingMillis);

        controller.pause().stop().destroy();
        controller = null;
        // After destroy, five seconds, the web page's full length, pass with no swap, so the
        // player stops advancing once its activity is gone.
        idle(5000);
        assertEquals(second, player.activeSlot);
    }

    @Test
    public void pageErrorAfterThePageStartedIsReported() throws Exception {
        content("web1", "page", "website", "https://localhost/page.html");
        playlist("pl1");
        action("pl1", "playlist", "a1", "content", "web1", 5).insert();

        PlayerFragment player = showRoot("playlist", "pl1");
        WebView webView = player.activeSlot.getFrame().findViewById(R.id.webView);
        // The page's countdown starts at onPageStarted, before the page finishes loading.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://localhost/page.html", null);
        idle(0);
        assertEquals(5000, player.remainingMillis);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", "https://localhost/page.html");
        // An error after the page started is stored as one PLAY_ERROR event.
        assertEquals(1, rows("PLAY_ERROR"));
    }

    @Test
    public void pluginActionLoadsFromLocalServer() {
        PluginRecord plugin = new PluginRecord();
        plugin.hash = "plg1";
        plugin.packageName = "com.example.clock";
        plugin.status = 1;
        plugin.insert();
        // Only the folder is needed; the test checks the URL loaded, not the page content.
        new File(PlayerHelper.pluginsDir, plugin.packageName).mkdirs();
        action("", "", "act1", "plugin", "plg1", 30).insert();

        PlayerFragment player = showRoot("action", "act1");

        WebView webView = player.activeSlot.getFrame().findViewById(R.id.webView);
        // A plugin action loads from the local file server under the action's hash, not the
        // plugin's.
        assertEquals("http://127.0.0.1:1560/action/act1/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onceItemIsShownOverThePausedPlayer() throws Exception {
        image("img1");
        image("img2");
        schedule("sch1");
        // This once item was due ten minutes ago, so the 210 check skips it.
        ActionItem stale = action("sch1", "schedule", "late", "content", "img2", 2);
        stale.frequency = "once";
        stale.timeStart = secondsOfDay() - 600;
        stale.insert();
        ActionItem once = action("sch1", "schedule", "once1", "content", "img2", 2);
        once.frequency = "once";
        once.timeStart = secondsOfDay();
        once.position = 1;
        once.insert();
        action("sch1", "schedule", "plain", "content", "img1", 10).insert();

        PlayerFragment root = showRoot("schedule", "sch1");
        // Once items stay out of the root loop, so the root plays only the plain ten-second image.
        idleUntil(() -> showsBitmap(root.activeSlot) && root.remainingMillis == 10000);

        // Code 210 is the one PeriodicTasks posts every 30 ticks; it checks for due once items.
        EventMessage.post(new EventMessage(210));
        idle(0);
        assertTrue(root.paused);
        // The due item is marked played, and the one already past is left at 0.
        assertTrue(ActionItem.findByHash("once1").played > 0);
        assertEquals(0, ActionItem.findByHash("late").played);
        // The once item plays in a separate, non-root player shown on top of the paused root.
        PlayerFragment dialog = (PlayerFragment) top().presenter;
        assertFalse(dialog.isRoot);
        idleUntil(() -> dialog.activeSlot != null && showsBitmap(dialog.activeSlot) && dialog.remainingMillis == 2000);
        assertEquals("once1", dialog.activeSlot.item.hash);

        idle(2000);
        assertFalse(root.paused);
        assertEquals(root, ((ScreenFragment) top()).presenter);
        // After two seconds the dialog closes and the root runs again. The range shows its
        // countdown was not reset to the full ten seconds.
        assertTrue(root.remainingMillis >= 1000 && root.remainingMillis < 10000);
    }

    @Test
    public void weeklyItemPlaysOnlyOnItsWeekday() throws Exception {
        image("img1");
        image("img2");
        schedule("sch2");
        // One bit per weekday: Sunday, which is 1, gives bit 0. On a Tuesday DAY_OF_WEEK is 3, so
        // today is 4.
        int today = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        ActionItem off = action("sch2", "schedule", "off", "content", "img1", 2);
        off.frequency = "weekly";
        // Every weekday bit but today's: on a Tuesday 0x7f & ~4 gives 0x7b.
        off.interval = 0x7f & ~today;
        off.insert();
        ActionItem on = action("sch2", "schedule", "on", "content", "img2", 2);
        on.frequency = "weekly";
        on.interval = today;
        on.position = 1;
        on.insert();

        PlayerFragment player = showRoot("schedule", "sch2");
        assertFalse(player.isScheduledNow(off));
        assertTrue(player.isScheduledNow(on));
        // Nothing is shown yet right after showRoot; the only playable item appears within five
        // seconds.
        assertNull(player.activeSlot);
        idle(5000);
        assertEquals("on", player.activeSlot.item.hash);
    }

    @Test
    public void queueLoadsEachKindAndGroupsDeferredItems() {
        schedule("sch3");
        String[] frequencies = {"hourly", "", "once", "custom", "weekly"};
        for (int i = 0; i < frequencies.length; i++) {
            ActionItem a = action("sch3", "schedule", "r" + i, "content", "c", 5);
            a.frequency = frequencies[i];
            a.position = i;
            a.insert();
        }
        action("", "", "act", "plugin", "p", 5).insert();

        PlaylistQueue queue = new PlaylistQueue(app, "schedule", "sch3");
        queue.load();
        // Items with an empty frequency or a weekly one stay in the main queue, even with a
        // weekday mask of 0.
        assertEquals("[r1, r4]", hashes(queue.items));
        // The once, custom and hourly items are deferred. The order shows once and custom come
        // before hourly, whatever their positions.
        assertEquals("[r2, r3, r0]", hashes(queue.deferredItems));

        String[][] kinds = {{"content", "c", "c content"}, {"plugin", "p", "p plugin"}, {"action", "act", "p plugin"},
                {"action", "none", null}, {"playlist", "none", null}, {"other", "c", null}};
        for (String[] kind : kinds) {
            queue = new PlaylistQueue(app, kind[0], kind[1]);
            queue.load();
            // Each kind loads at most one item, and next reports false once the queue is used up.
            assertEquals(kind[2] != null, queue.next());
            assertEquals(kind[2], kind[2] == null ? null : queue.current().item + " " + queue.current().type);
            assertFalse(queue.next());
        }
    }

    /**
     * Turns a list of actions into their hashes, for example [r1, r4], so a whole order is
     * compared in one assertion.
     */
    private static String hashes(List<ActionItem> items) {
        List<String> list = new ArrayList<>();
        for (ActionItem a : items) {
            list.add(a.hash);
        }
        return list.toString();
    }
}
