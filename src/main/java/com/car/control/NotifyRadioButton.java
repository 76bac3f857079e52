/*
 * Radio button that can paint a red dot over its normal drawing; setNotifyVisible stores the flag
 * and invalidates, so onDraw repaints at once.
 */
package com.car.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/** A tab button with a small red dot at its top-right corner that tells of something new. */
public class NotifyRadioButton extends RadioButton {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean notifyVisible = false;

    public NotifyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.RED);
    }

    public void setNotifyVisible(boolean visible) {
        notifyVisible = visible;
        invalidate();
    }

    public boolean isNotifyVisible() {
        return notifyVisible;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (notifyVisible) {
            // Radius of 4 dp, placed three radii in from the top and right edges: at density 2, r
            // is 8 px and the dot's centre sits 24 px from each edge.
            float r = 4 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(getWidth() - 3 * r, 3 * r, r, dotPaint);
        }
    }
}
