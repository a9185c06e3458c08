/*
 * Shows the rental locations that match a searched place, with their positions on a map and nearby
 * gas stations. onCreate reads the place and its coordinates from the intent and sends a
 * "location-detail" request through ClientProxy. The answer is copied into the shared list by
 * insertIntoList, and setDataToView then shows either that list or a no-location layout. When
 * there are results, setDataToView requests the map; onMapReady draws a numbered marker for each
 * location, and the gas station button adds station markers around the first location. Tapping a
 * row opens LocationSelectActivity with that row, and the full-screen button passes the whole list
 * to LocationMapActivity.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norsavio.aerovisionrentacar.adapters.LocationResultAdapter;
import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;
import com.norsavio.aerovisionrentacar.lib.MapProxy;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in initializeMap can deliver the map to
 * onMapReady.
 */
public class LocationResultActivity extends AppActivity implements OnMapReadyCallback {

    private View mainView, progressBarView;
    private RecyclerView recyclerView;
    private TextView txtLocation;
    /**
     * Handed to LocationResultAdapter, which reports a tapped row through
     * layoutLocationResultClick with that row's position.
     */
    private onClickLocationResultInterface onclickInterface;
    private LinearLayout layoutNoLocation, layoutLocationText;
    /**
     * mMap and gasStationMap are both set to the same map in onMapReady; gasStationMap stays null
     * until then, and setGasStationMarker checks for that.
     */
    private GoogleMap mMap;
    private String selectedLocation="";
    private Double selectedLat = 0.0, selectedLng = 0.0;
    /**
     * Each location is a Hashtable of strings, with coordinates kept as text and parsed back with
     * Double.valueOf; a location at index i gets map marker label i+1. Each gasStations entry
     * holds only name, latitude and longitude.
     */
    private ArrayList<Hashtable<String, String>> list = new ArrayList<>(), gasStations = new ArrayList<>();
    private LocationResultAdapter lSAdapter;
    private GoogleMap gasStationMap;
    /**
     * Set from the first location only, so they stay 0.0 when the answer has no locations.
     */
    private Double gstLat=0.0, gstLng=0.0;

