/*
 * Shows ManagedFragments in one container view through a FragmentManager and tells registered
 * listeners what happened. addFragment stacks a fragment onto the back stack. replaceFragment
 * first clears the back stack and then swaps the container's content synchronously. goBack pops
 * one entry immediately. Both show paths store this navigator in the fragment and make the
 * container visible before the transaction.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class FragmentNavigator {

	public FragmentManager fragmentManager;
	public View container;
	public int containerId;
	/**
	 * Listeners are called in the order they were added, and a listener added twice is notified
	 * twice.
	 */
	public List<FragmentNavigator.Listener> listeners;

	public interface Listener {
		public void onFragmentRemoved(Fragment fragment);
		public void onFragmentShown(Fragment fragment);
		public void onFragmentReplaced(Fragment fragment);
	}


	public FragmentNavigator(Context context, ManagedFragment fragment, FragmentManager fragmentManager, View container, int containerId) {
		listeners = new ArrayList<>();
		this.fragmentManager = fragmentManager;
		this.containerId = containerId;
		this.container = container;
	}

	public void addListener(Listener listener) {
		if (listeners != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * The count is read once up front because each popBackStack call only schedules a pop, so the
	 * entry count does not drop while the loop runs.
	 */
	public final void popAllBackStack() {
		final int count = fragmentManager.getBackStackEntryCount();
		for (int i = 0; i < count; i++) {
			fragmentManager.popBackStack();
		}
	}

	public void addFragment(ManagedFragment navFragment) {
		navFragment.navigator = this;
		if (container != null) {
			container.setVisibility(View.VISIBLE);
		}
		try {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(containerId, navFragment);
			transaction.addToBackStack(null);
			// commit is asynchronous, so listeners hear onFragmentShown before the fragment is
			// actually attached.
			transaction.commit();
			notifyFragmentShown(navFragment);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void replaceFragment(ManagedFragment navFragment) {
		popAllBackStack();
		navFragment.navigator = this;
		if (container != null) {
			container.setVisibility(View.VISIBLE);
		}
		try {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(containerId, navFragment);
			// commitNow runs the replace synchronously, so the fragment is in place before
			// listeners are told. commitNow cannot be combined with addToBackStack, so the
			// replacement is not on the back stack.
			transaction.commitNow();
			notifyFragmentReplaced(navFragment);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void notifyFragmentRemoved(ManagedFragment navFragment) {
		for (Listener listener : listeners) {
			listener.onFragmentRemoved(navFragment);
		}
	}

	public final void notifyFragmentShown(ManagedFragment navFragment) {
		for (Listener listener : listeners) {
			listener.onFragmentShown(navFragment);
		}
	}

	public final void notifyFragmentReplaced(ManagedFragment navFragment) {
		for (Listener listener : listeners) {
			listener.onFragmentReplaced(navFragment);
		}
	}

	/**
	 * Listeners receive null because the popped fragment is not tracked, and nothing is notified
	 * when the back stack was already empty.
	 */
	public void goBack() {
		try {
			if (fragmentManager.popBackStackImmediate()) {
				notifyFragmentRemoved(null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
