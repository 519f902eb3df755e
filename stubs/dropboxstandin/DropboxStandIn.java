package dropboxstandin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in of Dropbox's API v2 service, for this machine only (Dropbox can't be reached from here).
 * Not a part of the product: the app's Dropbox SDK (dropbox-core-sdk with OkHttp) reaches it unchanged,
 * because the test JVM maps api.dropboxapi.com and content.dropboxapi.com to 127.0.0.1
 * (-Djdk.net.hosts.file) and trusts its certificate (-Djavax.net.ssl.trustStore); both are made by
 * scripts/dropbox-standin.sh and set in surefire's argLine (pom.xml).
 *
 * It listens over HTTPS on 127.0.0.1:443 (the SDK's default port) with its own certificate and answers
 * the two calls the project makes, as the JSON the SDK parses:
 * - POST /2/users/get_current_account (api.dropboxapi.com): the account of its configuration;
 * - POST /2/files/upload (content.dropboxapi.com), argument in the Dropbox-API-Arg header: keeps the
 *   file under its folder and answers the stored file's name, size, rev and dates.
 * A request without the configured token is refused with 401 invalid_access_token, as Dropbox does.
 *
 * Configuration: system property dropbox.standin.config (default stubs/dropboxstandin/account.properties):
 * the accepted token and the account. Folder: dropbox.standin.dir (default target/dropbox-standin): holds
 * standin.p12 (its key) and files/ (the uploaded files).
 */
public final class DropboxStandIn {

    public static final int PORT = 443;
    private static final String STORE_PASS = "changeit";

    private static HttpsServer server;
    private static Properties config;
    private static Path dir;
    private static final AtomicLong revCounter = new AtomicLong();

    private DropboxStandIn() {
    }

    /** Starts the stand-in on a background thread, once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        dir = Paths.get(System.getProperty("dropbox.standin.dir", "target/dropbox-standin")).toAbsolutePath();
        config = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("dropbox.standin.config",
                "stubs/dropboxstandin/account.properties")), StandardCharsets.UTF_8)) {
            config.load(in);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("standin.p12").toFile())) {
            keys.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, STORE_PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), PORT), 0);
        } catch (BindException e) {
            throw new IllegalStateException("Dropbox stand-in: 127.0.0.1:" + PORT + " is in use", e);
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dropbox-standin");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", DropboxStandIn::handle);
        s.start();
        server = s;
    }

    /** The stand-in's copy of a file uploaded under a Dropbox path ("/name"). */
    public static Path storedFile(String dropboxPath) {
        return dir.resolve("files").resolve(dropboxPath.substring(1));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String route = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "Use POST");
            } else if (!("Bearer " + config.getProperty("access_token")).equals(
                    ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getRequestBody().readAllBytes();
                send(ex, 401, "application/json", "{\"error_summary\": \"invalid_access_token/\","
                        + " \"error\": {\".tag\": \"invalid_access_token\"}}");
            } else if (host.equals("api.dropboxapi.com") && route.equals("/2/users/get_current_account")) {
                ex.getRequestBody().readAllBytes();
                send(ex, 200, "application/json", account().toString());
            } else if (host.equals("content.dropboxapi.com") && route.equals("/2/files/upload")) {
                upload(ex);
            } else {
                ex.getRequestBody().readAllBytes();
                send(ex, 400, "text/plain", "Unknown API function: \"" + route + "\" on " + host);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", "Dropbox stand-in: " + e);
        } finally {
            ex.close();
        }
    }

    private static JsonObject account() {
        JsonObject name = new JsonObject();
        for (String key : new String[]{"given_name", "surname", "familiar_name", "display_name", "abbreviated_name"}) {
            // A key missing from the configuration becomes a JSON null here, and false for the
            // booleans below, where Dropbox always fills these fields.
            name.addProperty(key, config.getProperty(key));
        }
        JsonObject type = new JsonObject();
        type.addProperty(".tag", config.getProperty("account_type"));
        JsonObject root = new JsonObject();
        root.addProperty(".tag", "user");
        root.addProperty("root_namespace_id", config.getProperty("root_namespace_id"));
        root.addProperty("home_namespace_id", config.getProperty("home_namespace_id"));
        JsonObject a = new JsonObject();
        a.addProperty("account_id", config.getProperty("account_id"));
        a.add("name", name);
        a.addProperty("email", config.getProperty("email"));
        a.addProperty("email_verified", Boolean.parseBoolean(config.getProperty("email_verified")));
        a.addProperty("disabled", Boolean.parseBoolean(config.getProperty("disabled")));
        a.addProperty("locale", config.getProperty("locale"));
        a.addProperty("referral_link", config.getProperty("referral_link"));
        a.addProperty("is_paired", Boolean.parseBoolean(config.getProperty("is_paired")));
        a.add("account_type", type);
        a.add("root_info", root);
        a.addProperty("country", config.getProperty("country"));
        return a;
    }

    private static void upload(HttpExchange ex) throws Exception {
        String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonObject arg = argHeader == null ? null : JsonParser.parseString(argHeader).getAsJsonObject();
        // Any body that fits in memory is stored here, while Dropbox's files/upload refuses bodies
        // over 150 MB.
        byte[] body = ex.getRequestBody().readAllBytes();
        if (arg == null || !arg.has("path")) {
            send(ex, 400, "text/plain", "Error in call to API function \"files/upload\": missing Dropbox-API-Arg path");
            return;
        }
        String path = arg.get("path").getAsString();
        JsonElement mode = arg.get("mode");
        String modeTag = mode == null ? "add"
                : mode.isJsonObject() ? mode.getAsJsonObject().get(".tag").getAsString() : mode.getAsString();
        Path root = dir.resolve("files").normalize();
        // Dropbox treats paths case-insensitively, but here the file lands under the path's own
        // case, so on a case-sensitive disk "/A.txt" and "/a.txt" become two separate files.
        Path target = path.startsWith("/") && path.length() > 1 ? root.resolve(path.substring(1)).normalize() : null;
        if (target == null || !target.startsWith(root) || target.equals(root)) {
            send(ex, 400, "text/plain", "Error in call to API function \"files/upload\": bad path " + path);
            return;
        }
        if (!modeTag.equals("overwrite")) {
            // the project uploads with WriteMode.OVERWRITE only
            send(ex, 400, "text/plain", "Dropbox stand-in answers files/upload with mode overwrite only");
            return;
        }
        Files.createDirectories(target.getParent());
        Files.write(target, body);

        Date now = new Date();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String clientModified = arg.has("client_modified") ? arg.get("client_modified").getAsString() : iso.format(now);
        String pathLower = path.toLowerCase(Locale.ROOT);
        JsonObject m = new JsonObject();
        m.addProperty("name", target.getFileName().toString());
        m.addProperty("id", "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(pathLower.getBytes(StandardCharsets.UTF_8))).substring(0, 22));
        m.addProperty("client_modified", clientModified);
        m.addProperty("server_modified", iso.format(now));
        m.addProperty("rev", String.format("%011x%04x", now.getTime(), revCounter.incrementAndGet() & 0xffff));
        m.addProperty("size", Files.size(target));
        m.addProperty("path_lower", pathLower);
        m.addProperty("path_display", path);
        m.addProperty("is_downloadable", true);
        m.addProperty("content_hash", contentHash(body));
        send(ex, 200, "application/json", m.toString());
    }

    /** Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MB block. */
    private static String contentHash(byte[] data) throws Exception {
        MessageDigest all = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < data.length; i += 4 * 1024 * 1024) {
            MessageDigest block = MessageDigest.getInstance("SHA-256");
            block.update(data, i, Math.min(4 * 1024 * 1024, data.length - i));
            all.update(block.digest());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : all.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.getResponseHeaders().set("X-Dropbox-Request-Id", Long.toHexString(System.nanoTime()));
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
