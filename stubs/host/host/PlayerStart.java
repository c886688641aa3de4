package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import app.screen.dialog.ScreenFragment;
import cloud.calderio.player.android.R;
import cloud.calderio.player.android.activities.ActivityPlayer;
import cloud.calderio.player.android.background.ServiceMain;
import screen.player.ScreenActivity;
import standin.ManagementServer;

/**
 * The start command (host stand-in): runs the app as its host, Robolectric, runs it, with the
 * stand-in management server. It does the host's part and no more: starts the server over the data
 * directory given, launches the launcher activity and each activity the app starts, hands each
 * service intent the app starts to ServiceMain, fires alarms when due, and advances the main looper
 * for the given seconds of simulated time. It prints each screen shown and the status line, and
 * writes a PNG of the window at the end.
 *
 * mvn test -Dtest=PlayerStart -Dplayer.data=stubs/server-data -Dplayer.seconds=20
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class PlayerStart {

    @Test
    public void run() throws Exception {
        File data = new File(System.getProperty("player.data", "stubs/server-data"));
        long seconds = Long.parseLong(System.getProperty("player.seconds", "20"));
        File png = new File(System.getProperty("player.png", "target/player-start.png"));

        ManagementServer server = new ManagementServer(data);
        server.start(8443);
        ShadowAlarmManager.setAutoSchedule(true);
        Application app = RuntimeEnvironment.getApplication();
        ScreenActivity activity = Robolectric.buildActivity(ActivityPlayer.class).setup().get();
        ServiceController<ServiceMain> service = null;
        String shown = "";
        String status = "";
        int startId = 0;
        try {
            for (long step = 0; step < seconds * 10; step++) {
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    if (service == null) {
                        service = Robolectric.buildService(ServiceMain.class, intent).create();
                    }
                    service.withIntent(intent).startCommand(0, ++startId);
                }
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    if (ActivityPlayer.class.getName().equals(intent.getComponent().getClassName())
                            && !ScreenActivity.visible) {
                        activity = Robolectric.buildActivity(ActivityPlayer.class, intent).setup().get();
                    }
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Replies from the server arrive on OkHttp's threads in real time.
                Thread.sleep(30);

                Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.layoutContainer);
                if (current != null && current.getView() != null) {
                    String screen = ((ScreenFragment) current).presenter.getClass().getSimpleName()
                            + texts(current.getView());
                    if (!screen.equals(shown)) {
                        shown = screen;
                        System.out.println("[screen] " + screen);
                    }
                }
                String line = activity.tickerTape.getVisibility() == View.VISIBLE ? activity.tickerTape.text : "";
                if (!line.equals(status)) {
                    status = line;
                    System.out.println("[status] " + status);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(),
                    activity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
            activity.getWindow().getDecorView().draw(new android.graphics.Canvas(bitmap));
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[png] " + png.getAbsolutePath());
        } finally {
            if (service != null) {
                service.destroy();
            }
            server.shutdown();
        }
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
