/*
 * Draws one green outline rectangle on a transparent TextureView, mapping coordinates from a
 * source frame (640x480 by default) to the view's pixel size. The surface callbacks pass the view
 * size to initScale, and updateScale replaces the source size; both recompute the two scale
 * factors. drawOverlay locks the canvas, clears it, draws the box from info and posts the frame.
 * info holds x, y, width and height in source coordinates.
 */
package com.car.control.dms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;

public class DmsDrawView extends DmsDrawViewBase {
    /**
     * Static, so every instance shares the last surface size reported by any of them, and
     * updateScale divides that size.
     */
    private static int surfaceWidth, surfaceHeight;
    private int oriWidth = 640;
    private int oriHeight = 480;
    /**
     * View size over source size; for example, a 1280x960 surface over a 640x480 source gives 2.0
     * for each.
     */
    private float scaleX, scaleY;

    private Paint paint = new Paint();

    public DmsDrawView(Context context) {
        this(context, null);
    }

    public DmsDrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DmsDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Keep the overlay transparent.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    @Override
    public void initScale(int w, int h) {
        Log.d("car_DmsDrawView", "initScale: width=" + w + ", height=" + h );
        surfaceWidth = w;
        surfaceHeight = h;
        scaleX = (float) w / oriWidth;
        scaleY = (float) h / oriHeight;
    }

    /**
     * A zero width or height keeps the previous source dimension. If no surface size has been
     * reported yet, the surface size is 0 and both scales become 0.
     */
    public void updateScale(int width, int height) {

        Log.d("car_DmsDrawView", "updateScale: oriWidth=" + width + ", oriHeight=" + height );

        if(width != 0){
            oriWidth = width;
        }

        if(height != 0){
            oriHeight = height;
        }

        scaleX = (float) surfaceWidth / oriWidth;
        scaleY = (float) surfaceHeight / oriHeight;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        initScale(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        initScale(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private void drawTargets(Canvas canvas, int[] info) {
        drawBox(canvas, info);
    }

    public void drawOverlay(boolean keep, int[] info) {
        Canvas canvas = lockCanvas();
        if (canvas == null) {
            return;
        }

        // Clearing first removes the box from the previous frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // info must hold at least four values, and a box is drawn only when its width and height
        // are both positive.
        if (info[2] > 0 && info[3] > 0) {
            drawTargets(canvas, info);
        }
        // When keep is false, the canvas is cleared again, so the posted frame is empty and the
        // overlay is erased.
        if (!keep) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        unlockCanvasAndPost(canvas);
    }

    public float toViewY(double yy) {
        return (float) (yy * scaleY);
    }

    public float toViewX(double xx) {
        return (float) (xx * scaleX);
    }

    public void drawBox(Canvas canvas, int[] info) {
        paint.reset();
        paint.setStrokeWidth(1);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        // With a scale of 2.0, info {100, 50, 200, 100} becomes the rectangle from (200, 100) to
        // (600, 300).
        canvas.drawRect(toViewX(info[0]), toViewY(info[1]), toViewX(info[0] + info[2]), toViewY(info[1] + info[3]),
                paint);
    }
}
