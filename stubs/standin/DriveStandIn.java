// Stand-in for the Google Drive v3 REST server (can't be had here): keeps uploaded files in memory
// and answers the calls drive.DriveBackupHelper makes: resumable upload, list by name, download.
// The app is pointed at it with the default-preference "drive_root_url" (set to baseUrl()).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveStandIn extends LocalServer {

    private static final Pattern NAME_QUERY = Pattern.compile("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
    private static final String UPLOAD_PATH = "/upload/drive/v3/files";
    private static final String FILES_PATH = "/drive/v3/files";

    private final List<JsonObject> files = new ArrayList<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, JsonObject> pendingUploads = new HashMap<>();
    private int nextId = 1;

    public DriveStandIn() throws IOException {
        super();
    }

    /** The content of the newest stored file of that name, or null. */
    public synchronized byte[] content(String name) {
        for (int i = files.size() - 1; i >= 0; i--) {
            if (files.get(i).get("name").getAsString().equals(name)) {
                return contents.get(files.get(i).get("id").getAsString());
            }
        }
        return null;
    }

    @Override
    synchronized Response answer(String method, String path, Map<String, String> query, byte[] body, HttpExchange exchange) {
        if (path.equals(UPLOAD_PATH) && "resumable".equals(query.get("uploadType"))) {
            String uploadId = query.get("upload_id");
            if (method.equals("POST") && uploadId == null) {
                // Starts an upload: the body holds the metadata, the content follows by PUT.
                uploadId = "u" + nextId++;
                pendingUploads.put(uploadId, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                exchange.getResponseHeaders().set("Location", baseUrl() + UPLOAD_PATH.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
                return Response.json(200, "");
            }
            JsonObject file = pendingUploads.remove(uploadId);
            if (method.equals("PUT") && file != null) {
                String id = "f" + nextId++;
                file.addProperty("id", id);
                files.add(file);
                contents.put(id, body);
                return Response.json(200, file.toString());
            }
        } else if (path.equals(FILES_PATH) && method.equals("GET")) {
            // Lists the files, newest first, filtered by a "name = '...'" term of q if present.
            Matcher name = NAME_QUERY.matcher(query.getOrDefault("q", ""));
            String wanted = name.find() ? name.group(1).replaceAll("\\\\(.)", "$1") : null;
            JsonArray found = new JsonArray();
            for (int i = files.size() - 1; i >= 0; i--) {
                if (wanted == null || files.get(i).get("name").getAsString().equals(wanted)) {
                    found.add(files.get(i));
                }
            }
            JsonObject list = new JsonObject();
            list.add("files", found);
            return Response.json(200, list.toString());
        } else if (path.startsWith(FILES_PATH + "/") && method.equals("GET")) {
            String id = path.substring(FILES_PATH.length() + 1);
            if (contents.containsKey(id) && "media".equals(query.get("alt"))) {
                return new Response(200, "application/octet-stream", contents.get(id));
            }
        }
        return Response.json(404, "{\"error\":{\"code\":404,\"message\":\"File not found.\"}}");
    }
}
