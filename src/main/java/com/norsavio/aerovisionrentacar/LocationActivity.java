package com.norsavio.aerovisionrentacar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.functions.BottomNavFunctions;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

/**
 * Location search: a typed place, or the device's last known location, opens the branches near it
 * (LocationResultActivity).
 */
public class LocationActivity extends AppActivity {

    private EditText edtLocation;
    private Button btnSearch, btnMyLocation;
    private BottomNavigationView bottomNavView;

    //Handle bottom navigation
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            BottomNavFunctions.handleBottomNavigation(LocationActivity.this, item);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bottomNavView = findViewById(R.id.nav_view);
        bottomNavView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        findViewsById();
        initializeListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        bottomNavView.setSelectedItemId(R.id.nav_locations);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.top_navigation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_navigation) {
            CommonFunctions.startNavigationActivity(LocationActivity.this);
        }
        return super.onOptionsItemSelected(item);
    }

    private void findViewsById() {
        edtLocation = findViewById(R.id.edtLocation);
        btnSearch = findViewById(R.id.btnSearch);
        btnMyLocation = findViewById(R.id.btnMyLocation);
    }

    private void initializeListeners() {
        btnSearch.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String location = edtLocation.getText().toString().trim();
                if (TextUtils.isEmpty(location)) {
                    edtLocation.requestFocus();
                    Toast.makeText(getBaseContext(), getString(R.string.error_location_required), Toast.LENGTH_SHORT).show();
                } else {
                    // A typed place has no coordinates: the service matches it by text.
                    startLocationResultActivity(location, 0.0, 0.0);
                }
            }
        });

        btnMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(LocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    searchLastLocation();
                } else {
                    ActivityCompat.requestPermissions(LocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            AppConfig.ACCESS_FINE_LOCATION_PERMISSION_CODE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == AppConfig.ACCESS_FINE_LOCATION_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                searchLastLocation();
            } else {
                CommonFunctions.showLocationPermissionsAlert(this);
            }
        }
    }

    /**
     * Searches the branches near the device's last known GPS location, which may not exist yet.
     */
    @SuppressLint("MissingPermission")
    private void searchLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            startLocationResultActivity(getString(R.string.my_location), location.getLatitude(), location.getLongitude());
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.error_location_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    private void startLocationResultActivity(String selectedLocation, double latitude, double longitude) {
        Intent intent = new Intent(this, LocationResultActivity.class);
        intent.putExtra("selectedLocation", selectedLocation);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        startActivity(intent);
    }
}
