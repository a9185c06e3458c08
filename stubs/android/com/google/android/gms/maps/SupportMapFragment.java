// Stand-in for Google Maps' SupportMapFragment (not served by any registry): a plain view that
// draws each marker's icon around the camera target, and hands its GoogleMap to getMapAsync.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { callback.onMapReady(getMap()); }
        });
    }

    private GoogleMap getMap() {
        if (map == null) map = new GoogleMap(getView());
        return map;
    }

    /**
     * Unlike the real fragment, no map tiles are drawn: only a flat background and each marker's
     * icon, placed by a plain linear offset from the camera target.
     */
    private class MapView extends View {
        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(222, 232, 214));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (map == null || map.getCameraTarget() == null) return;
            LatLng centre = map.getCameraTarget();
            // pixels per degree at this zoom, on a 256 px world tile
            double scale = 256 * Math.pow(2, map.getCameraZoom()) / 360 * getResources().getDisplayMetrics().density / 4;
            for (Marker marker : map.getMarkers()) {
                Bitmap icon = marker.getIcon(getResources());
                float x = (float) (getWidth() / 2 + (marker.getPosition().longitude - centre.longitude) * scale);
                float y = (float) (getHeight() / 2 - (marker.getPosition().latitude - centre.latitude) * scale);
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
            }
        }
    }
}
