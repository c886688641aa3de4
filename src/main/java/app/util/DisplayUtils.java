/*
 * Static helpers for display measurements and window state: dp-to-pixel conversion, physical
 * screen size, hiding the system bars and locking orientation. getScreenSize starts from
 * DisplayMetrics and then tries to replace those values with raw sizes found by reflection,
 * falling back in two steps.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DisplayUtils {
	/**
	 * applyDimension multiplies by density and the cast truncates: 10 dp at density 2.625 gives
	 * 26.25, returned as 26.
	 */
	public static int dpToPx(Context context, int dp) {
		Resources r = context.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	public static Rect getScreenSize(Context context) {
		Rect r = new Rect();
		r.left = 0;
		r.top = 0;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		Display display = wm.getDefaultDisplay();
		r.right = metrics.widthPixels;
		r.bottom = metrics.heightPixels;
		// Raw sizes include areas such as the navigation bar that DisplayMetrics can leave out. If
		// getRawWidth or getRawHeight is absent, getRealSize is tried, and if that also fails the
		// metrics values stay.
		try  {
			Method getMethodRawW = Display.class.getMethod("getRawWidth");
			r.right = (Integer)getMethodRawW.invoke(display);
			Method getMethodRawH = Display.class.getMethod("getRawHeight");
			r.bottom = (Integer)getMethodRawH.invoke(display);
		} catch (Exception e ) {
			try {
				Point realSize = new Point();
				Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
				getRealSize.invoke(display, realSize);
				r.right = realSize.x;
				r.bottom = realSize.y;
			} catch (Exception ex) {}
		}
		// Normalizes to landscape so right holds the longer side: a 1080 x 2340 portrait screen
		// returns right 2340 and bottom 1080.
		int u = Math.max(r.right, r.bottom);
		int v = Math.min(r.right, r.bottom);
		r.right = u;
		r.bottom = v;
		return r;
	}

	/**
	 * ORs the new flags into the current ones, so flags already set stay on.
	 */
	public static void setFullscreen(ViewGroup layout) {
		int flags = layout.getSystemUiVisibility();
		flags |= (View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		layout.setSystemUiVisibility(flags);
	}

	/**
	 * Only 0 selects landscape; every other value selects portrait.
	 */
	public static void setOrientation(Activity activity, int orientation) {
		if (orientation == 0)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
}
