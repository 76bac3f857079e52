/*
 * Groups the control views into one object so a map implementation passes them all at once; every
 * field starts null until set.
 */
package com.car.common.map;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The control views a map implementation hands to MapTrackView.bindViews. compassView may be null.
 */
public class MapViews {
    public View myLocationButton;
    public View carLocationButton;
    public View zoomInButton;
    public View zoomOutButton;
    public TextView infoView;
    public ImageView compassView;
}
