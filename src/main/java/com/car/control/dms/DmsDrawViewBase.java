/*
 * Abstract transparent TextureView that registers itself as its own surface listener. It forwards
 * the surface's first size and each later size to initScale for subclasses to override. Subclasses
 * still supply the destroyed and updated callbacks.
 */
package com.car.control.dms;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A view that will be used as an overlay.
 */
public abstract class DmsDrawViewBase extends TextureView implements TextureView.SurfaceTextureListener {
    public DmsDrawViewBase(Context context) {
        this(context, null);
    }

    public DmsDrawViewBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DmsDrawViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Keep the overlay transparent.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    /**
     * Does nothing by default, so a subclass that does not override this ignores size changes.
     */
    public void initScale(int w, int h) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        initScale(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        initScale(width, height);
    }
}
