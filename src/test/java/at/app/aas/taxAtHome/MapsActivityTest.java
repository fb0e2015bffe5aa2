package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.PlacesStandIn;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void mapShowsMarkerPerBundledAdviserAndTapShowsDetails() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String[] advisers = activity.getResources().getStringArray(R.array.steuerberater);
        List<String> titles = markerTitles(activity);
        for (String adviser : advisers) {
            assertTrue(titles.contains(adviser.split(";")[0]));
        }
        assertEquals(advisers.length + 1, titles.size());

        String[] second = advisers[1].split(";");
        markerRow(activity, second[0]).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.general).getVisibility());
        assertEquals(second[1], ((TextView) activity.findViewById(R.id.loc)).getText().toString());
        assertEquals("-", ((TextView) activity.findViewById(R.id.mail)).getText().toString());
    }

    @Test
    public void searchWidensRadiusAndFollowsNextPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.2);
        here.setLongitude(16.37);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);

        try (PlacesStandIn places = new PlacesStandIn()) {
            // 25 offices 150 m away, beyond the first 100 m radius: 20 on the first page, 5 on the next.
            for (int i = 0; i < 25; i++) {
                places.add("Kanzlei " + i, "Gasse " + i, "accounting", 48.2 + 0.00135, 16.37);
            }
            places.add("Bäckerei", "Gasse 99", "bakery", 48.2, 16.37);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("places_search_url", places.searchUrl()).commit();
            MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            activity.findViewById(R.id.maps_search).performClick();
            for (int i = 0; i < 300 && markerTitles(activity).size() < 26; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            List<String> titles = markerTitles(activity);
            assertEquals(26, titles.size());
            assertTrue(titles.contains(activity.getString(R.string.app_name)));
            assertTrue(titles.contains("Kanzlei 24"));
        }
    }

    private static List<String> markerTitles(MapsActivity activity) {
        List<String> titles = new ArrayList<>();
        ViewGroup map = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (!map.getChildAt(i).getClass().equals(android.widget.Button.class)) {
                titles.add(((TextView) map.getChildAt(i)).getText().toString());
            }
        }
        return titles;
    }

    private static View markerRow(MapsActivity activity, String title) {
        ViewGroup map = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (((TextView) map.getChildAt(i)).getText().toString().equals(title)) {
                return map.getChildAt(i);
            }
        }
        throw new AssertionError(title);
    }
}
