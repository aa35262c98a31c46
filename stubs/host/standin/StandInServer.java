// Stand-in for the app's servers, which can't be had here: social.example (push API),
// app.example (images), updates.example (APK policy and file) and bundles.example (live bundles),
// plus Firebase Cloud Messaging's delivery, as one HTTPS server on 127.0.0.1:443. The hosts file
// (stubs/hosts) and the trust store that the build makes point the names here. It signs what it
// serves with the private half (stubs/live-update-private.der) of the app's live-update key.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServer {
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)yz_session=([A-Za-z0-9_-]{43})(?:;|$)");
    private static final String PUSH = "/api/v1/android-aura/";
    private static final String BUNDLES = "/assets/yz-live-update/";
    private static StandInServer running;

    /** The key that signs APK policies and bundle manifests. */
    public volatile PrivateKey signer;
    /** binding → {session, device, push token}. */
    private final Map<String, String[]> bindings = new HashMap<>();
    /** event → {binding, kind, title, body}. */
    private final Map<String, String[]> events = new HashMap<>();
    /** push token → messages not yet delivered. */
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    /** host + path → body served by GET. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private final Set<String> ended = new HashSet<>();

    private StandInServer() throws Exception {
        signer = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
            Files.readAllBytes(new File("stubs/live-update-private.der").toPath())));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // TLS from the first provider: inside Robolectric that is Conscrypt.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-server"); thread.setDaemon(true); return thread;
        }));
        server.createContext("/", exchange -> {
            try { handle(exchange); } catch (Exception e) { send(exchange, 500, "text/plain", new byte[0]); }
        });
        server.start();
    }

    /** Registers the keystore stand-in and starts the server, once per JVM. */
    public static synchronized StandInServer up() throws Exception {
        AndroidKeyStoreProvider.register();
        if (running == null) running = new StandInServer();
        return running;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws java.io.IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The signed-in session that the request's cookie names, or null. */
    private String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher matcher = SESSION.matcher(cookie == null ? "" : cookie);
        return matcher.find() && !ended.contains(matcher.group(1)) ? matcher.group(1) : null;
    }

    /** Ends a session, as a sign-out elsewhere would: its cookie is refused from then on. */
    public synchronized void signOut(String session) { ended.add(session); }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        hits.merge(host + path, 1, Integer::sum);
        if ("social.example".equals(host) && path.startsWith(PUSH) && "POST".equals(exchange.getRequestMethod())) {
            String session = session(exchange);
            if (session == null) { json(exchange, 401, new JSONObject().put("ok", false)); return; }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = push(path.substring(PUSH.length()), session, body);
            if (data == null) json(exchange, 404, new JSONObject().put("ok", false));
            else json(exchange, 200, new JSONObject().put("ok", true).put("data", data));
            return;
        }
        byte[] file = files.get(host + path);
        if ("app.example".equals(host) && session(exchange) == null) send(exchange, 401, "text/plain", new byte[0]);
        else if (file == null) send(exchange, 404, "text/plain", new byte[0]);
        else send(exchange, 200, "app.example".equals(host) ? "image/jpeg"
            : path.endsWith(".json") || path.startsWith("/api/") ? "application/json" : "application/octet-stream", file);
    }

    private String binding(String session, String device) {
        for (Map.Entry<String, String[]> entry : bindings.entrySet()) {
            if (entry.getValue()[0].equals(session) && entry.getValue()[1].equals(device)) return entry.getKey();
        }
        return null;
    }

    private JSONObject push(String call, String session, JSONObject body) throws Exception {
        switch (call) {
            case "register": {
                String device = body.getString("device"), binding = binding(session, device);
                if (binding == null) binding = UUID.randomUUID().toString();
                bindings.put(binding, new String[] { session, device, body.getString("token") });
                return new JSONObject().put("binding", binding)
                    .put("expiresAt", Instant.now().plus(Duration.ofDays(30)).toString());
            }
            case "preview": {
                String[] event = events.get(body.optString("event"));
                if (event == null || !event[0].equals(body.optString("binding"))
                    || !bindings.get(event[0])[0].equals(session)) return null;
                return new JSONObject().put("kind", event[1]).put("title", event[2]).put("body", event[3]);
            }
            case "test": {
                String binding = binding(session, body.optString("device"));
                if (binding != null) deliver(binding, "test", "YZ AURA", "test");
                return new JSONObject().put("accepted", binding != null);
            }
            default: return null;
        }
    }

    private String deliver(String binding, String kind, String title, String body) {
        String event = UUID.randomUUID().toString();
        events.put(event, new String[] { binding, kind, title, body });
        Map<String, String> message = new HashMap<>();
        message.put("yz", "aura1"); message.put("kind", kind); message.put("event", event); message.put("binding", binding);
        pushes.computeIfAbsent(bindings.get(binding)[2], token -> new ArrayList<>()).add(message);
        return event;
    }

    /** Another user's action: an event of a kind for each device of a signed-in session; the last event's id. */
    public synchronized String event(String session, String kind, String title, String body) {
        String event = null;
        for (Map.Entry<String, String[]> entry : new ArrayList<>(bindings.entrySet())) {
            if (entry.getValue()[0].equals(session)) event = deliver(entry.getKey(), kind, title, body);
        }
        return event;
    }

    /** FCM's delivery: the messages sent to a push token since the last call, as data maps. */
    public synchronized List<Map<String, String>> take(String token) {
        // Messages wait until take is called for their token, whereas FCM delivers them to the
        // device unasked.
        List<Map<String, String>> messages = pushes.remove(token);
        return messages == null ? new ArrayList<>() : messages;
    }

    public synchronized void image(String path, byte[] jpeg) { files.put("app.example" + path, jpeg); }

    public synchronized int hits(String host, String path) { return hits.getOrDefault(host + path, 0); }

    private String sign(String text) throws Exception {
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(signer);
        rsa.update(text.getBytes(StandardCharsets.US_ASCII));
        return Base64.getEncoder().encodeToString(rsa.sign());
    }

    private static String sha256(byte[] value) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) text.append(String.format("%02x", item & 0xff));
        return text.toString();
    }

    /** Serves an APK file as the update to a version code, with its signed policy. */
    public synchronized void apk(byte[] file, long versionCode) throws Exception {
        String sha = sha256(file);
        files.put("updates.example/download/app.apk", file);
        files.put("updates.example/api/v1/android-update", new JSONObject().put("data", new JSONObject()
            .put("protocol", 1).put("versionCode", versionCode).put("size", file.length).put("sha256", sha)
            .put("signature", sign("YZ-APK-1\n" + versionCode + "\n" + file.length + "\n" + sha + "\n")))
            .toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Publishes the files of a folder as a live bundle of a version, with its signed manifest. */
    public synchronized void bundle(File folder, long version) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(zip)) {
            add(output, folder, "");
        }
        byte[] archive = zip.toByteArray();
        String sha = sha256(archive);
        files.put("bundles.example" + BUNDLES + sha + ".zip", archive);
        files.put("bundles.example" + BUNDLES + "manifest.json", new JSONObject().put("protocol", 4)
            .put("version", version).put("size", archive.length).put("sha256", sha)
            .put("signature", sign("YZ-LIVE-4\n" + version + "\n" + archive.length + "\n" + sha + "\n"))
            .toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void add(ZipOutputStream output, File folder, String prefix) throws Exception {
        File[] items = folder.listFiles();
        if (items == null) return;
        for (File item : items) {
            if (item.isDirectory()) { add(output, item, prefix + item.getName() + "/"); continue; }
            output.putNextEntry(new ZipEntry(prefix + item.getName()));
            output.write(Files.readAllBytes(item.toPath()));
            output.closeEntry();
        }
    }
}
