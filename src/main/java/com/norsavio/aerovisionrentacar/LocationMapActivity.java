package com.norsavio.aerovisionrentacar;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.ArrayList;
import java.util.Map;

/**
 * Full-screen map of the branches of LocationResultActivity, numbered like its rows and centred on
 * the first branch.
 */
public class LocationMapActivity extends AppActivity implements OnMapReadyCallback {

    // The Hashtable rows put by LocationResultActivity arrive as HashMaps.
    private ArrayList<Map<String, String>> list;
    private Double gstLat, gstLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        list = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("list");
        gstLat = getIntent().getDoubleExtra("gstLat", 0.0);
        gstLng = getIntent().getDoubleExtra("gstLng", 0.0);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        for (int i = 0; i < list.size(); i++) {
            LatLng position = new LatLng(Double.valueOf(list.get(i).get("latitude")), Double.valueOf(list.get(i).get("longitude")));
            googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(list.get(i).get("name"))
                    .icon(BitmapDescriptorFactory.fromBitmap(CommonFunctions.writeOnDrawable(this, R.drawable.map_marker_new, "" + (i + 1)).getBitmap())));
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gstLat, gstLng), 8f));
    }
}
