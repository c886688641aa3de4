/*
 * Shows one of two full-screen text messages, chosen by the key_type argument: a fixed expiry
 * notice, or a title and description supplied by the caller. onCreate copies type, title and
 * description from the host fragment's arguments, falling back to the blank string resource.
 * onCreateView binds the views, hides the content and calls showByType, which fills and reveals
 * it. Any other type leaves the content hidden on a black frame. The delegate registers with the
 * event bus when it gets a context, keeps an empty handler, and unregisters on detach.
 */
package app.screen.message;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cloud.calderio.library.android.views.LogoView;
import cloud.calderio.player.android.R;

import app.core.AppConfig;
import app.core.EventMessage;
import app.ui.FragmentDelegate;
import app.ui.ManagedFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Display various messages in a single fragment
 */

public class MessageFragment extends FragmentDelegate {

    //
    // Variables
    //

    public LinearLayout layoutContent;

    /**
     * Set in onCreate; each stays null if the host fragment has no arguments.
     */
    public String messageType, title, description;

    public MessageFragment(ManagedFragment fragment) {
        super(fragment);
    }

    //
    // FragmentDelegate methods
    //

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        this.register();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments belong to the host fragment, such as those built by the ScreenFragment
        // factories.
        Bundle data = this.fragment.getArguments();
        if (data != null) {
            this.messageType = data.getString(this.getStringSafe(R.string.key_type), this.getStringSafe(R.string.blank));
            this.title = data.getString(this.getStringSafe(R.string.key_title), this.getStringSafe(R.string.blank));
            this.description = data.getString(this.getStringSafe(R.string.key_desc), this.getStringSafe(R.string.blank));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.unregister();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        FrameLayout layoutFrame = view.findViewById(R.id.layoutFrame);
        this.layoutContent = view.findViewById(R.id.layoutContent);

        this.textCode = view.findViewById(R.id.textCode);
        this.textCode.setTypeface(AppConfig.boldFont);

        this.textInfo = view.findViewById(R.id.textInfo);
        this.textInfo.setTypeface(AppConfig.semiboldFont);

        this.logoView = view.findViewById(R.id.logoView);

        TextView textSite = view.findViewById(R.id.textSite);
        textSite.setTypeface(AppConfig.boldFont);

        layoutFrame.setBackgroundColor(Color.BLACK);

        this.layoutContent.setVisibility(View.GONE);

        // Runs after the views are bound and after onCreate has read messageType.
        this.showByType();
        return view;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {
    }

    //
    // Event methods
    //

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMessage event) {
    }

    //
    // Private methods
    //

    public final void showByType() {
        // The type string is compared with resource strings, matching what the factories stored
        // under key_type; the code type, or any other value, falls through.
        if (this.messageType.equals(this.getStringSafe(R.string.key_expiry)))
            this.showExpired();
        else if (this.messageType.equals(this.getStringSafe(R.string.key_message)))
            this.showMessage();
        // else show blank screen
    }

    public final void showExpired() {
        this.layoutContent.setVisibility(View.VISIBLE);

        this.textCode.setText(R.string.screen_expired);

        String appName = this.getStringSafe(R.string.screentime_manager);
        String siteAddress = this.getStringSafe(R.string.screentime_manager_url);
        // The format arguments are the site address first and then the app name, so the pattern
        // decides where each one lands in the text.
        String message = String.format(this.getStringSafe(R.string.extend_msg) + this.getStringSafe(R.string.blank),
                siteAddress, appName);
        // indexOf finds the first occurrence of each value. For example, a 10-character app name
        // found at 30 gets a red span from 30 to 40, with the end index exclusive.
        int apos = message.indexOf(appName);
        int spos = message.indexOf(siteAddress);

        SpannableString span = new SpannableString(message);
        span.setSpan(new ForegroundColorSpan(Color.RED), apos, apos + appName.length(), 0);
        span.setSpan(new ForegroundColorSpan(Color.RED), spos, spos + siteAddress.length(), 0);
        this.textInfo.setText(span);

        // The logo is hidden only in the two handled cases.
        this.logoView.setVisibility(View.GONE);

    }

    public final void showMessage() {
        this.layoutContent.setVisibility(View.VISIBLE);

        // Title and description are shown as plain text, without the red spans used for the expiry
        // case.
        this.textCode.setText(this.title);
        this.textInfo.setText(this.description);

        this.logoView.setVisibility(View.GONE);
    }

    //
    // Variables
    //

    public TextView textInfo;
    public TextView textCode;
    public LogoView logoView;

}
