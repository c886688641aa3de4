/*
 * Shows a test screen whose logo animation starts as soon as the view is created; unlike the
 * splash and standby screens, it keeps no flags and does not register for events.
 */
package app.ui.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cloud.calderio.library.android.views.LogoView;
import cloud.calderio.player.android.R;

import app.core.AppConfig;

import app.ui.FragmentDelegate;
import app.ui.ManagedFragment;

public class TestFragment extends FragmentDelegate {

    public FrameLayout frameLayout;
    public LogoView logoView;
    public TextView siteText;

    public TestFragment(ManagedFragment fragment) {
        super(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_test, container, false);

        frameLayout = view.findViewById(R.id.layoutFrame);
        logoView = view.findViewById(R.id.logoSplash);
        siteText = view.findViewById(R.id.textSite);

        siteText.setTypeface(AppConfig.boldFont);

        // The animation starts here each time the view is created, and nothing else in this class
        // restarts or stops it.
        logoView.startAnimations();

        frameLayout.setVisibility(View.VISIBLE);

        return view;
    }
}
