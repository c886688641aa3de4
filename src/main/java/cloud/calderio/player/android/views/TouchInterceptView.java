/*
 * A view group with no layout logic that always intercepts touch events, so every touch gesture
 * reaches it instead of its children.
 */
package cloud.calderio.player.android.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class TouchInterceptView extends ViewGroup {

    public TouchInterceptView(Context context) {
        super(context);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
}
