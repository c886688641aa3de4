/*
 * Drives a splash screen that either restarts a logo animation or fades its frame in, depending on
 * a spinning flag. The flag is read from the fragment arguments at creation and can be changed
 * later by an event bus message, which also runs refresh again. The fragment registers for events
 * when it receives a context and unregisters on detach. onCreateView binds the views before
 * calling refresh, so the chosen effect runs once the layout exists.
 */
package app.ui.splash;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import cloud.calderio.library.android.views.LogoView;
import cloud.calderio.player.android.R;

import app.core.AppConfig;
import app.core.EventMessage;

import app.ui.FragmentDelegate;
import app.ui.ManagedFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashFragment extends FragmentDelegate {

    public FrameLayout frameLayout;
    public LogoView logoView;
    public TextView siteText;

    /**
     * Chooses between restarting the logo animation and fading in the frame; it stays false unless
     * the arguments or an event set it.
     */
    public boolean spinning;

    public SplashFragment(ManagedFragment fragment) {
        super(fragment);
        spinning = false;
    }

    /**
     * When spinning, the logo animation restarts. Otherwise the frame fades in over one second.
     * Both paths do nothing before onCreateView binds the views.
     */
    public void refresh() {
        if (spinning) {
            restartLogo();
        } else {
            fadeInFrame();
        }
    }

    /**
     * A null logoView means onCreateView has not run yet.
     */
    public void restartLogo() {
        if (logoView == null) {
            return;
        }

        logoView.hideLogo();
        logoView.startAnimations();
    }

    /**
     * The same check covers frameLayout, because both views are bound together in onCreateView.
     */
    public final void fadeInFrame() {
        if (logoView == null) {
            return;
        }

        logoView.hideLogo();

        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        frameLayout.startAnimation(animation);
        frameLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        // Registration here is paired with unregister in onDetach.
        register();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = fragment.getArguments();
        if (bundle != null) {
            // A missing key keeps the default false.
            spinning = bundle.getBoolean(getStringSafe(R.string.key_spin), false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregister();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // Becoming visible hides the logo without starting either effect; refresh runs only
            // from onCreateView or a code 213 event.
            logoView.hideLogo();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage message) {
        // A code 213 message without a Boolean payload leaves the flag as it was but still runs
        // refresh again.
        if (message.code == 213) {
            if (message.payload != null && message.payload instanceof Boolean) {
                spinning = (boolean)message.payload;
            }

            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_splash, container, false);

        frameLayout = view.findViewById(R.id.layoutFrame);
        logoView = view.findViewById(R.id.logoSplash);
        siteText = view.findViewById(R.id.textSite);

        siteText.setTypeface(AppConfig.boldFont);
        // The logo starts hidden; refresh then either restarts its animation or leaves it hidden
        // while the frame fades in.
        logoView.hideLogo();

        refresh();

        return view;
    }
}
