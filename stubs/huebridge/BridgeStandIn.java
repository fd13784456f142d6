/*
 * Stand-in for a Hue bridge, a device that is not here: a small HTTP server on 127.0.0.1 holding a
 * few named lamps. It answers the REST calls that the app makes (register a user, config, lights,
 * rename, light state) and, at /api/nupnp, the discovery call, listing itself. Its link button is
 * pressed by Enter on its console or by pressLinkButton(), and opens a 30-second window for
 * registering. It prints each lamp change.
 *
 * Run: java huebridge.BridgeStandIn PORT [LAMP NAME ...]
 */
package huebridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BridgeStandIn {

    public static final String DISCOVERY_PATH = "/api/nupnp";

    private static final long LINK_WINDOW_MS = 30000;

    /**
     * A real bridge also accepts other state keys such as xy, ct and transitiontime; here any key
     * outside these six gets an error of type 6.
     */
    private static final Set<String> STATE_KEYS = Set.of("on", "bri", "hue", "sat", "effect", "alert");

    private final HttpServer mServer;

    private final Map<String, JsonObject> mLights = new LinkedHashMap<String, JsonObject>();

    private final Set<String> mWhitelist = new TreeSet<String>();

    private volatile long mLinkOpenUntil;

    public BridgeStandIn(int port, String... lampNames) throws IOException {
        for (int i = 0; i < lampNames.length; i++) {
            // Each lamp holds only a name and this state, where a real bridge's light also carries
            // fields such as type, modelid and swversion.
            JsonObject state = new JsonObject();
            state.addProperty("on", true);
            state.addProperty("bri", 254);
            state.addProperty("hue", 0);
            state.addProperty("sat", 0);
            state.addProperty("effect", "none");
            state.addProperty("alert", "none");
            JsonObject light = new JsonObject();
            light.addProperty("name", lampNames[i]);
            light.add("state", state);
            mLights.put(Integer.toString(i + 1), light);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** host:port, as the discovery call lists it. */
    public String address() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String discoveryUrl() {
        return "http://" + address() + DISCOVERY_PATH;
    }

    public void pressLinkButton() {
        mLinkOpenUntil = System.currentTimeMillis() + LINK_WINDOW_MS;
        System.out.println("bridge: link button pressed, 30 s to register");
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        JsonElement answer;
        try {
            JsonObject body = null;
            if (!method.equals("GET")) {
                body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            }
            answer = answer(method, path, body);
        } catch (RuntimeException e) {
            answer = error(2, "/", "body contains invalid JSON");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** path: "", "api", then the username and the resource. */
    private JsonElement answer(String method, String[] path, JsonObject body) {
        if (path.length < 2 || !path[1].equals("api")) {
            return error(4, "/", "method, " + method + ", not available for resource");
        }
        // On a real network this list comes from the public discovery service, not from the bridge
        // itself.
        if (path.length == 3 && path[2].equals("nupnp")) {
            JsonObject bridge = new JsonObject();
            bridge.addProperty("id", "standin" + mServer.getAddress().getPort());
            bridge.addProperty("internalipaddress", address());
            JsonArray bridges = new JsonArray();
            bridges.add(bridge);
            return bridges;
        }
        if (path.length == 2 && method.equals("POST")) {
            return register(body);
        }
        if (path.length < 3 || !mWhitelist.contains(path[2])) {
            return error(1, path.length < 4 ? "/" : "/" + path[3], "unauthorized user");
        }
        String resource = path.length > 3 ? path[3] : "";
        if (method.equals("GET") && resource.equals("config")) {
            return config();
        }
        if (!resource.equals("lights")) {
            return error(3, "/" + resource, "resource, /" + resource + ", not available");
        }
        if (path.length == 4 && method.equals("GET")) {
            JsonObject lights = new JsonObject();
            mLights.forEach(lights::add);
            return lights;
        }
        JsonObject light = mLights.get(path[4]);
        String address = "/lights/" + path[4];
        if (light == null) {
            return error(3, address, "resource, " + address + ", not available");
        }
        if (path.length == 5 && method.equals("GET")) {
            return light;
        }
        if (path.length == 5 && method.equals("PUT") && body.has("name")) {
            light.add("name", body.get("name"));
            System.out.println("bridge: lamp " + path[4] + " renamed " + body.get("name").getAsString());
            return success(address + "/name", body.get("name"));
        }
        if (path.length == 6 && path[5].equals("state") && method.equals("PUT")) {
            return setState(path[4], light, body);
        }
        return error(4, address, "method, " + method + ", not available for resource, " + address);
    }

    private JsonElement register(JsonObject body) {
        if (body == null || !body.has("devicetype")) {
            return error(5, "/", "invalid/missing parameters in body");
        }
        if (System.currentTimeMillis() > mLinkOpenUntil) {
            return error(101, "", "link button not pressed");
        }
        String username = body.has("username") ? body.get("username").getAsString()
                : Long.toHexString(System.nanoTime());
        mWhitelist.add(username);
        System.out.println("bridge: registered " + body.get("devicetype").getAsString());
        return success("username", new JsonPrimitive(username));
    }

    /**
     * A real bridge's config carries many more fields, such as mac and swversion.
     */
    private JsonObject config() {
        JsonObject config = new JsonObject();
        config.addProperty("name", "Bridge stand-in");
        config.addProperty("ipaddress", address());
        JsonObject whitelist = new JsonObject();
        for (String user : mWhitelist) {
            whitelist.add(user, new JsonObject());
        }
        config.add("whitelist", whitelist);
        return config;
    }

    private JsonElement setState(String id, JsonObject light, JsonObject body) {
        JsonObject state = light.getAsJsonObject("state");
        JsonArray answer = new JsonArray();
        StringBuilder change = new StringBuilder();
        for (Map.Entry<String, JsonElement> set : body.entrySet()) {
            String address = "/lights/" + id + "/state/" + set.getKey();
            if (!STATE_KEYS.contains(set.getKey())) {
                answer.add(error(6, address, "parameter, " + set.getKey() + ", not available").get(0));
                continue;
            }
            state.add(set.getKey(), set.getValue());
            change.append(' ').append(set.getKey()).append('=').append(set.getValue());
            answer.add(success(address, set.getValue()).get(0));
        }
        System.out.println("bridge: lamp " + id + " (" + light.get("name").getAsString() + ")" + change);
        return answer;
    }

    private static JsonArray success(String address, JsonElement value) {
        JsonObject entry = new JsonObject();
        entry.add(address, value);
        JsonObject success = new JsonObject();
        success.add("success", entry);
        JsonArray answer = new JsonArray();
        answer.add(success);
        return answer;
    }

    private static JsonArray error(int type, String address, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("address", address);
        error.addProperty("description", description);
        JsonObject entry = new JsonObject();
        entry.add("error", error);
        JsonArray answer = new JsonArray();
        answer.add(entry);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        String[] names = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length)
                : new String[] {"Lamp 1", "Lamp 2", "Lamp 3"};
        BridgeStandIn bridge = new BridgeStandIn(port, names);
        System.out.println("bridge: stand-in at " + bridge.address() + ", discovery "
                + bridge.discoveryUrl() + "; press Enter to press the link button");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        while (console.readLine() != null) {
            bridge.pressLinkButton();
        }
    }
}
