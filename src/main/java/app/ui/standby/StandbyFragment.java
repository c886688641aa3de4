/*
 * Runs a standby screen that moves a logo to a random spot at intervals. onCreateView binds the
 * views, measures the logo after a short delay and fades it in, while reset applies the stored
 * orientation and background and queues the first move on the handler. Each move fades the logo
 * out, sets the new position and fades it back in, and the end of that fade queues the next move,
 * so the cycle continues until the queued callback is removed. Event bus messages refresh the
 * background, restart the cycle or stop it.
 */
package app.ui.standby;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cloud.calderio.player.android.R;

import app.core.AppConfig;
import app.core.EventMessage;

import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;

import app.ui.FragmentDelegate;
import app.ui.ManagedFragment;

import app.util.DisplayUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StandbyFragment extends FragmentDelegate implements Runnable {

    public FrameLayout frameLayout;
    public LinearLayout logoLayout;
    public LinearLayout siteLayout;

    public ImageView logoImage;

    /**
     * Measured logo size, used to keep the logo inside the screen; zero until it has been
     * measured.
     */
    public int imageWidth, imageHeight;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * creates this object.
     */
    public Handler handler = new Handler(); 

    /**
     * Milliseconds between scheduling and the next move.
     */
    public long moveDelay = 5000;

    public StandbyFragment(ManagedFragment fragment) {
        super(fragment);
    }

    public void setupBackground() {
        PlayerHelper.applyBackground(resolveContext(), frameLayout);
    }

    public final void fadeInLogo(int duration) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scheduleMove();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        logoImage.startAnimation(animation);
        logoImage.setVisibility(View.VISIBLE);
    }

    /**
     * The position changes only after the 500 ms fade-out ends, and the logo then fades back in at
     * its new place.
     */
    public final void moveLogo(final int x, final int y) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logoLayout.setX(x);
                logoLayout.setY(y);

                fadeInLogo(1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        logoImage.startAnimation(animation);
        logoImage.setVisibility(View.VISIBLE);
    }

    public final void reset() {
        DisplayUtils.setOrientation(this.getHostActivity(), 
                PreferenceStore.getScreenOrientation(resolveContext()));
        setupBackground();
        // Removing pending callbacks first means a restart does not add a second queued move.
        handler.removeCallbacks(this);
        scheduleMove();
    }

    public final void scheduleMove() {
        // Before layout the measured size is zero, so each scheduling call tries again until a
        // real size is read.
        if (imageHeight == 0 || imageWidth == 0) {
            imageWidth = logoImage.getMeasuredWidth();
            imageHeight = logoImage.getMeasuredHeight();
        }

        handler.postDelayed(this, moveDelay);
    }

    public final void moveToRandomPosition() {
        int containerWidth, containerHeight;

        if (PreferenceStore.getScreenOrientation(resolveContext()) == 0) {
            containerWidth = Math.max(AppConfig.screenRect.width(), AppConfig.screenRect.height());
            containerHeight = Math.min(AppConfig.screenRect.width(), AppConfig.screenRect.height());
        } else {
            containerWidth = Math.min(AppConfig.screenRect.width(), AppConfig.screenRect.height());
            containerHeight = Math.max(AppConfig.screenRect.width(), AppConfig.screenRect.height());
        }

        // Picks x in 1..containerWidth and y in 1..containerHeight, then pulls the logo back
        // inside. Example: width 1920 and a 400-wide logo at x 1700 give 1700 + 400 > 1920, so x
        // becomes 1520.
        int x = (int)(Math.random()*(containerWidth)+1);
        int y = (int)(Math.random()*(containerHeight)+1);

        if (x < 0) {
            x = 0;
        } else if (x + imageWidth > containerWidth) {
            x = containerWidth - imageWidth;
        }

        if (y < 0) {
            y = 0;
        } else if (y + imageHeight > containerHeight) {
            y = containerHeight - imageHeight;
        }

        moveLogo(x, y);
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        register();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregister();
    }

    @Override
    public void run() {
        moveToRandomPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A move still queued when the screen goes away is dropped.
        handler.removeCallbacks(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage message) {
        // 211 reapplies the background, 214 restarts the move cycle, and 212 cancels a queued
        // move.
        if (message.code == 211) {
            setupBackground();
        } else if (message.code == 214) {
            reset();
        } else if (message.code == 212) {
            handler.removeCallbacks(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_standby, container, false);

        frameLayout = view.findViewById(R.id.layoutFrame);
        logoLayout = view.findViewById(R.id.layoutLogo);
        siteLayout = view.findViewById(R.id.layoutSite);
        logoImage = view.findViewById(R.id.imageLogo);
        TextView siteText = view.findViewById(R.id.textSite);

        siteLayout.setVisibility(View.GONE);
        siteText.setTypeface(AppConfig.boldFont);

        // Waiting 500 ms gives layout time to measure the logo before the first five-second
        // fade-in.
        logoImage.postDelayed(new Runnable() { 
            public void run() { 
                imageWidth = logoImage.getMeasuredWidth();
                imageHeight = logoImage.getMeasuredHeight();

                fadeInLogo(5000);
            } 
        }, 500);

        reset();

        return view;
    }
}