    private int clickedLocationPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_result);
        Toolbar toolbar;
        toolbar = findViewById(R.id.toolbar);

        CommonFunctions.showTopProviderLogo(this);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Coordinates that are missing from the extras read as 0.0, the Bundle default, and are
        // sent to the web service that way.
        Bundle bundle = getIntent().getExtras();
        selectedLocation= bundle.getString("selectedLocation");
        selectedLat= bundle.getDouble("latitude");
        selectedLng= bundle.getDouble("longitude");

        // Views must be looked up before the request, because the progress display and
        // setDataToView use them. The listener must exist before any answer arrives so the adapter
        // gets a non-null click interface.
        findViewsById();
        initializeListeners();
        getLocationDetailFromWs();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        gasStationMap=googleMap;
        // Each location moves the camera, so it ends on the last location at zoom 8; for three
        // results the labels are "1", "2" and "3".
        for (int i = 0; i < list.size(); i++) {
            String markerLabel = ""+(i+1);
            Double latitude = Double.valueOf(list.get(i).get("latitude"));
            Double longitude = Double.valueOf(list.get(i).get("longitude"));
            // Numbered marker for each location, then move the camera to it.
            LatLng latLng = new LatLng(latitude, longitude);
            mMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(CommonFunctions.writeOnDrawable(this, R.drawable.map_marker_new, markerLabel).getBitmap())));


            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8f));
        }

        // Stations found before the map was ready are drawn now.
        setGasStationMarker();
    }

    /**
     * Called only from setDataToView when results exist; getMapAsync later calls onMapReady on
     * this activity.
     */
    public void initializeMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.top_navigation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The navigation item starts the navigation screen, and the item is still passed on to the
        // superclass.
        if (id == R.id.menu_navigation) {
            CommonFunctions.startNavigationActivity(this);
        }
        return super.onOptionsItemSelected(item);
    }

    private void findViewsById(){
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        recyclerView = findViewById(R.id.recyclerView);
        layoutNoLocation = findViewById(R.id.layoutNoLocation);
        layoutLocationText =findViewById(R.id.layoutLocationText);
        txtLocation = findViewById(R.id.txtLocation);
    }

    private void initializeListeners(){
        onclickInterface = new onClickLocationResultInterface() {
            @Override
            public void layoutLocationResultClick(int position) {
                clickedLocationPosition=position;
                startLocationSelectActivity();
            }
        };

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Each of the answer callback's outcomes (success, error body, null result, JSON failure) ends
     * here, so the progress display is always turned off.
     */
    public void setDataToView(){
        CommonFunctions.showProgress(false, progressBarView, mainView);
        // With an empty list the map is never requested and neither floating button gets a
        // listener.
        if(list.size()>0){
            lSAdapter =new LocationResultAdapter(this, list, onclickInterface);
            recyclerView.setAdapter(lSAdapter);
            layoutNoLocation.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            initializeMap();

            // Both buttons are wired only when results exist. The map may still be on its way
            // when a gas station search answers; its stations are drawn once it is ready.
            FloatingActionButton fabGasStation = findViewById(R.id.fabGasStation);
            fabGasStation.setBackgroundTintList(ColorStateList.valueOf(CommonFunctions.primaryColor(this)));
            fabGasStation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getGasStation();
                }
            });

            FloatingActionButton fabFullScreen = findViewById(R.id.fabFullScreen);
            fabFullScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLocationMapActivity();
                }
            });

        }else{
            layoutNoLocation.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // The searched place name is shown whether or not any locations were found.
        txtLocation.setText(selectedLocation);
    }


    /**
     * Callback from the adapter's rows to this activity; the position indexes into list.
     */
    public interface onClickLocationResultInterface {
        void layoutLocationResultClick(int position);
    }

    private void getLocationDetailFromWs() {
        // Cleared so that a new answer replaces the old results rather than adding to them.
        list.clear();

        CommonFunctions.showProgress(true, progressBarView, mainView);

        Hashtable<String, String> params = new Hashtable<>();
        params.put("action", "location-detail");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("location", selectedLocation);
        // The coordinates go out as text, e.g. 0.0 becomes "0.0".
        params.put("latitude", String.valueOf(selectedLat));
        params.put("longitude", String.valueOf(selectedLng));

        ClientProxy clientProxy = new ClientProxy(this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {
                try {
                    if (result != null) {
                        JSONObject jsonRootObject = new JSONObject(result);
                        JSONObject resultObj= jsonRootObject.getJSONObject("result");
                        JSONObject bodyObj;
                        // Only a "success" object leads to result.success.body.locationDetail; any
                        // other result is handed to CommonFunctions.parseErrorRes, and an empty
                        // list is then shown.
                        if (resultObj.has("success")) {
                            bodyObj= resultObj.getJSONObject("success").getJSONObject("body");
                            JSONArray jsonArray = bodyObj.getJSONArray("locationDetail");
                            insertIntoList(jsonArray);
                            setDataToView();
                        }else{
                            CommonFunctions.parseErrorRes(context, jsonRootObject);
                            setDataToView();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                        setDataToView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setDataToView();
                }

            }
        });
        clientProxy.execute(params);
    }

    /**
     * Copies each JSON location into list field by field. getString throws when a key is missing,
     * and the catch ends the loop, so entries before the bad one are kept: if the third element
     * lacks "phone", only the first two are added.
     */
    private void insertIntoList(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // The first location becomes the centre used for the gas station search and is
                // passed to the full-screen map.
                if(i==0){
                    gstLat = Double.valueOf(jsonArray.getJSONObject(i).getString("latitude"));
                    gstLng = Double.valueOf(jsonArray.getJSONObject(i).getString("longitude"));
                }

                Hashtable<String, String> location = new Hashtable<>();
                location.put("supplier", jsonArray.getJSONObject(i).getString("supplier"));
                location.put("code", jsonArray.getJSONObject(i).getString("code"));
                location.put("name", jsonArray.getJSONObject(i).getString("name"));
                location.put("address", jsonArray.getJSONObject(i).getString("address"));
                location.put("state", jsonArray.getJSONObject(i).getString("state"));
                location.put("country", jsonArray.getJSONObject(i).getString("country"));
                location.put("phone", jsonArray.getJSONObject(i).getString("phone"));
                location.put("workingHour", jsonArray.getJSONObject(i).getString("workingHour"));
                location.put("latitude", jsonArray.getJSONObject(i).getString("latitude"));
                location.put("longitude", jsonArray.getJSONObject(i).getString("longitude"));

                list.add(location);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On the first load lSAdapter is still null, because setDataToView creates it after this
        // method returns.
        if (lSAdapter != null) {
            lSAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Searches near the first location found (a typed place has no coordinates of its own), not
     * the current map view. The radius is 20000 metres.
     */
    private void getGasStation() {
        // Only the list is cleared; markers from an earlier search stay on the map, and the new
        // stations are drawn on top of them.
        gasStations.clear();
        // The coordinates are concatenated as Doubles, e.g. gstLat 12.5 and gstLng 3.25 give
        // "location=12.5,3.25".
        String request = AppConfig.GOOGLE_SERVICE_URL+"place/nearbysearch/json?location=" + gstLat + "," + gstLng + "&radius=20000&types=gas_station&sensor=true&key="+AppConfig.GOOGLE_LOCATION_KEY;
        Hashtable<String, String> params = new Hashtable<>();
        // MapProxy receives the full request URL under the "action" key.
        params.put("action", request);

        MapProxy mapProxy = new MapProxy(this, true, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {
                try {
                    if (result != null) {
                        JSONObject jsonRootObject = new JSONObject(result);
                        JSONArray jsonArray = jsonRootObject.getJSONArray("results");
                        // An empty "results" array produces a toast and adds no markers.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Hashtable<String, String> station = new Hashtable<>();
                                // Coordinates are stored as text, in the same form as the location
                                // entries, and setGasStationMarker parses them back.
                                String lat = jsonArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getString("lat");
                                String lng = jsonArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getString("lng");
                                station.put("latitude", lat);
                                station.put("longitude", lng);
                                station.put("name", jsonArray.getJSONObject(i).getString("name"));
                                gasStations.add(station);
                            }
                            // If the map is not ready yet this returns at once, and onMapReady
                            // draws the stations later.
                            setGasStationMarker();
                        } else {
                            Toast.makeText(getBaseContext(), "No gas station found!", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getBaseContext(), "Unable to connect google api", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mapProxy.execute(params);
    }

    /**
     * Draws every fetched station on the shared map, once it is ready. The camera ends on the
     * last station at zoom 9.
     */
    private void setGasStationMarker() {
        // Without this check, a station answer that arrives before onMapReady would dereference a
        // null map.
        if (gasStationMap == null) return;
        for (int i = 0; i < gasStations.size(); i++) {
            String stationName = gasStations.get(i).get("name");
            Double latitude = Double.valueOf(gasStations.get(i).get("latitude"));
            Double longitude = Double.valueOf(gasStations.get(i).get("longitude"));
            // Marker for each gas station, then move the camera to it.
            LatLng latLng = new LatLng(latitude, longitude);
            gasStationMap.addMarker(new MarkerOptions().position(latLng).title(stationName).icon(BitmapDescriptorFactory.fromResource(R.drawable.gas_station_new)));
            gasStationMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,9f));
        }
    }

    /**
     * The row's Hashtable is passed as a Serializable extra, together with its index and the
     * searched place name.
     */
    private void startLocationSelectActivity(){
        Intent intent = new Intent(this, LocationSelectActivity.class);
        intent.putExtra("selectedLocPosition", clickedLocationPosition);
        intent.putExtra("selectedLocInfo", list.get(clickedLocationPosition));
        intent.putExtra("selectedLocation", selectedLocation);
        startActivity(intent);

    }

    /**
     * Sends every location and the first location's coordinates to the full-screen map; the gas
     * station list is not passed.
     */
    private void startLocationMapActivity(){
        Intent intent = new Intent(this, LocationMapActivity.class);
        intent.putExtra("list", list);
        intent.putExtra("gstLat", gstLat);
        intent.putExtra("gstLng", gstLng);
        startActivity(intent);
    }
}
