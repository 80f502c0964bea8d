// Stand-in for the game's Highway back-end server: a small HTTP server on 127.0.0.1 answering the
// library's requests from what it was sent and from its data folder (meta/<component>.json models,
// dlc/<package>/ files, insights.json). All state lives in memory, per server instance; one line
// is printed per request.
package server;

import com.dralatec.highway.SocialEnums;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighwayServer implements HttpHandler {

    /** The sync key the server asks for on /connect until it has received it through /sync. */
    private static final String SERVER_SYNC_KEY = "levelupModel";
    /** State keys of the sync components; connect lists those a uid holds none of as "sync.<key>". */
    private static final String[] STATE_KEYS = {"rewards", "balances", "progression"};
    private static final int ALIVE_TIMEOUT_SECONDS = 60;

    private final File dataDir;
    private HttpServer server;

    private final Set<String> refusedGameKeys = new HashSet<String>();
    private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
    private final Map<String, String> deviceUids = new HashMap<String, String>();       // deviceId -> uid
    private final Map<String, JSONObject> syncedKeys = new HashMap<String, JSONObject>(); // gameKey -> payload
    private final Map<String, JSONObject> metas = new HashMap<String, JSONObject>();      // gameKey -> meta
    private final Map<String, JSONObject> states = new HashMap<String, JSONObject>();     // uid -> state
    private final Map<String, String> sessions = new HashMap<String, String>();          // uid -> deviceId syncing it
    private final Map<String, List<JSONObject>> gifts = new HashMap<String, List<JSONObject>>(); // recipient -> gifts
    private int nextGiftId = 1;

    public HighwayServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) {
        HighwayServer highwayServer = new HighwayServer(new File(args.length > 1 ? args[1] : "stubs/server/data"));
        highwayServer.start(Integer.parseInt(args[0]));
        System.out.println(highwayServer.url());
    }

    public void start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void refuseGameKey(String gameKey) {
        refusedGameKeys.add(gameKey);
    }

    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> bodies = received.get(path.replaceFirst("^/", ""));
        return bodies == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(bodies);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if ("GET".equals(method) && path.startsWith("/download/")) {
                out = download(path.substring("/download/".length()));
                type = "application/octet-stream";
            } else if ("POST".equals(method)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                out = post(path.substring(1), body).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new HttpError(405, "method not allowed");
            }
        } catch (HttpError e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = error("bad request: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            out = error(e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
        System.out.println(method + " " + path + " " + status);
    }

    private synchronized JSONObject post(String path, String text) throws JSONException, IOException {
        JSONObject body = new JSONObject(text);
        if (!received.containsKey(path)) {
            received.put(path, new ArrayList<JSONObject>());
        }
        received.get(path).add(body);

        if (refusedGameKeys.contains(body.optString("gameKey"))) {
            throw new HttpError(403, "game key refused");
        }

        String gameKey = body.optString("gameKey");
        switch (path) {
            case "connect":
                return connect(body);
            case "sync":
                JSONObject synced = syncedKeys.containsKey(gameKey) ? syncedKeys.get(gameKey) : new JSONObject();
                putAll(synced, body.getJSONObject("payload"));
                syncedKeys.put(gameKey, synced);
                return new JSONObject().put("success", true);
            case "meta":
                metas.put(gameKey, body.getJSONObject("meta"));
                return new JSONObject();
            case "events":
                return event(body);
            case "hotlanes/meta":
                return models(body);
            case "hotlanes/state/connect":
            case "hotlanes/state/send":
            case "hotlanes/state/live":
            case "hotlanes/state/touch":
            case "hotlanes/state/stop":
            case "hotlanes/state/reset":
                return state(path.substring("hotlanes/state/".length()), body);
            case "dlc/files":
                return dlcFiles(body);
            case "gifts/new":
                return newGift(body);
            case "gifts/fetch":
                return fetchGifts(body);
            case "gifts/delete":
                return deleteGift(body.getString("giftId"));
            case "insights/fetch":
                JSONObject insights = readJson(new File(dataDir, "insights.json"));
                JSONObject mine = insights.optJSONObject(body.optString("uid"));
                return new JSONObject().put("userInsights", mine != null ? mine : insights.getJSONObject("default"));
            case "query/friendsState":
                return friendsState(body);
            default:
                throw new HttpError(404, "unknown path " + path);
        }
    }

    /** uid from the first profile sent (social) or this device's uid; keys = sync keys not held yet. */
    private JSONObject connect(JSONObject body) throws JSONException {
        String uid = null;
        JSONObject profiles = body.optJSONObject("profiles");
        if (profiles != null) {
            Iterator<String> providers = profiles.keys();
            while (uid == null && providers.hasNext()) {
                String provider = providers.next();
                String profileId = profiles.optString(provider);
                if (!profileId.isEmpty()) {
                    uid = socialUid(provider, profileId);
                }
            }
        }
        if (uid == null) {
            uid = deviceUid(body);
        }

        JSONArray keys = new JSONArray();
        JSONObject synced = syncedKeys.get(body.optString("gameKey"));
        if (synced == null || !synced.has(SERVER_SYNC_KEY)) {
            keys.put(SERVER_SYNC_KEY);
        }
        return uidAnswer(uid).put("keys", keys);
    }

    /** A login names its social uid, a logout (or an event without a uid) the device's; other events name none. */
    private JSONObject event(JSONObject body) throws JSONException {
        String name = body.getString("name");
        if ("pr_login_finished".equals(name)) {
            JSONObject extra = body.getJSONObject("extra");
            return uidAnswer(socialUid(providerName(extra.getInt("provider")), extra.getString("profileId")));
        }
        if ("pr_logout_finished".equals(name) || body.optString("uid").isEmpty()) {
            return uidAnswer(deviceUid(body));
        }
        return new JSONObject();
    }

    /** Models of data/meta/<component>.json newer than the client's <component>LastUpdate. */
    private JSONObject models(JSONObject body) throws JSONException, IOException {
        JSONObject metadata = new JSONObject();
        File[] files = new File(dataDir, "meta").listFiles();
        if (files != null) {
            for (File file : files) {
                String component = file.getName().replaceFirst("\\.json$", "");
                String lastUpdateKey = component + "LastUpdate";
                if (!file.getName().endsWith(".json") || !body.has(lastUpdateKey)) {
                    continue;
                }
                JSONObject model = readJson(file);
                if (model.getLong("lastUpdate") > body.getLong(lastUpdateKey)) {
                    metadata.put(component, model);
                }
            }
        }
        return new JSONObject().put("metadata", metadata);
    }

    private JSONObject state(String operation, JSONObject body) throws JSONException {
        String uid = body.getString("uid");
        JSONObject state = states.containsKey(uid) ? states.get(uid) : new JSONObject();
        String deviceId = body.optString("deviceId");
        if (sessions.containsKey(uid) && !sessions.get(uid).equals(deviceId)) {
            throw new HttpError(409, "user already connected on another device");
        }
        if ("stop".equals(operation)) {
            sessions.remove(uid);
        }
        if ("connect".equals(operation)) {
            sessions.put(uid, deviceId);
            JSONArray needed = new JSONArray();
            for (String key : STATE_KEYS) {
                if (!state.has(key)) {
                    needed.put("sync." + key);
                }
            }
            return new JSONObject().put("state", new JSONObject(state.toString()))
                    .put("needed", needed).put("aliveTimeout", ALIVE_TIMEOUT_SECONDS);
        } else if ("send".equals(operation)) {
            for (String key : STATE_KEYS) {
                if (body.has(key)) {
                    state.put(key, body.getJSONObject(key));
                }
            }
            states.put(uid, state);
        } else if ("reset".equals(operation)) {
            states.remove(uid);
        } else if ("live".equals(operation) && body.getString("name").matches("sync_[cg]_balance_changed")) {
            // A balance change updates the stored balances of that uid.
            JSONObject extra = body.getJSONObject("extra");
            JSONObject balances = state.optJSONObject("balances");
            if (balances != null) {
                JSONObject item = balances.optJSONObject(extra.getString("itemId"));
                balances.put(extra.getString("itemId"), (item != null ? item : new JSONObject()).put("balance", extra.getInt("balance")));
            }
        }
        return new JSONObject();
    }

    /** Compares the client's package (id, files, lastUpdate) with data/dlc/<id>/. */
    private JSONObject dlcFiles(JSONObject body) throws JSONException, IOException {
        JSONObject clientPackage = body.getJSONObject("package");
        String id = clientPackage.getString("id");
        File dir = new File(dataDir, "dlc/" + id);
        if (id.isEmpty() || id.contains("/") || id.contains("..") || !dir.isDirectory()) {
            throw new HttpError(404, "unknown package " + id);
        }
        long clientLastUpdate = clientPackage.optLong("lastUpdate", -1);
        Set<String> clientFiles = new HashSet<String>();
        JSONArray files = clientPackage.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            clientFiles.add(files.getString(i));
        }

        long lastUpdate = 0;
        JSONArray download = new JSONArray();
        Set<String> serverFiles = new HashSet<String>();
        for (Path file : packageFiles(dir.toPath())) {
            String relative = dir.toPath().relativize(file).toString().replace(File.separatorChar, '/');
            String localUrl = "dralatec/dlc/" + id + "/" + relative;
            long modified = file.toFile().lastModified();
            serverFiles.add(localUrl);
            lastUpdate = Math.max(lastUpdate, modified);
            if (!clientFiles.contains(localUrl) || modified > clientLastUpdate) {
                download.put(new JSONObject().put("localUrl", localUrl)
                        .put("downloadUrl", url() + "/download/" + id + "/" + relative));
            }
        }
        JSONArray delete = new JSONArray();
        for (String clientFile : clientFiles) {
            if (!serverFiles.contains(clientFile)) {
                delete.put(clientFile);
            }
        }
        return new JSONObject().put("lastUpdate", lastUpdate).put("download", download).put("delete", delete);
    }

    private byte[] download(String packageFile) throws IOException {
        File root = new File(dataDir, "dlc").getCanonicalFile();
        File file = new File(root, packageFile).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            throw new HttpError(404, "no such file " + packageFile);
        }
        return Files.readAllBytes(file.toPath());
    }

    private JSONObject newGift(JSONObject body) throws JSONException {
        String giftId = "gift-" + nextGiftId++;
        JSONObject gift = new JSONObject().put("giftId", giftId)
                .put("fromUid", body.getString("uid"))
                .put("toProvider", body.getInt("toProvider"))
                .put("toProfileId", body.getString("toProfileId"))
                .put("payload", body.getJSONObject("payload"));
        String recipient = gift.getInt("toProvider") + ":" + gift.getString("toProfileId");
        if (!gifts.containsKey(recipient)) {
            gifts.put(recipient, new ArrayList<JSONObject>());
        }
        gifts.get(recipient).add(gift);
        return new JSONObject().put("giftId", giftId);
    }

    private JSONObject fetchGifts(JSONObject body) throws JSONException {
        JSONArray pending = new JSONArray();
        JSONArray providers = body.getJSONArray("providers");
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.getJSONObject(i);
            List<JSONObject> recipientGifts = gifts.get(provider.getInt("toProvider") + ":" + provider.getString("toProfileId"));
            if (recipientGifts != null) {
                for (JSONObject gift : recipientGifts) {
                    pending.put(gift);
                }
            }
        }
        return new JSONObject().put("pendingGifts", pending);
    }

    private JSONObject deleteGift(String giftId) {
        for (List<JSONObject> recipientGifts : gifts.values()) {
            for (Iterator<JSONObject> it = recipientGifts.iterator(); it.hasNext(); ) {
                if (giftId.equals(it.next().optString("giftId"))) {
                    it.remove();
                    return new JSONObject();
                }
            }
        }
        throw new HttpError(404, "unknown gift " + giftId);
    }

    /**
     * Each listed friend with a stored state: lastCompletedWorlds from the progression's
     * worlds.<id>.lastCompletedInnerWorld, records from its scores.<id>.record.
     */
    private JSONObject friendsState(JSONObject body) throws JSONException {
        int providerId = body.getInt("providerId");
        String provider = providerName(providerId);
        JSONArray friendsIds = body.getJSONArray("friendsIds");
        JSONArray friendsStates = new JSONArray();
        for (int i = 0; i < friendsIds.length(); i++) {
            String profileId = friendsIds.getString(i);
            JSONObject state = states.get(socialUid(provider, profileId));
            if (state == null) {
                continue;
            }
            JSONObject progression = state.optJSONObject("progression");
            if (progression == null) {
                progression = new JSONObject();
            }
            friendsStates.put(new JSONObject().put("profileId", profileId)
                    .put("lastCompletedWorlds", pick(progression.optJSONObject("worlds"), "lastCompletedInnerWorld"))
                    .put("records", pick(progression.optJSONObject("scores"), "record")));
        }
        return new JSONObject().put("providerId", providerId).put("friendsStates", friendsStates);
    }

    //
    // Helpers
    //

    /** {id: {field: v, ...}, ...} -> {id: v, ...} for the entries having that field. */
    private static JSONObject pick(JSONObject entries, String field) throws JSONException {
        JSONObject picked = new JSONObject();
        for (Iterator<String> ids = entries != null ? entries.keys() : new JSONObject().keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject entry = entries.optJSONObject(id);
            if (entry != null && entry.has(field) && !entry.isNull(field)) {
                picked.put(id, entry.get(field));
            }
        }
        return picked;
    }

    private static void putAll(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    private static String socialUid(String provider, String profileId) {
        return "soc-" + provider + "-" + profileId;
    }

    private static String providerName(int value) {
        SocialEnums.SocialNetwork provider = SocialEnums.SocialNetwork.fromValue(value);
        if (provider == null) {
            throw new HttpError(400, "unknown provider " + value);
        }
        return provider.toString();
    }

    private String deviceUid(JSONObject body) {
        String deviceId = body.optString("deviceId", "");
        if (!deviceUids.containsKey(deviceId)) {
            deviceUids.put(deviceId, "dev-" + UUID.randomUUID());
        }
        return deviceUids.get(deviceId);
    }

    private static JSONObject uidAnswer(String uid) throws JSONException {
        return new JSONObject().put("uid", uid).put("uidType", uid.startsWith("soc-") ? 1 : 0);
    }

    private static List<Path> packageFiles(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static JSONObject readJson(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static byte[] error(String message) {
        try {
            return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    /** An answer with an error status. */
    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
