/*
 * Drives the map screen under Robolectric and reads its markers back from the map fragment's view,
 * where each non-Button child is a TextView whose text is the marker title. The first test checks
 * the markers built from the bundled adviser array and the detail panel that a tap opens. The
 * other two call searchHere, which grants a location at 48.2/16.37, stores the search address in
 * the default shared preferences and taps search. They then pump the main looper with awaitMarkers
 * until the results from that address turn into markers. Each test expects exactly one marker
 * beyond the listed advisers or offices; the search test shows it carries the app name.
 */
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

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.PlacesStandIn;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void mapShowsMarkerPerBundledAdviserAndTapShowsDetails() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Runs the work that setup posted to the main looper, so the markers exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        String[] advisers = activity.getResources().getStringArray(R.array.steuerberater);
        List<String> titles = markerTitles(activity);
        for (String adviser : advisers) {
            // Each array entry is a semicolon-separated record: its first field is the marker
            // title and, as the tap check below shows, its second is the location text.
            assertTrue(titles.contains(adviser.split(";")[0]));
        }
        // There must be exactly one marker more than the array has entries.
        assertEquals(advisers.length + 1, titles.size());

        // Uses the second entry, so the array needs at least two.
        String[] second = advisers[1].split(";");
        markerRow(activity, second[0]).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.general).getVisibility());
        assertEquals(second[1], ((TextView) activity.findViewById(R.id.loc)).getText().toString());
        // For this entry the mail field shows the placeholder "-".
        assertEquals("-", ((TextView) activity.findViewById(R.id.mail)).getText().toString());
    }

    @Test
    public void searchWidensRadiusAndFollowsNextPage() throws Exception {
        try (PlacesStandIn places = new PlacesStandIn()) {
            // 25 offices 150 m away, beyond the first 100 m radius: 20 on the first page, 5 on the next.
            for (int i = 0; i < 25; i++) {
                places.add("Kanzlei " + i, "Gasse " + i, "accounting", 48.2 + 0.00135, 16.37);
            }
            // This place sits at the device's own position but is not an accounting office; the
            // expected count of 26 leaves no room for it.
            places.add("Bäckerei", "Gasse 99", "bakery", 48.2, 16.37);
            MapsActivity activity = searchHere(places.searchUrl());

            // 26 is the 25 offices plus the marker titled with the app name.
            List<String> titles = awaitMarkers(activity, 26);
            assertEquals(26, titles.size());
            assertTrue(titles.contains(activity.getString(R.string.app_name)));
            assertTrue(titles.contains("Kanzlei 24"));
        }
    }

    @Test
    public void placeThatCannotBeReadIsLeftOut() throws Exception {
        String body = "{\"results\":[" + place("Ohne Adresse", null) + "," + place("Kanzlei A", "Gasse 1") + ","
                + place("Kanzlei B", "Gasse 2") + "]}";
        // Port 0 lets the system pick a free loopback port, which is read back below through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request, on any path, gets the same three results, and the first of them has no
        // formatted_address.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            MapsActivity activity = searchHere("http://127.0.0.1:" + server.getAddress().getPort() + "/search?");
            // 3 is the two readable offices plus the one extra marker; the place without an
            // address adds none.
            List<String> titles = awaitMarkers(activity, 3);
            assertEquals(3, titles.size());
            assertTrue(titles.contains("Kanzlei A") && titles.contains("Kanzlei B"));
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    private static String place(String name, String address) {
        // For example, place("Kanzlei A", "Gasse 1") gives a result at 48.2/16.37 ending in
        // ,"formatted_address":"Gasse 1"}, while a null address leaves that key out.
        return "{\"name\":\"" + name + "\",\"reference\":\"r\",\"geometry\":{\"location\":{\"lat\":48.2,\"lng\":16.37}}"
                + (address == null ? "" : ",\"formatted_address\":\"" + address + "\"") + "}";
    }

    /** Grants the location at 48.2/16.37, points the app at the search address, opens the map and taps search. */
    private static MapsActivity searchHere(String searchUrl) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission, the enabled GPS provider and the simulated fix are all set up before the
        // activity is built below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.2);
        here.setLongitude(16.37);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);
        // commit writes synchronously, so the address is stored before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("places_search_url", searchUrl).commit();
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Lets the startup work finish before the search tap.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.maps_search).performClick();
        return activity;
    }

    /** Runs the main looper until the map shows count markers; no turn of it may hold the UI thread a second. */
    private static List<String> awaitMarkers(MapsActivity activity, int count) throws InterruptedException {
        // Runs at most 300 rounds of 100 ms looper time, each followed by 50 ms of real sleep that
        // gives background threads time to post their results. It returns the titles even if the
        // count is never reached, so the callers' size assertions catch a shortfall.
        for (int i = 0; i < 300 && markerTitles(activity).size() < count; i++) {
            long start = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue("UI thread held", System.nanoTime() - start < 1_000_000_000L);
            Thread.sleep(50);
        }
        return markerTitles(activity);
    }

    private static List<String> markerTitles(MapsActivity activity) {
        List<String> titles = new ArrayList<>();
        ViewGroup map = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Buttons in the map view are not markers and are skipped; every other child is cast
            // to TextView.
            if (!map.getChildAt(i).getClass().equals(android.widget.Button.class)) {
                titles.add(((TextView) map.getChildAt(i)).getText().toString());
            }
        }
        return titles;
    }

    private static View markerRow(MapsActivity activity, String title) {
        ViewGroup map = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Casts every child, Buttons included, which works because Button is a subclass of
            // TextView.
            if (((TextView) map.getChildAt(i)).getText().toString().equals(title)) {
                return map.getChildAt(i);
            }
        }
        // The missing title becomes the failure message.
        throw new AssertionError(title);
    }
}
