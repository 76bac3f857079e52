/*
 * Draws the satellites of a SatelliteStatus as bars. The setters store new values in volatile
 * fields and ask for a redraw with postInvalidate. onDraw reads each field once, splits the width
 * into equal slots and draws a bar and a label in each.
 */
package com.car.control.remotetest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Satellite signal chart: one bar per satellite in view, its height the SNR (full height at
 * 60 dB-Hz), GPS bars blue, BeiDou bars orange, untracked satellites a gray stub; the PRN under
 * each bar and the GPS/BD counts with the fix state on top. Setters may be called off the main
 * thread.
 */
public class SatelSignalChartView extends View {
    static final int GPS_COLOR = Color.rgb(33, 150, 243);
    static final int BD_COLOR = Color.rgb(255, 152, 0);
    private static final int MAX_SNR = 60;

    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Replaced whole by setSatelliteStatus, which gets a copy from SatelliteStatus; the list is
     * never changed in place.
     */
    private volatile List<Satellite> satellites = new ArrayList<Satellite>();
    private volatile String countText = "";

    public SatelSignalChartView(Context context) {
        this(context, null);
    }

    public SatelSignalChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSatelliteStatus(SatelliteStatus status) {
        satellites = status.getSatellites();
        postInvalidate();
    }

    public void setSatCount(int gps, int bd, boolean available) {
        countText = "GPS " + gps + "  BD " + bd + (available ? "  FIX" : "  NO FIX");
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once, so a setter running meanwhile cannot swap the list during this draw.
        List<Satellite> list = satellites;
        float text = textPaint.getTextSize();
        // Two text heights on top hold the count line and one and a half below hold the PRN
        // labels; the bars fill the space between.
        float top = text * 2;
        float bottom = getHeight() - text * 1.5f;
        canvas.drawText(countText, getWidth() / 2f, text * 1.2f, textPaint);
        if (list.isEmpty() || bottom <= top) {
            return;
        }
        float slot = (float) getWidth() / list.size();
        // A fifth of each slot is gap, half on either side: width 300 and 10 satellites give slots
        // of 30, and the first bar runs from 3 to 27.
        float gap = slot / 5;
        for (int i = 0; i < list.size(); i++) {
            Satellite s = list.get(i);
            float left = i * slot + gap / 2;
            float right = left + slot - gap;
            // SNR 30 fills half the bar area, and SNR 60 or more fills all of it.
            float height = (bottom - top) * Math.min(s.snr, MAX_SNR) / MAX_SNR;
            if (s.snr <= 0) {
                barPaint.setColor(Color.LTGRAY);
                height = 2;
            } else {
                barPaint.setColor(s.prn >= 201 ? BD_COLOR : GPS_COLOR);
            }
            canvas.drawRect(left, bottom - height, right, bottom, barPaint);
            canvas.drawText(String.valueOf(s.prn), (left + right) / 2, bottom + text * 1.2f, textPaint);
        }
    }
}
