// Stand-in for the Google Places Text Search web service (can't be had here): answers
// place/textsearch/json over places added to it, by type, within the radius around the location,
// nearest first, in pages of 20 with next_page_token. The app is pointed at it with the
// default-preference "places_search_url" (set to searchUrl()).
package standin;

import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers Places text-search requests from places added to an in-memory list: requests without a
 * key are denied, a first request keeps places of the given type within the radius of the
 * location, nearest first, and results past twenty wait under a page token that works once.
 */
public class PlacesStandIn extends LocalServer {

    private static final int PAGE_SIZE = 20;

    private final List<JsonObject> places = new ArrayList<>();
    private final Map<String, List<JsonObject>> pages = new HashMap<>();
    private int nextToken = 1;

    public PlacesStandIn() throws IOException {
        super();
    }

    /** The text-search address to give the app. */
    public String searchUrl() {
        return baseUrl() + "maps/api/place/textsearch/json?";
    }

    public synchronized void add(String name, String address, String type, double lat, double lng) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonArray types = new JsonArray();
        types.add(type);
        JsonObject place = new JsonObject();
        place.addProperty("name", name);
        place.addProperty("vicinity", address);
        place.addProperty("formatted_address", address);
        place.addProperty("reference", "ref" + places.size());
        place.add("geometry", geometry);
        place.add("types", types);
        places.add(place);
    }

    @Override
    synchronized Response answer(String method, String path, Map<String, String> query, byte[] body, HttpExchange exchange) {
        if (!path.equals("/maps/api/place/textsearch/json")) {
            return Response.json(404, "{}");
        }
        JsonObject answer = new JsonObject();
        answer.add("results", new JsonArray());
        if (query.getOrDefault("key", "").isEmpty()) {
            answer.addProperty("status", "REQUEST_DENIED");
            answer.addProperty("error_message", "You must use an API key to authenticate each request.");
            return Response.json(200, answer.toString());
        }
        List<JsonObject> found;
        if (query.containsKey("pagetoken")) {
            found = pages.remove(query.get("pagetoken"));
            if (found == null) {
                answer.addProperty("status", "INVALID_REQUEST");
                return Response.json(200, answer.toString());
            }
        } else {
            found = search(query);
        }
        for (JsonObject place : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
            answer.getAsJsonArray("results").add(place);
        }
        if (found.size() > PAGE_SIZE) {
            String token = "page" + nextToken++;
            pages.put(token, new ArrayList<>(found.subList(PAGE_SIZE, found.size())));
            answer.addProperty("next_page_token", token);
        }
        answer.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return Response.json(200, answer.toString());
    }

    private List<JsonObject> search(Map<String, String> query) {
        String[] center = query.getOrDefault("location", "0,0").split(",");
        double lat = Double.parseDouble(center[0]);
        double lng = Double.parseDouble(center[1]);
        double radius = Double.parseDouble(query.getOrDefault("radius", "50000"));
        // Only type and location are matched: this stub ignores the query text, unlike the Places
        // service, which searches on it.
        String type = query.get("type");
        List<JsonObject> found = new ArrayList<>();
        Map<JsonObject, Float> distances = new HashMap<>();
        for (JsonObject place : places) {
            JsonObject location = place.getAsJsonObject("geometry").getAsJsonObject("location");
            float[] distance = new float[1];
            Location.distanceBetween(lat, lng, location.get("lat").getAsDouble(), location.get("lng").getAsDouble(), distance);
            boolean typed = type == null || place.getAsJsonArray("types").toString().contains("\"" + type + "\"");
            if (typed && distance[0] <= radius) {
                found.add(place);
                distances.put(place, distance[0]);
            }
        }
        found.sort(Comparator.comparing(distances::get));
        return found;
    }
}
