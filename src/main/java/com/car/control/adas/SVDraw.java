/*
 * Custom view whose setAdasInfo stores a report and invalidates. onDraw then scales the source
 * coordinates to the view, draws the two lane lines, and draws a box with a distance label for
 * each detected vehicle. One Paint is reused for every shape, with its colour and style set before
 * each.
 */
package com.car.control.adas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import data.adas.bean.FcwInfo;
import data.adas.bean.FcwObject;
import data.adas.bean.LaneLine;
import data.adas.bean.LdwInfo;
import data.adas.bean.ObjectRect;

/**
 * Transparent overlay drawing the lane lines and the boxes of the vehicles ahead of the last
 * AdasInfo. Report coordinates are in the recorder's 1280x720 preview frame and are scaled to the
 * view size.
 */
public class SVDraw extends View {
    private static final int SOURCE_WIDTH = 1280;
    private static final int SOURCE_HEIGHT = 720;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdasInfo info;

    public SVDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
        paint.setTextSize(28);
    }

    public void setAdasInfo(AdasInfo info) {
        this.info = info;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        AdasInfo current = info;
        if (current == null) {
            return;
        }
        // Separate x and y scales, so the frame stretches to fill the view: a 640x360 view gives
        // 0.5 for both, and a box at 200,100 of size 80x60 is drawn from 100,50 to 140,80.
        float sx = (float) getWidth() / SOURCE_WIDTH;
        float sy = (float) getHeight() / SOURCE_HEIGHT;
        LdwInfo ldw = current.getLdwInfo();
        if (ldw != null) {
            // state 1 / 2: the car leaves its lane over the left / right line, drawn red
            drawLine(canvas, ldw.getLeftLine(), ldw.getState() == 1, sx, sy);
            drawLine(canvas, ldw.getRightLine(), ldw.getState() == 2, sx, sy);
        }
        FcwInfo fcw = current.getFcwInfo();
        if (fcw != null) {
            // One colour for all boxes: red when the forward collision status is non-zero, else
            // yellow.
            paint.setColor(fcw.getFcwStatus() != 0 ? Color.RED : Color.YELLOW);
            for (FcwObject object : fcw.getObjects()) {
                ObjectRect r = object.getRect();
                // A box with no width or height is skipped, label included.
                if (r.getWidth() <= 0 || r.getHeight() <= 0) {
                    continue;
                }
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(r.getX() * sx, r.getY() * sy, (r.getX() + r.getWidth()) * sx,
                        (r.getY() + r.getHeight()) * sy, paint);
                paint.setStyle(Paint.Style.FILL);
                // The label sits 4 px above the box's top-left corner, in the paint's 28 px text.
                canvas.drawText(object.getDistance() + "m", r.getX() * sx, r.getY() * sy - 4, paint);
            }
        }
    }

    private void drawLine(Canvas canvas, LaneLine line, boolean warning, float sx, float sy) {
        // Only the first two points are used, drawn as one straight segment: red when warning,
        // else green.
        Point p0 = line.getPoints()[0];
        Point p1 = line.getPoints()[1];
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(warning ? Color.RED : Color.GREEN);
        canvas.drawLine(p0.x * sx, p0.y * sy, p1.x * sx, p1.y * sy, paint);
    }
}
