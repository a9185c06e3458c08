/*
 * Checks the branch-location flow under Robolectric, logged in before every test, from the typed
 * or current place to the result list, branch details and maps. `results` starts the result screen
 * directly with the extras the search screen would pass, and `map` fetches its GoogleMap so tests
 * can count markers and read the camera. The tests cover the branches and their markers, gas
 * stations within a radius, an empty result, the full-screen map, and a granted or refused
 * location permission.
 */
package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.norsavio.aerovisionrentacar.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationTest extends AppTest {
    /**
     * Runs before each test, so every screen here opens logged in.
     */
    @Before
    public void logInMaria() throws Exception {
        logIn("maria.lopez", "Maria2026");
    }

    @Test
    public void typedCityListsItsBranchesWithOneMarkerEach() throws Exception {
        LocationActivity search = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class));
        ((EditText) search.findViewById(R.id.edtLocation)).setText("San Juan");
        search.findViewById(R.id.btnSearch).performClick();
        Intent intent = Screens.next();
        assertEquals("San Juan", intent.getStringExtra("selectedLocation"));

        LocationResultActivity result = Screens.start(intent);
        // San Juan has three branches, and each gets one marker on the map.
        assertEquals(3, ((RecyclerView) result.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(Screens.texts(result).contains("1. San Juan Airport - (Pelicar Rentals)"));
        assertEquals(3, map(result).getMarkers().size());
    }

    @Test
    public void gasStationButtonAddsTheStationsWithinTheRadius() throws Exception {
        LocationResultActivity result = results("San Juan");
        result.findViewById(R.id.fabGasStation).performClick();
        Screens.settle();

        List<String> titles = new ArrayList<>();
        for (Marker marker : map(result).getMarkers()) titles.add(marker.getTitle());
        // The three branch markers come first, so the sublist from index 3 holds only the
        // stations; sorting it frees the check from the order the stations arrive in.
        List<String> stations = titles.subList(3, titles.size());
        Collections.sort(stations);
        assertEquals(List.of("Fuelpoint Isla Verde", "Gasolinera Baldorioty", "Petromar Santurce"), stations);
    }

    @Test
    public void noGasStationWithinTheRadiusShowsItsToast() throws Exception {
        LocationResultActivity result = results("Tocumen");
        result.findViewById(R.id.fabGasStation).performClick();
        Screens.settle();

        assertEquals("No gas station found!", ShadowToast.getTextOfLatestToast());
        // Only the single Tocumen branch marker remains, since no station was added.
        assertEquals(1, map(result).getMarkers().size());
    }

    @Test
    public void branchRowOpensItsDetails() throws Exception {
        LocationResultActivity result = results("Miami");
        // the third row is below the screen: bind one for it as the list would on scrolling
        RecyclerView list = result.findViewById(R.id.recyclerView);
        // View type 0 and position 2 bind the third branch, Brickell, together with its click
        // handling, as scrolling would.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 2);
        row.itemView.performClick();

        // The details screen is started from the intent that the row's click produced.
        LocationSelectActivity details = Screens.start(Screens.next());
        List<String> texts = Screens.texts(details);
        assertTrue(texts.contains("3. Brickell - (Vantoro Cars)"));
        assertTrue(texts.contains(details.getString(R.string.location_code) + ": BRK-V"));
        assertTrue(texts.contains("801 Brickell Ave"));
    }

    @Test
    public void fullScreenMapShowsEveryBranchCentredOnTheFirst() throws Exception {
        LocationResultActivity result = results("Miami");
        result.findViewById(R.id.fabFullScreen).performClick();

        LocationMapActivity map = Screens.start(Screens.next());
        GoogleMap googleMap = map(map);
        assertEquals(3, googleMap.getMarkers().size());
        // The camera is centred on the first branch's latitude, 25.7959.
        assertEquals(25.7959, googleMap.getCameraTarget().latitude, 1e-9);
        // The third marker's longitude is -80.1917, so every branch is on the map.
        assertEquals(-80.1917, googleMap.getMarkers().get(2).getPosition().longitude, 1e-9);
    }

    @Test
    public void placeWithNoBranchOrAFailedSearchShowsTheNoLocationLayout() throws Exception {
        LocationResultActivity result = results("Madrid");

        // Madrid has no branch: the no-location layout is visible and the list is gone.
        assertEquals(View.VISIBLE, result.findViewById(R.id.layoutNoLocation).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.recyclerView).getVisibility());

        // A null location-detail reply makes San Juan, which has branches, show the no-location
        // layout as well.
        server.answerNext("location-detail", null);
        assertTrue(results("San Juan").findViewById(R.id.layoutNoLocation).isShown());
    }

    @Test
    public void grantedPermissionSearchesNearTheLastKnownLocation() throws Exception {
        // Granted permission plus a last known GPS fix at 18.44, -66.01; the search intent must
        // carry exactly those coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(18.44);
        location.setLongitude(-66.01);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        LocationActivity search = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class));
        search.findViewById(R.id.btnMyLocation).performClick();
        Intent intent = Screens.next();
        assertEquals(18.44, intent.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-66.01, intent.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void refusedPermissionShowsTheAlert() throws Exception {
        // With the permission denied, the tap only requests it, using the code from AppConfig.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationActivity search = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class));
        search.findViewById(R.id.btnMyLocation).performClick();
        assertEquals(AppConfig.ACCESS_FINE_LOCATION_PERMISSION_CODE, shadowOf(search).getLastRequestedPermission().requestCode);

        // Delivers a refusal for that same code, which must bring up the permission alert.
        search.onRequestPermissionsResult(AppConfig.ACCESS_FINE_LOCATION_PERMISSION_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(search.getString(R.string.location_permission_title), shadowOf(alert).getTitle().toString());
    }

    private static LocationResultActivity results(String place) throws Exception {
        // Coordinates of 0.0 are passed along with the place, so the result test depends on the
        // place name alone.
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), LocationResultActivity.class)
                .putExtra("selectedLocation", place).putExtra("latitude", 0.0).putExtra("longitude", 0.0));
    }

    private static GoogleMap map(FragmentActivity activity) {
        // A one-element array lets the lambda store the map, and settling runs the async callback
        // before return; if it never runs, null comes back.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Screens.settle();
        return map[0];
    }
}
