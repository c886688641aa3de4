/*
 * Shows each kind of ScreenFragment directly through activity.navigator and checks the views and
 * state of its presenter, sometimes after posting an EventMessage with a payload. show() and
 * post() both drain the main looper, so fragment transactions, handler callbacks and event
 * delivery are finished before assertions run. The code test decodes the rendered QR image with
 * ZXing, the splash test also checks that an activity whose views are not bound yet ignores an
 * event without a subscriber throwing, and the standby test follows the delayed callback the
 * standby screen schedules on its handler.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.EventMessage;
import app.screen.code.CodeFragment;
import app.screen.core.PreferenceStore;
import app.screen.dialog.ScreenFragment;
import app.screen.message.MessageFragment;
import app.ui.FragmentDelegate;
import app.ui.splash.SplashFragment;
import app.ui.standby.StandbyFragment;
import app.ui.test.TestFragment;
import cloud.calderio.player.android.R;
import cloud.calderio.player.android.activities.ActivityPlayer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private ActivityController<ActivityPlayer> controller;
    private ActivityPlayer activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        controller = Robolectric.buildActivity(ActivityPlayer.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * The cast is unchecked, so a wrong expected type fails with a ClassCastException at the
     * assignment in the caller, not here.
     */
    @SuppressWarnings("unchecked")
    private <T extends FragmentDelegate> T show(ScreenFragment fragment) {
        activity.navigator.replaceFragment(fragment);
        shadowOf(Looper.getMainLooper()).idle();
        // A null view means the transaction did not run or the fragment built no view.
        assertNotNull(fragment.getView());
        return (T) fragment.presenter;
    }

    private static void post(int code, Object payload) {
        // Title and description are left empty; only the code and payload matter to the screens
        // tested.
        EventMessage.post(new EventMessage(code, "", "", payload));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codeScreenShowsCodeAndQr() throws Exception {
        // The code is stored before the fragment is built so the screen can read it when it shows.
        PreferenceStore.setActivationCode(activity, "AB12CD");
        CodeFragment code = show(ScreenFragment.newCode(activity));
        assertEquals("AB12CD", code.textCode.getText().toString());

        // The content becomes visible only once the screen is ready, so the test waits up to 10
        // seconds before reading the QR drawable.
        TestSupport.idleUntil(() -> code.layoutContent.getVisibility() == View.VISIBLE, 10000);
        Bitmap bitmap = ((BitmapDrawable) code.imageCode.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // TRY_HARDER and ALSO_INVERTED let ZXing decode the code whether it is drawn dark on light
        // or light on dark.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        String decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), hints).getText();
        // The decoded text must be the app_schema string and the code combined through format_ss.
        assertEquals(String.format(activity.getString(R.string.format_ss),
                activity.getString(R.string.app_schema), "AB12CD"), decoded);
    }

    @Test
    public void messageScreensShowExpiryAndMessage() {
        MessageFragment expiry = show(ScreenFragment.newExpiry(activity));
        assertEquals(activity.getString(R.string.screen_expired), expiry.textCode.getText().toString());
        // The info text must be a Spanned so that its coloured spans can be inspected.
        Spanned info = (Spanned) expiry.textInfo.getText();
        String text = info.toString();
        Set<String> red = new HashSet<>();
        for (ForegroundColorSpan span : info.getSpans(0, info.length(), ForegroundColorSpan.class)) {
            assertEquals(Color.RED, span.getForegroundColor());
            red.add(text.substring(info.getSpanStart(span), info.getSpanEnd(span)));
        }
        // A set is compared, so span order and repeated spans do not matter; the red text must be
        // exactly the manager URL and the manager name, nothing more and nothing less.
        assertEquals(Set.of(activity.getString(R.string.screentime_manager_url),
                activity.getString(R.string.screentime_manager)), red);

        MessageFragment message = show(ScreenFragment.newMessage(activity, "Offline", "Check the cable"));
        assertEquals("Offline", message.textCode.getText().toString());
        assertEquals("Check the cable", message.textInfo.getText().toString());
        assertEquals(View.VISIBLE, message.layoutContent.getVisibility());
    }

    @Test
    public void splashSpinsFromArgumentsAndEvent213() {
        // The spin flag comes from the fragment arguments: the logo animates while the frame has
        // no animation yet.
        SplashFragment splash = show(ScreenFragment.newSpin(activity, true));
        assertTrue(splash.spinning);
        assertEquals(View.VISIBLE, splash.logoView.getVisibility());
        assertNotNull(splash.logoView.getAnimation());
        assertTrue(shadowOf(splash.frameLayout).getAnimations().isEmpty());

        // Code 213 with payload false stops spinning, hides the logo and gives the frame a 1000 ms
        // animation.
        post(213, false);
        assertFalse(splash.spinning);
        assertEquals(View.INVISIBLE, splash.logoView.getVisibility());
        assertEquals(1000, shadowOf(splash.frameLayout).getAnimations().get(0).getDuration());
        assertEquals(View.VISIBLE, splash.frameLayout.getVisibility());

        // create() alone leaves this activity's splash without bound views, so logoView is null.
        ActivityController<ActivityPlayer> created = Robolectric.buildActivity(ActivityPlayer.class).create();
        SplashFragment unbound = (SplashFragment) ((ScreenFragment) created.get().getSupportFragmentManager()
                .findFragmentById(R.id.layoutContainer)).presenter;
        assertNull(unbound.logoView);
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);
        // EventBus reports an exception thrown in a subscriber by posting a
        // SubscriberExceptionEvent, so an empty list shows the unbound splash handled 213 without
        // throwing.
        post(213, false);
        assertEquals(List.of(), failures.list);
        created.destroy();
    }

    /**
     * The class and its method are public because EventBus requires public subscriber methods.
     */
    public static class Failures {
        public final List<SubscriberExceptionEvent> list = new ArrayList<>();

        @Subscribe
        public void on(SubscriberExceptionEvent failure) {
            list.add(failure);
        }
    }

    @Test
    public void standbyFadesMovesAndHandlesEvents() {
        StandbyFragment standby = show(ScreenFragment.newStandby(activity));
        assertTrue(shadowOf(standby.logoImage).getAnimations().isEmpty());
        // The fade does not start at once; after 500 ms a 5000 ms animation is running and standby
        // is posted on its own handler as a pending callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(5000, shadowOf(standby.logoImage).getAnimations().get(0).getDuration());
        assertTrue(standby.handler.hasCallbacks(standby));

        PreferenceStore.setScreenColor(activity, 0x123456);
        post(211, null);
        // 0x123456 is stored without alpha, and the background comes back fully opaque as
        // 0xFF123456.
        assertEquals(0xFF123456, ((ColorDrawable) standby.frameLayout.getBackground()).getColor());

        PreferenceStore.setScreenOrientation(activity, 1);
        post(212, null);
        // Code 212 removes the pending standby callback.
        assertFalse(standby.handler.hasCallbacks(standby));
        post(214, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // Code 214 applies the stored orientation 1 as sensor portrait and schedules the standby
        // callback again.
        assertTrue(standby.handler.hasCallbacks(standby));
    }

    @Test
    public void testScreenAnimatesLogo() {
        // Code 105 with no payload builds a TestFragment, whose logo animates and whose logo and
        // frame are both visible.
        TestFragment test = show(ScreenFragment.newInstance(105, null));
        assertNotNull(test.logoView.getAnimation());
        assertEquals(View.VISIBLE, test.logoView.getVisibility());
        assertEquals(View.VISIBLE, test.frameLayout.getVisibility());
    }
}
