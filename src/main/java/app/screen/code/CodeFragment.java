/*
 * Shows an activation code from PreferenceStore as text and an image built from that code by a
 * background task, keeping the content area hidden while the logo animates. onCreateView binds the
 * views and starts a CodeLoadTask. Its onPreExecute fills the text on the calling thread,
 * doInBackground makes the bitmap, and onPostExecute swaps the logo for the content. The task is
 * kept in loadTask so that onDestroy can cancel it. The delegate registers with the event bus when
 * it gets a context and unregisters on detach.
 */
package app.screen.code;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cloud.calderio.library.android.views.LogoView;
import cloud.calderio.player.android.R;

import app.core.AppConfig;
import app.core.EventMessage;
import app.ui.FragmentDelegate;
import app.ui.ManagedFragment;
import app.screen.core.PreferenceStore;
import app.util.DisplayUtils;

import k.a.a.a.c;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Code fragment displays the activation code
 */

public class CodeFragment extends FragmentDelegate {

    //
    // Variables
    //

    public LinearLayout layoutContent;
    public FrameLayout layoutFrame;

    /**
     * Holds the running task so cancelLoad can stop it; null before the first load and after a
     * cancel.
     */
    public CodeLoadTask loadTask;

    public CodeFragment(ManagedFragment fragment) {
        super(fragment);
    }

    //
    // FragmentDelegate methods
    //

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        // EventBus register fails for a class with no @Subscribe method, so onMessageEvent must
        // stay even though it is empty. It is unregistered in onDetach.
        this.register();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.unregister();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_code, container, false);
        this.layoutFrame = view.findViewById(R.id.layoutFrame);
        this.layoutContent = view.findViewById(R.id.layoutContent);

        this.imageCode = view.findViewById(R.id.imageCode);

        this.textCode = view.findViewById(R.id.textCode);
        this.textCode.setTypeface(AppConfig.boldFont);

        this.logoView = view.findViewById(R.id.logoView);

        TextView textMore = view.findViewById(R.id.textMore);
        textMore.setTypeface(AppConfig.boldFont);

        TextView textSite = view.findViewById(R.id.textSite);
        textSite.setTypeface(AppConfig.boldFont);

        this.layoutFrame.setBackgroundColor(Color.BLACK);

        // Content stays hidden until onPostExecute reveals it, so the text and image appear
        // together once the logo is hidden.
        this.layoutContent.setVisibility(View.GONE);

        // Must come after the view fields are assigned, because onPreExecute runs synchronously
        // inside the execute call and writes to layoutContent, textCode and logoView.
        this.startLoad();
        return view;
    }

    @Override
    public void onDestroy() {
        // cancel(true) keeps onPostExecute from running, so a task that finishes after destroy
        // does not write into views that are gone.
        this.cancelLoad();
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

    public final void startLoad() {
        this.loadTask = new CodeLoadTask(this.resolveContext());
        // From API 11 a plain execute uses one serial executor; the thread pool lets this task
        // start without queuing behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11)
            this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            this.loadTask.execute();
    }

    public final void cancelLoad() {
        // The guard makes a second call, or a call before startLoad, do nothing.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    //
    // Variables
    //

    public ImageView imageCode;
    public TextView textCode;
    public LogoView logoView;

    //
    // CodeLoadTask class
    //

    public class CodeLoadTask extends AsyncTask<Void, Boolean, Boolean> {

        //
        // Variables
        //

        // Number
        public int size;

        // Context
        public Context context;

        // Bitmap
        public Bitmap bitmap;

        //
        // Constructor
        //

        public CodeLoadTask(Context context) {
            super();
            this.context = context;
        }

        //
        // AsyncTask methods
        //

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // UI
            layoutContent.setVisibility(View.GONE);

            // The code is read here on the UI thread for the text; doInBackground reads it again
            // on its own rather than sharing this value.
            String code = PreferenceStore.getActivationCode(context);

            textCode.setText(code);

            logoView.startAnimations();

            // Cache
            size = Math.max(512, DisplayUtils.dpToPx(this.context, 400));
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                String code = PreferenceStore.getActivationCode(this.context);

                // The content string is the format_ss pattern filled with the app_schema string
                // and then the code, in that order.
                c qrWriter = c.c(String.format(
                        CodeFragment.this.getStringSafe(R.string.format_ss),
                        CodeFragment.this.getStringSafe(R.string.app_schema), code));
                qrWriter.d(Color.WHITE, Color.BLACK);
                // size is set in onPreExecute as the larger of 512 and 400dp in pixels: a
                // conversion giving 1200 yields 1200, while one giving 400 still yields 512.
                qrWriter.e(size, size);
                // create bitmap
                this.bitmap = qrWriter.b();
            } catch (Exception ex) {
            }
            // Any exception leaves bitmap null, and the result is always false; onPostExecute
            // chooses by bitmap, not by this value.
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            logoView.hideLogo();
            // A null bitmap, from a failure in doInBackground, hides the image while the code text
            // is still shown.
            if (this.bitmap != null) {
                imageCode.setVisibility(View.VISIBLE);
                imageCode.setImageBitmap(this.bitmap);
            } else {
                imageCode.setVisibility(View.GONE);
            }
            logoView.setVisibility(View.GONE);

            layoutContent.setVisibility(View.VISIBLE);
        }

    }
}
