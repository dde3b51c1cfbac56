// Stand-in for the app's content server (not to be had here): a small HTTP server on loopback that
// answers the app's requests from the catalogue in this folder and serves its media and images.
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET songs?index=N and videos?index=N: the next PAGE sections from the N-th on (the first
 * section is the header carousel, a section named "adds" is an ad row); past the end, one group
 * holding one track without a section, the end marker. GET more?type=0|1&section=S: that section
 * as one group. GET media/F and images/F: the files. Tracks come as the app's Track JSON.
 * PAGE is 10 sections: the lists ask for the next page only when their third-last row becomes the
 * last visible one while scrolling, so a page must be longer than a phone screen by more than
 * three rows; with 6, a w411dp-h731dp screen already shows row 4 of 6 and the next page never loads.
 */
public class ContentServer {
    static final int PAGE = 10;
    private final File dir;
    private final HttpServer server;

    public static ContentServer start(int port, File dir) throws IOException {
        return new ContentServer(port, dir);
    }

    private ContentServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        try {
            if (path.equals("songs") || path.equals("videos")) {
                List<List<JsonObject>> sections = sections(path.equals("songs") ? "music" : "video", base);
                int index = Integer.parseInt(query.get("index"));
                List<List<JsonObject>> page = new ArrayList<>();
                for (int i = index; i < index + PAGE && i < sections.size(); i++) {
                    page.add(sections.get(i));
                }
                if (page.isEmpty()) {
                    List<JsonObject> end = new ArrayList<>();
                    end.add(new JsonObject());
                    page.add(end);
                }
                send(exchange, 200, "application/json", new Gson().toJson(page).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("more")) {
                List<List<JsonObject>> page = new ArrayList<>();
                for (List<JsonObject> section : sections("1".equals(query.get("type")) ? "video" : "music", base)) {
                    if (section.get(0).get("section").getAsString().equals(query.get("section"))) {
                        page.add(section);
                    }
                }
                send(exchange, 200, "application/json", new Gson().toJson(page).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("(media|images)/[\\w.-]+") && new File(dir, path).isFile()) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(dir, path).toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The catalogue's entries of one list ("music" or "video") as Track JSON, grouped by section
     * in the catalogue's order.
     */
    private List<List<JsonObject>> sections(String list, String base) throws IOException {
        JsonObject catalogue = new Gson().fromJson(new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()), StandardCharsets.UTF_8), JsonObject.class);
        Map<String, List<JsonObject>> sections = new LinkedHashMap<>();
        int ads = 0;
        for (com.google.gson.JsonElement element : catalogue.getAsJsonArray(list)) {
            JsonObject entry = element.getAsJsonObject();
            String section = entry.get("section").getAsString();
            JsonObject track = new JsonObject();
            track.addProperty("section", section);
            if (!section.equals("adds")) {
                String media = base + "media/" + entry.get("media").getAsString();
                track.addProperty("id", entry.get("id").getAsString());
                track.addProperty("title", entry.get("title").getAsString());
                track.addProperty("album", entry.get("album").getAsString());
                track.addProperty("type", list.equals("music") ? "0" : "1");
                track.addProperty("imageHost", base + "images/");
                track.addProperty("imageName", entry.get("image").getAsString());
                track.addProperty("audioHost", base + "media/");
                // a video is played from its full URL, a track from audioHost + audioName
                track.addProperty("audioName", list.equals("music") ? entry.get("media").getAsString() : media);
            }
            sections.computeIfAbsent(section.equals("adds") ? "adds" + ads++ : section, k -> new ArrayList<>()).add(track);
        }
        return new ArrayList<>(sections.values());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
