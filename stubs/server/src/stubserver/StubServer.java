// Stand-in for the company server (logon_device, load_settings, load_image, save_tracks) and the vision
// server (face_identify) that the app calls through ScanRestApi, Person and VerifixRestApi. Plain JDK
// HTTP server on 127.0.0.1; users, company settings, persons and photos come from a data folder
// (stubs/server/data); the marks it receives are kept per instance, printed and appended to a file.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> companies = new HashMap<>();      // group_id -> settings
    private final Map<String, byte[]> photos = new HashMap<>();             // sha -> file bytes
    private final Map<String, double[]> photoVectors = new HashMap<>();     // sha -> face vector
    private final List<JsonObject> tracks = new ArrayList<>();
    private final Map<String, byte[]> trackImages = new LinkedHashMap<>();  // track_id -> JPEG
    private final File outDir;
    private HttpServer http;
    private ExecutorService executor;

    private StubServer(File dataDir, File outDir) throws IOException {
        this.outDir = outDir;
        for (JsonElement e : read(new File(dataDir, "users.json"))) users.add(e.getAsJsonObject());
        for (JsonElement e : read(new File(dataDir, "companies.json"))) {
            JsonObject company = e.getAsJsonObject();
            for (JsonElement p : company.getAsJsonArray("persons")) {
                JsonObject person = p.getAsJsonObject();
                JsonArray shas = new JsonArray();
                for (JsonElement name : person.getAsJsonArray("photos")) {
                    byte[] bytes = Files.readAllBytes(new File(dataDir, "photos/" + name.getAsString()).toPath());
                    String sha = sha256(bytes);
                    photos.put(sha, bytes);
                    photoVectors.put(sha, FaceMatch.vector(ImageIO.read(new ByteArrayInputStream(bytes))));
                    shas.add(sha);
                }
                person.remove("photos");
                person.add("cv_photos", shas);
            }
            companies.put(company.get("group_id").getAsString(), company);
        }
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, new File("target/stub-server"));
    }

    /** Starts on 127.0.0.1 (port 0 = a free port); received marks are appended to outDir/tracks.jsonl. */
    public static StubServer start(int port, File dataDir, File outDir) throws IOException {
        StubServer s = new StubServer(dataDir, outDir);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.http.setExecutor(s.executor);
        s.http.start();
        System.out.println("StubServer listening on " + s.url() + ", data " + dataDir + ", marks in " + outDir);
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, new File(args.length > 1 ? args[1] : "stubs/server/data"));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The stored marks, each with the track type the server gave it. */
    public synchronized List<JsonObject> tracks() {
        return new ArrayList<>(tracks);
    }

    /** The JPEG sent with a mark, or null when it came without one. */
    public synchronized byte[] trackImage(String trackId) {
        return trackImages.get(trackId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().toString();  // the raw form keeps a "//b/..." path whole
            int q = raw.indexOf('?');
            String path = URLDecoder.decode(q < 0 ? raw : raw.substring(0, q), StandardCharsets.UTF_8)
                    .replaceFirst("^/+", "/");
            Map<String, String> query = new HashMap<>();
            if (q >= 0) {
                for (String kv : raw.substring(q + 1).split("&")) {
                    String[] p = kv.split("=", 2);
                    query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                            p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                }
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            switch (path) {
                case "/b/core/s:logon_device": logon(ex, body); break;
                case "/b/vx/es/timepad:load_settings": loadSettings(ex); break;
                case "/b/core/m:load_image": loadImage(ex, query); break;
                case "/b/vx/es/timepad:save_tracks": saveTracks(ex, body); break;
                case "/tensor&face_identify": faceIdentify(ex, query, body); break;
                default: send(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void logon(HttpExchange ex, byte[] body) throws IOException {
        JsonArray args = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonObject u : users) {
            if (u.get("login").getAsString().equals(args.get(0).getAsString())
                    && u.get("password").getAsString().equals(args.get(1).getAsString())) {
                JsonArray answer = new JsonArray();
                answer.add(u.get("user_id"));
                answer.add(u.get("user_name"));
                answer.add(u.get("token"));
                send(ex, 200, "application/json", answer.toString());
                return;
            }
        }
        send(ex, 400, "text/plain", "no data found: wrong login or password");
    }

    /** The user of the request's token header, or null after answering 401. */
    private JsonObject user(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("token");
        for (JsonObject u : users) {
            if (u.get("token").getAsString().equals(token)) return u;
        }
        send(ex, 401, "text/plain", "unknown token");
        return null;
    }

    private void loadSettings(HttpExchange ex) throws IOException {
        JsonObject user = user(ex);
        if (user == null) return;
        JsonObject settings = companies.get(user.get("group_id").getAsString()).deepCopy();
        settings.addProperty("server_url", url());
        send(ex, 200, "application/json", settings.toString());
    }

    private void loadImage(HttpExchange ex, Map<String, String> query) throws IOException {
        if (user(ex) == null) return;
        byte[] bytes = photos.get(query.get("sha"));
        if (bytes == null) {
            send(ex, 404, "text/plain", "no photo " + query.get("sha"));
            return;
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        int w = Integer.parseInt(query.getOrDefault("width", "" + img.getWidth()));
        int h = Integer.parseInt(query.getOrDefault("height", "" + img.getHeight()));
        double scale = Math.min(1.0, Math.min((double) w / img.getWidth(), (double) h / img.getHeight()));
        if (scale < 1.0) {
            int sw = Math.max(1, (int) (img.getWidth() * scale)), sh = Math.max(1, (int) (img.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
            scaled.getGraphics().drawImage(img.getScaledInstance(sw, sh, Image.SCALE_AREA_AVERAGING), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", out);
            bytes = out.toByteArray();
        }
        send(ex, 200, "image/png", bytes);
    }

    private void saveTracks(HttpExchange ex, byte[] body) throws IOException {
        if (user(ex) == null) return;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] json = body, image = null;
        if (type != null && type.startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(type, body);
            json = parts.get("param");
            image = parts.get("image");
            if (image != null && image.length == 0) image = null;  // an empty part (a mark without photo) is no image
        }
        if (json == null) {
            send(ex, 400, "text/plain", "part param missing");
            return;
        }
        JsonArray list = JsonParser.parseString(new String(json, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("tracks");
        JsonArray ids = new JsonArray(), types = new JsonArray();
        synchronized (this) {
            for (JsonElement e : list) {
                String id = e.getAsJsonObject().get("track_id").getAsString();
                if (tracks.stream().anyMatch(t -> t.get("track_id").getAsString().equals(id))) {
                    send(ex, 400, "text/plain", "dup val on index: track_id " + id + " is already stored");
                    return;
                }
            }
            for (JsonElement e : list) {
                JsonObject t = e.getAsJsonObject().deepCopy();
                String id = t.get("track_id").getAsString();
                if (t.get("track_type") == null || t.get("track_type").isJsonNull()) {
                    String last = null;
                    for (JsonObject old : tracks) {
                        if (old.get("person_id").getAsString().equals(t.get("person_id").getAsString())) {
                            last = old.get("track_type").getAsString();
                        }
                    }
                    t.addProperty("track_type", "I".equals(last) ? "O" : "I");
                }
                tracks.add(t);
                if (image != null) trackImages.put(id, image);
                ids.add(id);
                types.add(t.get("track_type"));
                record(t, image);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("track_ids", ids);
        answer.add("track_types", types);
        send(ex, 200, "application/json", answer.toString());
    }

    private void record(JsonObject track, byte[] image) throws IOException {
        String id = track.get("track_id").getAsString();
        System.out.println("StubServer mark: " + track + (image == null ? "" : " + image of " + image.length + " bytes"));
        if (outDir == null) return;
        outDir.mkdirs();
        Files.writeString(new File(outDir, "tracks.jsonl").toPath(), track + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (image != null) Files.write(new File(outDir, id + ".jpg").toPath(), image);
    }

    private void faceIdentify(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException {
        JsonObject company = companies.get(query.get("group_id"));
        if (company == null) {
            send(ex, 404, "text/plain", "unknown group_id " + query.get("group_id"));
            return;
        }
        byte[] image = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body).get("image");
        BufferedImage img = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        Rectangle box = img == null ? null : FaceMatch.faceBox(img);
        double[] v = box == null ? null : FaceMatch.vector(img, box);
        JsonArray answer = new JsonArray();
        if (v != null) {
            JsonObject best = null;
            double bestSim = -2;
            for (JsonElement p : company.getAsJsonArray("persons")) {
                for (JsonElement sha : p.getAsJsonObject().getAsJsonArray("cv_photos")) {
                    double[] pv = photoVectors.get(sha.getAsString());
                    double sim = pv == null ? -2 : FaceMatch.similarity(v, pv);
                    if (sim > bestSim) {
                        bestSim = sim;
                        best = p.getAsJsonObject();
                    }
                }
            }
            boolean find = bestSim >= FaceMatch.THRESHOLD;
            JsonObject item = new JsonObject();
            item.add("find_person", result(find, box, find ? best : null));
            item.add("max_near_person", result(find, box, best));
            answer.add(item);
        }
        send(ex, 200, "application/json", answer.toString());
    }

    private static JsonObject result(boolean find, Rectangle box, JsonObject person) {
        JsonObject bbox = new JsonObject();
        bbox.addProperty("top", box.y);
        bbox.addProperty("right", box.x + box.width);
        bbox.addProperty("bottom", box.y + box.height);
        bbox.addProperty("left", box.x);
        JsonObject r = new JsonObject();
        r.addProperty("find", find);
        r.add("bbox", bbox);
        r.addProperty("name", person == null ? "" : person.get("name").getAsString());
        r.addProperty("person_id", person == null ? "" : person.get("person_id").getAsString());
        return r;
    }

    /** Parts of a multipart/form-data body by their name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!m.find()) return parts;
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;  // past the delimiter and its CRLF, or "--" at the end
            int next = indexOf(body, delim, start);
            int head = indexOf(body, blank, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) parts.put(name.group(1), java.util.Arrays.copyOfRange(body, head + 4, next - 2));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static JsonArray read(File f) throws IOException {
        return JsonParser.parseString(Files.readString(f.toPath())).getAsJsonArray();
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
