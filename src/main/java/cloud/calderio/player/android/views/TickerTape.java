/*
 * A horizontal scroll view with no scrollbar that holds a row of two identical single-line labels
 * showing text. text, textSize and textColor take effect only when rebuildLabels runs again, which
 * discards and recreates both labels. A label narrower than AppConfig.screenWidth is widened to
 * that width, so each copy spans at least one screen.
 */
package cloud.calderio.player.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppConfig;

import java.util.ArrayList;

public class TickerTape extends HorizontalScrollView {
    public Context context;
    public LinearLayout container;
    public ArrayList<TextView> labels = new ArrayList<>();
    public String text = "";
    /**
     * Interpreted in typographic points, not pixels or scaled pixels.
     */
    public int textSize = 20;
    public int textColor = Color.WHITE;

    public TickerTape(Context context) {
        super(context);
        initViews(context);
    }

    public TickerTape(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public void initViews(Context context) {
        this.context = context;
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
        // The parent's layout rules may replace these params once this view is added to a layout.
        setLayoutParams(new HorizontalScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        container = new LinearLayout(this.context);
        container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        container.setBackgroundColor(Color.TRANSPARENT);
        addView(container);
        rebuildLabels();
    }

    /**
     * Measures the drawn text bounds with the label's paint, not the view's laid-out width. Empty
     * text measures 0.
     */
    public final int measureTextWidth(TextView item) {
        Rect bounds = new Rect();
        Paint textPaint = item.getPaint();
        String strText = item.getText().toString();
        textPaint.getTextBounds(strText, 0, item.getText().length(), bounds);
        return bounds.width();
    }

    public void rebuildLabels() {
        container.removeAllViews();
        labels.clear();
        // Two copies are built in a row, so the text appears twice side by side.
        for(int nItem = 0; nItem < 2; nItem++) {
            TextView label = new TextView(context);
            // The ids 0 and 1 are fixed, so every TickerTape instance reuses the same ids.
            label.setId(nItem);
            label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            styleLabel(nItem, label);
            container.addView(label);
            labels.add(label);
        }
    }

    public void styleLabel(int labelIndex, TextView label) {
        label.setMaxLines(1);
        label.setLines(1);
        label.setPadding(0, 0, 0, 0);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
        label.setTextColor(textColor);
        label.setBackgroundColor(Color.TRANSPARENT);
        int textWidth = measureTextWidth(label);
        // For example, with screenWidth 1080, text measuring 400 px gets a 1080 px label, while
        // 1500 px text keeps wrap_content. Empty text, or a screenWidth still 0, skips widening.
        if(textWidth > 0 && textWidth < AppConfig.screenWidth) {
            LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)label.getLayoutParams();
            textParams.width = AppConfig.screenWidth;
            label.setLayoutParams(textParams);
        }
    }
}
