// Stand-in for the Google Maps API (com.google.android.gms.maps): a camera change, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition from, int widthPx, int heightPx);
    }

    private final String name;
    private final Change change;

    CameraUpdate(String name, Change change) {
        this.name = name;
        this.change = change;
    }

    CameraPosition apply(CameraPosition from, int widthPx, int heightPx) {
        return change.apply(from, widthPx, heightPx);
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + name + "}";
    }
}
