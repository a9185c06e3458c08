// Stand-in for Google Maps' Marker (not served by any registry).
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    /**
     * The real Marker has no getIcon(Resources); the stub adds it for drawing.
     */
    public Bitmap getIcon(Resources resources) {
        return options.icon.getBitmap(resources);
    }
}
