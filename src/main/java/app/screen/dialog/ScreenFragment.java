/*
 * Hosts a FragmentDelegate and forwards each lifecycle, menu and activity-result call to it, so
 * the screen's behaviour lives in whatever delegate PlayerHelper.createDelegate returns. The
 * delegate is built in onAttach, which the framework calls before onCreate and onCreateView, and
 * the forwarding methods rely on it being set. Static factories build the argument bundle. Each
 * one stores an integer under ProxyConstants.PROXY_KEY plus values under keys named by string
 * resources, which delegates such as MessageFragment read back with the same resource ids.
 */
package app.screen.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import cloud.calderio.player.android.R;

import app.ui.FragmentDelegate;
import app.ui.ManagedFragment;
import app.screen.core.PlayerHelper;
import app.screen.core.ProxyConstants;

/**
 * Load main screen fragment - decide on screen display type
 */
public class ScreenFragment extends ManagedFragment {

    //
    // ManagedFragment methods
    //

    public FragmentDelegate presenter = null;

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.presenter.onHiddenChanged(isVisibleToUser);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new delegate is made on each attach, with this fragment passed in so the delegate can
        // read its arguments. setContext follows at once, and in CodeFragment and MessageFragment
        // that call registers with the event bus.
        this.presenter = PlayerHelper.createDelegate(this);
        this.presenter.setContext(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs after super, so the delegate detaches last; CodeFragment and MessageFragment
        // unregister from the event bus here.
        this.presenter.onDetach();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenter.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.presenter.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The delegate adds its items before the base class is called.
        this.presenter.onCreateOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        this.presenter.onPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // super is never consulted, so an item the delegate does not claim yields false.
        if (this.presenter.onOptionsItemSelected(item))
            return true;
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.presenter.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.presenter.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.presenter.onPause();
    }

    //
    // Public methods
    //

    public static ScreenFragment newInstance(int proxy, Bundle data) {
        // A null bundle is replaced with a new one. A bundle that is passed in gets written to
        // directly, so the caller's bundle gains the proxy key.
        if (data == null)
            data = new Bundle();
        data.putInt(ProxyConstants.PROXY_KEY, proxy);
        ScreenFragment fragment = new ScreenFragment();
        fragment.setArguments(data);
        return fragment;
    }

    public static ScreenFragment newCode(Context context) {
        Bundle data = new Bundle();
        // key_type tells the delegate which content to show; the keys and values come from string
        // resources, so the writer and the reader must use the same ids.
        data.putString(context.getString(R.string.key_type), context.getString(R.string.key_code));
        return newInstance(104, data);
    }

    public static ScreenFragment newExpiry(Context context) {
        Bundle data = new Bundle();
        data.putString(context.getString(R.string.key_type), context.getString(R.string.key_expiry));
        // Shares proxy 101 with newMessage, so only key_type separates the two; MessageFragment's
        // showByType compares that value with key_expiry and key_message.
        return newInstance(101, data);
    }

    public static ScreenFragment newMessage(Context context, String title, String desc) {
        Bundle data = new Bundle();
        data.putString(context.getString(R.string.key_type), context.getString(R.string.key_message));
        data.putString(context.getString(R.string.key_title), title);
        data.putString(context.getString(R.string.key_desc), desc);
        // MessageFragment reads title and desc back under the same resource keys, using the blank
        // string when a value is missing.
        return newInstance(101, data);
    }

    public static ScreenFragment newRootItem(Context context, boolean isRoot, String mode, String item) {
        Bundle data = new Bundle();
        data.putBoolean(context.getString(R.string.key_root), isRoot);
        data.putString(context.getString(R.string.key_mode), mode);
        data.putString(context.getString(R.string.key_item), item);
        // mode and item are stored as plain strings next to the root flag.
        return newInstance(103, data);
    }

    public static ScreenFragment newSpin(Context context, boolean spin) {
        Bundle data = new Bundle();
        data.putBoolean(context.getString(R.string.key_spin), spin);
        return newInstance(100, data);
    }

    public static ScreenFragment newStandby(Context context) {
        // Only the proxy key is set; the context argument is not used.
        return newInstance(102, new Bundle());
    }

}
