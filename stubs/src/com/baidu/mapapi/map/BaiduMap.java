// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the map behind a TextureMapView. It keeps the
// overlays and status the app sets; it shows no tiles.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final TextureMapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(0, 0), 4f, 0f);
    private float maxZoom = 21f;
    private float minZoom = 3f;
    private boolean myLocationEnabled;
    private OnMapTouchListener touchListener;

    BaiduMap(TextureMapView view) {
        this.view = view;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    void onTouch(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
    }

    /**
     * Only the flag is stored here; no location layer is drawn, unlike the SDK, which shows the
     * user's position on the map when this is enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        maxZoom = max;
        minZoom = min;
        status = limited(status);
    }

    /** The map has nothing to load, so onMapLoaded follows on the main looper. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mainHandler.post(callback::onMapLoaded);
    }

    public void clear() {
        overlays.clear();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.createOverlay();
        overlays.add(o);
        return o;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = limited(update.apply(status, view.getWidth(), view.getHeight()));
    }

    /** Without tiles to move over, an animated change lands at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    private MapStatus limited(MapStatus s) {
        return new MapStatus(s.target, Math.max(minZoom, Math.min(maxZoom, s.zoom)), s.rotate);
    }

    /** Draws the map view into a bitmap and hands it over on the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        // The bitmap holds only the view's plain background and any child views, without the tiles
        // and overlays that the SDK renders into a snapshot.
        mainHandler.post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }
}
