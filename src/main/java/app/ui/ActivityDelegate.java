/*
 * Holds an AppCompatActivity and offers empty lifecycle, menu, result and new-intent hooks for
 * subclasses to override; each hook runs only when something forwards that callback to it.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityDelegate {

	public AppCompatActivity activity;

	public ActivityDelegate(AppCompatActivity activity) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
	}
	public void onDestroy() {}
	public void onPause() {}
	public void onResume() {}
	public void onStart() {}
	public void onStop() {}

	/**
	 * Returns void, so an override cannot report whether the menu should be shown.
	 */
	public void onCreateOptionsMenu(Menu menu) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}
}
