/*
 * Gives a ManagedFragment a companion object with empty lifecycle and menu hooks for subclasses to
 * override. It also has helpers for context lookup, string resources and EventMessage
 * registration. In resolveContext, a context set through setContext takes precedence over the
 * fragment's own, while getStringSafe reads only the set context. register and unregister pass
 * this delegate itself to EventMessage.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.core.EventMessage;

public class FragmentDelegate {

	public final ManagedFragment fragment;
	public Context context;

	public FragmentDelegate(ManagedFragment fragment) {
		this.fragment = fragment;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public FragmentActivity getHostActivity() {
		return fragment.getActivity();
	}

	public Context resolveContext() {
		if (context != null) {
			return context;
		}
		return fragment.getContext();
	}

	/**
	 * Returns an empty string when the lookup throws, including when setContext has not supplied a
	 * context.
	 */
	public String getStringSafe(int id) {
		String r = "";
		try {
			r = context.getString(id);
		} catch (Exception ex) {
		}
		return r;
	}

	public void register() {
		EventMessage.register(this);
	}

	public void unregister() {
		EventMessage.unregister(this);
	}

	public void onResume() {
	}

	/**
	 * A null result means the delegate supplies no view of its own.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public void onDetach() {
	}

	public void onHiddenChanged(boolean hidden) {
	}

	/**
	 * false reports the menu item as not handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public void onPause() {
	}

	public void onPrepareOptionsMenu(Menu menu) {
	}

	public void onDestroy() {
	}

	public void onStart() {
	}
}
