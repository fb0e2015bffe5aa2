/*
 * Shows a map with markers for the offices in a string-array resource, and searches an online
 * places text search around the device's location, adding a marker for each result. A search
 * starts from the location button or suche and resets the shared search state. If the device has
 * moved, it builds a URL, downloads it in DownloadTask and hands the text to PlacesParseTask,
 * which parses it in the background and draws markers on the UI thread. Parsing then schedules
 * either a follow-up page by its token or a new search with a doubled radius. The static fields
 * hold the map, location, token, radius multiplier and firstSearch flag so the static tasks and
 * delayed callbacks can reach them, which means onCreate and onMapReady must have run before any
 * search.
 */
package at.app.aas.taxAtHome;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import analytics.AnalyticsTracker;

import report.LocationHelper;
import report.PermissionHelper;

import security.KeyBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity
        implements GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationClickListener {

    private static final String TAG = MapsActivity.class.getSimpleName();
    /**
     * True while the search is in its location-and-radius phase, when buildPlacesUrl adds
     * location, radius and type; otherwise only the page token is sent. It also gates radius
     * widening in PlacesParseTask and is set back to true only by onMyLocationButtonClick.
     */
    private static boolean firstSearch = true;

    // parts to build google api key
    private static String keyPartB;
    private static String keyPartA;
    private static String keyPartC;
    private static String keyPartD;

    /** Text Search address, from the default-preference "places_search_url". */
    private static String placesSearchUrl;

    private static AnalyticsTracker analytics;

    /**
     * Static so the static tasks and Handler callbacks can add markers; it is assigned in
     * onMapReady and is null before that.
     */
    private static GoogleMap map;
    /**
     * Marker at the search position; onMarkerClick compares taps against it to show ownInfoLayout
     * instead of the office panel.
     */
    private Marker ownMarker;
    /**
     * Last tapped marker; a second tap on the same marker hides both panels and clears this.
     */
    private Marker selectedMarker = null;

    /**
     * Set when the location permission is refused, then read and cleared in onResumeFragments.
     */
    private boolean locationPermissionDenied = false;
    private RelativeLayout ownInfoLayout;
    private LinearLayout infoPanel;

    /**
     * Resource lines split on ';': field 0 is the title, fields 1 to 5 fill the loc, open, web,
     * mail and phone views in onMarkerClick (field 2 is also the marker snippet), and fields 6 and
     * 7 are latitude and longitude.
     */
    private static String[] officeEntries;

    /**
     * Position the current search runs around; the page and widening searches reuse it rather than
     * asking for a new fix.
     */
    private static Location currentLocation;
    /**
     * Token for the next result page, rewritten by every parse; null means no further page is
     * requested.
     */
    private static String nextPageToken;

    /**
     * Factor over the 100 m base radius: 1, 2, 4 and so on, doubled by each widening search.
     */
    private static int searchRadiusMultiplier = 1;
    /**
     * Centre of the last search, used to skip a new search when the device has moved 100 m or
     * less.
     */
    private LatLng lastSearchLatLng = null;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The dialog is shown here rather than in onRequestPermissionsResult, where fragment
        // transactions may not yet be allowed; the flag is cleared so it appears once per refusal.
        if (locationPermissionDenied) {
            // Permission was not granted, display dialog.
            showInfoDialog();
            locationPermissionDenied = false;
        }
    }

    /**
     * Downloads one URL in the background and, back on the UI thread, passes the response text to
     * a new PlacesParseTask; after a download exception result stays null and that null is passed
     * on.
     */
    private static class DownloadTask extends AsyncTask<String, Integer, String> {
        String result = null;
        @Override
        protected String doInBackground(String...url) {
            try{
                result = downloadUrl(url[0]);
            }catch(Exception e){
                Log.d("Background Task", e.toString());
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            PlacesParseTask taskParse = new PlacesParseTask();
            taskParse.execute(result );
        }
    }

    /**
     * Reads the whole response body into one string, joining lines without separators, which is
     * harmless for JSON. Errors from openConnection or connect are thrown to the caller, a failure
     * while reading is logged and yields an empty string, and the finally block disconnects once
     * connected.
     */
    private static String downloadUrl(String strUrl) throws IOException {
        String data = "";
        URL url = new URL(strUrl);
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        urlConnection.connect();
        try{
            try (InputStream inputStream = urlConnection.getInputStream()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb  = new StringBuilder();
                String line;
                while( ( line = br.readLine())  != null){
                    sb.append(line);
                }
                data = sb.toString();
                br.close();
            }
        }catch(Exception e){
            Log.d("EX downloading url", e.toString());
        }finally{
            urlConnection.disconnect();
        }
        Log.i(TAG, data);
        return data;
    }

    /**
     * Parses the response into place maps in the background and adds markers on the UI thread;
     * json, ok and the shared nextPageToken are written in doInBackground and read in
     * onPostExecute.
     */
    private static class PlacesParseTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        JSONObject json;
        boolean ok = true;
        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            List<HashMap<String, String>> places = null;
            PlacesParser placeParser = new PlacesParser();
            try{
                json = new JSONObject(jsonData[0]);

                places = placeParser.parseResults(json);
            }catch(Exception e){
                Log.d("Exception", e.toString());
            }
            // Each step has its own try block so a failure in one still lets the others run; when
            // next_page_token is absent the parser returns null, which ends the paging below.
            try {
                nextPageToken = placeParser.parseNextPageToken(json);
            } catch (Exception e){
                Log.d("Exception", e.toString());
            }
            try {
                // ok turns false only when the response carries a non-empty error_message; then no
                // markers are drawn and no further search is scheduled.
                ok = placeParser.isStatusOk(json);
            } catch (Exception e){
                Log.d("Exception", e.toString());
            }
            return places;
        }
        @Override
        protected void onPostExecute(List<HashMap<String, String>> list){
            // nothing could be downloaded or parsed
            if (list == null) {
                return;
            }
            Log.d("Map", "list size: " + list.size());
            if (ok) {
                // A single result of the first search counts as too few: it goes to the widening
                // branch, the same as an empty list. A follow-up page shows even a single place.
                if (list.size() > 1 || !firstSearch && !list.isEmpty()) {
                    for (int i = 0; i < list.size(); i++) {
                        MarkerOptions markerOptions = new MarkerOptions();

                        HashMap<String, String> place = list.get(i);
                        // parsePlaces keeps only complete maps, so lat and lng are present here as
                        // strings.
                        double lat = Double.parseDouble(place.get("lat"));
                        double lng = Double.parseDouble(place.get("lng"));
                        String name = place.get("place_name");
                        Log.d("Map", "place: " + name);
                        LatLng latLng = new LatLng(lat, lng);
                        markerOptions.position(latLng);
                        markerOptions.title(name);
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                        map.addMarker(markerOptions);
                        // The index i is the place's position within the current page, not across
                        // pages.
                        analytics.logPlace(place, i);
                    }
                    if (nextPageToken != null) {
                        // Switches buildPlacesUrl to the page-token form and blocks radius
                        // widening for the rest of this search.
                        firstSearch = false;
                        // wait 1 second before requesting the next page, without holding the UI thread
                        new Handler(Looper.getMainLooper()).postDelayed(MapsActivity::searchNextPage, 1000);
                    }
                } else {
                    // The radius is widened only before any page token has been followed, and only
                    // while the doubled radius stays within the 50 km the Places search allows. An
                    // empty follow-up page ends the search.
                    if (firstSearch && 200 * searchRadiusMultiplier <= 50000) {
                        // short pause before searching with a larger radius, without holding the UI thread
                        new Handler(Looper.getMainLooper()).postDelayed(MapsActivity::searchPlacesWithDoubledRadius, 200);
                    }
                }
            }
        }
    }

    /**
     * Reads a places text-search response; each getter that throws on a missing key is caught, so
     * every method falls back to a default instead of failing.
     */
    private static class PlacesParser {
        /**
         * A missing error_message counts as OK; only a non-empty one returns false.
         */
        private boolean isStatusOk(JSONObject json) {
            boolean status = true;
            try {
                String statusText = json.getString("error_message");
                if (!statusText.isEmpty()) {
                    Log.i(TAG, statusText);
                    status = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return status;
        }

        private String parseNextPageToken(JSONObject jsonObject) {
            String nextPageToken = null;
            try {
                nextPageToken = jsonObject.getString("next_page_token");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return nextPageToken;
        }

        private List<HashMap<String, String>> parseResults(JSONObject jObject) {
            JSONArray jPlaces = null;
            try{
                jPlaces = jObject.getJSONArray("results");
            }catch(JSONException e){
                e.printStackTrace();
            }
            return parsePlaces(jPlaces);
        }

        /**
         * Builds the list in response order, dropping places parsePlace could not read; an entry
         * whose get throws is logged and skipped.
         */
        private List<HashMap<String, String>> parsePlaces(JSONArray jPlaces){
            int placesCount = jPlaces.length();
            List<HashMap<String, String>> placesList = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> place;

            for(int i=0; i<placesCount;i++){
                try {
                    place = parsePlace((JSONObject)jPlaces.get(i));
                    // parsePlace gives an empty map for a place it could not read.
                    if (!place.isEmpty()) placesList.add(place);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return placesList;
        }

        /**
         * Values are put into the map only after every required read has succeeded, so a place
         * lacking geometry, lat, lng, reference or formatted_address yields an empty map rather
         * than a partial one. A missing or null name or vicinity falls back to "-NA-".
         */
        private HashMap<String, String> parsePlace(JSONObject jPlace){
            HashMap<String, String> place = new HashMap<String, String>();
            String placeName =  "-NA-";
            String vicinity=  "-NA-";
            String latitude = "";
            String longitude="";
            String reference="";
            String address = "";

            Log.i(TAG, String.valueOf(jPlace));
            try {
                // Extracting Place name, if available
                if(!jPlace.isNull("name")) {
                    placeName = jPlace.getString("name");
                }
                if (!jPlace.isNull("vicinity")) {
                    vicinity=jPlace.getString("vicinity");
                }
                latitude = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lat");
                longitude = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lng");
                reference = jPlace.getString("reference");
                address = jPlace.getString("formatted_address");

                place.put("place_name", placeName);
                place.put("vicinity", vicinity);
                place.put("lat", latitude);
                place.put("lng", longitude);
                place.put("reference", reference);
                place.put("address", address);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return place;
        }
    }

    /**
     * Starts a new search by clearing the token, phase flag and multiplier and taking the last
     * known location. It queries only if no search has run yet or the device is more than 100 m
     * from the previous centre: 150 m away searches again, 80 m away keeps the existing markers.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        // set variables to start new search
        nextPageToken = null;
        firstSearch = true;
        searchRadiusMultiplier = 1;

        // get new location object
        final LocationHelper locationHelper = new LocationHelper(getBaseContext());
        currentLocation = locationHelper.getLastLocation();
        if (currentLocation != null) {
            if (lastSearchLatLng != null) {
                float[] distance = new float[1];
                // distanceBetween writes the distance in metres into distance[0].
                Location.distanceBetween(lastSearchLatLng.latitude, lastSearchLatLng.longitude, currentLocation.getLatitude(), currentLocation.getLongitude(), distance);
                if (distance[0] > 100) {
                    // distance is larger than search radius, search in new location again
                    moveCameraToCurrentLocation();
                }
            } else {
                // no search started yet
                moveCameraToCurrentLocation();
            }
        } else {
            // if last location is empty, ask user to enable location function
            Toast.makeText(this, getString(R.string.your_location_toast),
                    Toast.LENGTH_LONG).show();
            // Without a location the permission is checked again and requested if it is missing.
            enableMyLocation();
        }
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    /**
     * Clearing the map removes every marker, including the resource offices added in onMapReady,
     * before the own marker is placed again at the search centre; the first query uses the 100 m
     * base radius.
     */
    private void moveCameraToCurrentLocation() {
        // move the map at current location and add own icon
        lastSearchLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        map.clear();

        ownMarker = map.addMarker(new MarkerOptions().position(lastSearchLatLng)
                .title(getString(R.string.app_name)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastSearchLatLng, 13));

        // search for consultants near current position
        String placesUrl = buildPlacesUrl(currentLocation, 100);
        DownloadTask placesTask = new DownloadTask();
        placesTask.execute(placesUrl);
    }

    /**
     * Worked sequence: the first search uses 100 m with multiplier 1, and each too-small
     * first-phase result doubles it, giving 200, 400 and so on up to 25600 m at multiplier 256;
     * then 200 * 256 = 51200 exceeds 50000 and widening stops.
     */
    private static void searchPlacesWithDoubledRadius() {
        // the radius should be doubled in each step
        searchRadiusMultiplier *= 2;

        // url for current position and doubled radius
        String placesUrl = buildPlacesUrl(currentLocation, 100 * searchRadiusMultiplier);
        DownloadTask placesTask = new DownloadTask();
        placesTask.execute(placesUrl);
    }

    /**
     * firstSearch is already false here, so buildPlacesUrl ignores the radius and sends only the
     * key and the stored token.
     */
    private static void searchNextPage() {
        String placesUrl = buildPlacesUrl(currentLocation, 100 * searchRadiusMultiplier);
        DownloadTask placesTask = new DownloadTask();
        placesTask.execute(placesUrl);
    }

    /**
     * Parameters are appended to placesSearchUrl without a separator, so it must end where the
     * query begins; the default ends in '?'. The key is assembled from the four resource parts
     * through KeyBuilder on every call.
     */
    private static String buildPlacesUrl(Location currentLocation, int radius) {
        String apiKey;
        KeyBuilder keyBuilder = new KeyBuilder();
        double lat = currentLocation.getLatitude();
        double lng = currentLocation.getLongitude();
        apiKey = keyBuilder.combine(keyPartC, keyPartA)
                + keyBuilder.combine(keyPartD, keyPartB);
        String url;
        if (firstSearch) {
            url = placesSearchUrl;
            url = url.concat("location=" + lat + "," + lng);
            url = url.concat("&radius=" + radius);
            url = url.concat("&type=accounting");
            url = url.concat("&key=" + apiKey);

        } else {
            url = placesSearchUrl;
            url = url.concat("key=" + apiKey);
            url = url.concat("&pagetoken=" + nextPageToken);
        }

        // the api key is kept out of the log
        Log.d("Map", "api: " + url.replace("key=" + apiKey, "key=***"));
        return url;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once the fragment's map is available after getMapAsync in onCreate; only from here
        // on can searches add markers.
        map = googleMap;
        // Fixed start position, also the camera centre until a search moves it.
        LatLng vienna = new LatLng(48.210033, 16.363449);
        ownMarker = map.addMarker(new MarkerOptions().position(vienna)
                .title(getString(R.string.app_name))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

        String[] accountants = getResources().getStringArray(R.array.steuerberater);
        officeEntries = accountants;
        // Each line needs at least eight ';'-separated fields, and fields 6 and 7 must parse as
        // numbers, or parseDouble throws here.
        for (String accountant : accountants) {
            String[] split = accountant.split(";");
            LatLng residence = new LatLng(Double.parseDouble(split[6]), Double.parseDouble(split[7]));
            map.addMarker(new MarkerOptions().position(residence)
                    .title(split[0])
                    .snippet(split[2])
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
        }
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(vienna, 13));

        // set listeners
        map.setOnMarkerClickListener(this);
        map.setOnMyLocationButtonClickListener(this);
        map.setOnMyLocationClickListener(this);

        // Calling this here covers the case where permission was granted before the map was ready.
        enableMyLocation();

    }

    private void showInfoDialog() {
        // Display the dialog since the permission wasn't granted.
        PermissionHelper.RationaleDialog
                .newInstance(true)
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Request code 1 must match the check in onRequestPermissionsResult; with permission but no
     * map yet nothing happens, and onMapReady calls this again.
     */
    private void enableMyLocation() {
        // Check if permissions is granted to show the map layer, otherwise we can request
        // the permissions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, 1,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else {
            if (map != null) {
                map.setMyLocationEnabled(true);
            }

        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Tapping the selected marker again hides both panels; any other tap selects the marker
        // and shows the panel for it.
        if (selectedMarker != null && selectedMarker.equals(marker)) {
            selectedMarker = null;
            infoPanel.setVisibility(View.INVISIBLE);
            ownInfoLayout.setVisibility(View.INVISIBLE);
        } else {
            if (!marker.equals(ownMarker)) {
                infoPanel.setVisibility(View.VISIBLE);
                ownInfoLayout.setVisibility(View.INVISIBLE);
                String name = marker.getTitle();
                TextView mTitle = infoPanel.findViewById(R.id.title);
                if (name != null) {
                    mTitle.setText(name);
                    if (officeEntries != null) {
                        // A line matches when it contains the title anywhere. Each non-matching
                        // line writes the placeholder texts, and the first match overwrites them
                        // and stops the loop, so a title found in no line keeps the placeholders.
                        for (String info : officeEntries) {
                            String[] entry = info.split(";");
                            if (info.contains(name)) {
                                TextView loc = infoPanel.findViewById(R.id.loc);
                                loc.setText(entry[1]);
                                TextView open = infoPanel.findViewById(R.id.open);
                                open.setText(entry[2]);
                                TextView mail = infoPanel.findViewById(R.id.mail);
                                // Only a value containing '@' is shown as mail; anything else
                                // shows '-'.
                                if (entry[4].contains("@")) {
                                    mail.setText(entry[4]);
                                } else {
                                    mail.setText("-");
                                }
                                TextView web = infoPanel.findViewById(R.id.web);
                                web.setText(entry[3]);
                                TextView phone = infoPanel.findViewById(R.id.phone);
                                phone.setText(entry[5]);
                                break;
                            } else {
                                TextView loc = infoPanel.findViewById(R.id.loc);
                                loc.setText("Lassen Sie Ihre Kanzlei eintragen");
                                TextView open = infoPanel.findViewById(R.id.open);
                                open.setText("und kommen Sie so zu neuen KlientInnen.");
                                TextView mail = infoPanel.findViewById(R.id.mail);
                                mail.setText("info@office.example");
                                TextView web = infoPanel.findViewById(R.id.web);
                                web.setText("Sie können uns jederzeit per Mail kontaktieren,");
                                TextView phone = infoPanel.findViewById(R.id.phone);
                                phone.setText("wir melden uns bei Ihnen in kürze:");
                            }
                        }
                    }
                } else {
                    mTitle.setText("");
                }
            } else {
                infoPanel.setVisibility(View.INVISIBLE);
                ownInfoLayout.setVisibility(View.VISIBLE);
            }
            // The own marker is remembered too, so tapping it a second time hides ownInfoLayout
            // again.
            selectedMarker = marker;
        }

        // We return false to indicate that we have not consumed the event and that we wish
        // for the default behavior to occur (which is for the camera to move such that the
        // marker is centered and for the marker's info window to open, if it has one).
        return false;
    }

    /**
     * Map setup is asynchronous: getMapAsync leads to onMapReady later. The static key parts,
     * search URL and tracker set here are read by the static search methods, so they must be in
     * place before any search starts.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_maps);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        Objects.requireNonNull(mapFragment);
        mapFragment.getMapAsync(this);
        ownInfoLayout = findViewById(R.id.taxAtHome);
        infoPanel = findViewById(R.id.general);

        // set google api key parts
        keyPartB = getString(R.string._ky_1);
        keyPartA = getString(R.string._tsh_1);
        keyPartC = getString(R.string._one_1);
        keyPartD = getString(R.string._two_1);
        // A stored places_search_url preference overrides the built-in endpoint.
        placesSearchUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("places_search_url", "https://maps.googleapis.com/maps/api/place/textsearch/json?");

        analytics = new AnalyticsTracker(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request made with code 1 in enableMyLocation is handled.
        if (requestCode != 1) {
            return;
        }

        if (PermissionHelper.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Permission was not granted, display dialog on resume.
            locationPermissionDenied = true;
        }
    }

    /**
     * Layout click handler that logs the event and runs the same search as the location button;
     * its return value is ignored here.
     */
    public void suche(View view) {
        analytics.logEvent("search_consultant", "MapsScreen");
        // search consultants
        onMyLocationButtonClick();
    }

    /**
     * Taps on the own-location dot are intentionally not handled.
     */
    @Override
    public void onMyLocationClick(Location location) {

    }
}
