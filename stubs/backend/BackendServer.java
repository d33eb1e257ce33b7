/*
 * Stand-in for the broker's servers: api.brokerage.example (the app's REST API),
 * www.broker.example (banner, video list, document uploads), trade.broker.example (the trading
 * SSO and its pages) and trade.brokerage.example. One small HTTPS server on 127.0.0.1:443 answers
 * from what it is sent and from the data files in stubs/backend/data/. The JVM reaches it under
 * the code's own host names through -Djdk.net.hosts.file=stubs/backend/hosts and a trust store
 * holding its certificate (made by build-resources.sh; see surefire's argLine in pom.xml).
 */
package backend;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final File DATA = new File("stubs/backend/data");
    private static final File KEY_STORE = new File("target/backend-server.p12");
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    /** The running server, kept JVM-wide: each Robolectric sandbox loads its own copy of this class. */
    private static final String RUNNING = "backend.BackendServer.running";
    private static final String TRADE = "https://trade.broker.example/sso/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    /** Trading sessions issued by the logins: session → account number. */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Biometric access tokens issued by a/bmpwa.jsp: token → account number. */
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** Push topics per push token. */
    private static final Map<String, Set<String>> topics = new ConcurrentHashMap<>();
    private static final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private static volatile long clockOffset;
    private static volatile String latestVersion;
    private static volatile String requiredVersion;
    private static volatile Set<String> blacklist;

    /** One document upload that a jsp/a/*Submit.jsp page accepted. */
    public static final class Upload {
        public final String page;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<File> files = new ArrayList<>();

        Upload(String page) {
            this.page = page;
        }
    }

    private BackendServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            // A server another sandbox of this JVM started gives the port over to this one.
            Object running = System.getProperties().get(RUNNING);
            if (running instanceof HttpsServer) {
                ((HttpsServer) running).stop(0);
            }
            reset();
            // Under Robolectric the JDK's own TLS fails once Conscrypt leads the providers; use Conscrypt then.
            SSLContext ssl = Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keyStore.load(in, KEY_STORE_PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
            keys.init(keyStore, KEY_STORE_PASSWORD);
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = bind();
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "backend");
                thread.setDaemon(true);
                return thread;
            }));
            https.createContext("/", BackendServer::handle);
            // The dispatcher thread inherits daemon status, so the server never keeps a JVM alive.
            Thread starter = new Thread(https::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = https;
            System.getProperties().put(RUNNING, https);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    /** Waits while another JVM on this machine holds the port. */
    private static HttpsServer bind() throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                if (attempt == 300) {
                    throw e;
                }
                if (attempt == 0) {
                    System.err.println("backend stand-in: waiting for 127.0.0.1:443, held by another process");
                }
                Thread.sleep(1000);
            }
        }
    }

    /** Back to the data files' state: no sessions, tokens, topics or uploads, no clock offset. */
    public static synchronized void reset() {
        sessions.clear();
        accessTokens.clear();
        topics.clear();
        uploads.clear();
        clockOffset = 0;
        Properties check = load("check.properties");
        setCheckData(check.getProperty("latestVersion"), check.getProperty("requiredVersion"),
                check.getProperty("blacklist", "").split(","));
    }

    /** Sets how far time.jsp's clock runs ahead of the device's (negative: behind). */
    public static void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** Sets what a/check.jsp answers from: the newest and the least app version, and the device models it bars. */
    public static void setCheckData(String latest, String required, String... blacklistedModels) {
        latestVersion = latest;
        requiredVersion = required;
        Set<String> models = new HashSet<>();
        for (String model : blacklistedModels) {
            if (!model.trim().isEmpty()) {
                models.add(model.trim().toLowerCase());
            }
        }
        blacklist = models;
    }

    public static Set<String> getTopics(String pushToken) {
        Set<String> subscribed = topics.get(pushToken);
        return subscribed == null ? Collections.emptySet() : new HashSet<>(subscribed);
    }

    /** The biometric access token last issued to the account by a/bmpwa.jsp, or null. */
    public static String getAccessToken(String accountNo) {
        for (Map.Entry<String, String> entry : accessTokens.entrySet()) {
            if (entry.getValue().equals(accountNo)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static List<Upload> getUploads() {
        return new ArrayList<>(uploads);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (host.equals("api.brokerage.example")) {
                api(exchange, path, parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (host.equals("trade.broker.example") && path.startsWith("/sso/")) {
                trade(exchange, path, parseForm(exchange.getRequestURI().getRawQuery()));
            } else if (host.equals("www.broker.example") && path.startsWith("/jsp/a/")) {
                upload(exchange, path, body);
            } else if (host.equals("www.broker.example")) {
                staticFile(exchange, path);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void api(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        Map<String, Object> answer;
        switch (path) {
            case "/a/login.jsp":
                answer = login(form);
                break;
            case "/a/bmpwa.jsp":
                answer = login(form);
                if (Boolean.TRUE.equals(answer.get("status"))) {
                    String account = form.get("AccountNo");
                    accessTokens.values().removeIf(account::equals);
                    String token = newToken();
                    accessTokens.put(token, account);
                    answer.put("access", token);
                }
                break;
            case "/a/bmlogin.jsp":
                String account = form.get("access") == null ? null : accessTokens.get(form.get("access"));
                answer = account == null ? answer(false, "This device's biometric login key is not valid; please register again.")
                        : session(account);
                answer.put("invalidKey", account == null);
                break;
            case "/time.jsp":
                send(exchange, 200, "text/plain", String.valueOf(System.currentTimeMillis() + clockOffset));
                return;
            case "/a/check.jsp":
                answer = check(form.get("ua"));
                break;
            case "/pns/sub.jsp":
            case "/pns/unsub.jsp":
                answer = pushTopics(form, path.equals("/pns/sub.jsp"));
                break;
            default:
                send(exchange, 404, "text/plain", "not found");
                return;
        }
        send(exchange, 200, "application/json", GSON.toJson(answer));
    }

    private static Map<String, Object> login(Map<String, String> form) {
        String account = form.get("AccountNo");
        String password = account == null ? null : load("users.properties").getProperty(account);
        if (password == null || !password.equals(form.get("passwd"))) {
            return answer(false, "The account number or password is incorrect.");
        }
        return session(account);
    }

    private static Map<String, Object> session(String account) {
        String session = newToken();
        sessions.put(session, account);
        Map<String, Object> answer = answer(true, null);
        answer.put("url", TRADE + "login.jsp?session=" + session);
        return answer;
    }

    private static Map<String, Object> check(String ua) {
        JsonObject device;
        try {
            device = GSON.fromJson(ua, JsonObject.class);
        } catch (RuntimeException e) {
            device = null;
        }
        if (device == null) {
            return answer(false, "Missing device information.");
        }
        String appVersion = device.has("appVer") ? device.get("appVer").getAsString() : "0";
        String model = device.has("model") ? device.get("model").getAsString() : "";
        Map<String, Object> answer = answer(true, null);
        answer.put("blacklisted", blacklist.contains(model.toLowerCase()));
        answer.put("hasUpgrade", compareVersions(appVersion, latestVersion) < 0);
        answer.put("forceUpgrade", compareVersions(appVersion, requiredVersion) < 0);
        return answer;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static Map<String, Object> pushTopics(Map<String, String> form, boolean subscribe) {
        String token = form.get("auth_key");
        if (token == null || token.isEmpty()) {
            return answer(false, "Missing auth_key.");
        }
        Set<String> subscribed = topics.computeIfAbsent(token, key -> ConcurrentHashMap.newKeySet());
        for (String topic : String.valueOf(form.get("topics")).split(",")) {
            if (subscribe && !topic.trim().isEmpty()) {
                subscribed.add(topic.trim());
            } else if (!subscribe) {
                subscribed.remove(topic.trim());
            }
        }
        return answer(true, (subscribe ? "Subscribed: " : "Unsubscribed: ") + form.get("topics"));
    }

    /** The SSO URL a login hands out, the trading page it leads to, its check and its logout. */
    private static void trade(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String session = query.get("session");
        String account = session == null ? null : sessions.get(session);
        switch (path) {
            case "/sso/login.jsp":
                Map<String, Object> answer = new LinkedHashMap<>();
                boolean sdk = exchange.getRequestHeaders().getFirst("MB_SDK_VERSION") != null
                        && exchange.getRequestHeaders().getFirst("MB_SDK_VERSION_HASH") != null
                        && exchange.getRequestHeaders().getFirst("MB_SDK_PLATFORM") != null;
                answer.put("status", account != null && sdk);
                if (account == null || !sdk) {
                    answer.put("errorMessage", account == null ? "The session is not valid." : "Not a trading SDK request.");
                } else {
                    answer.put("next", TRADE + "main.jsp?session=" + session);
                    answer.put("check", TRADE + "check.jsp?session=" + session);
                    answer.put("logout", TRADE + "logout.jsp?session=" + session);
                }
                send(exchange, 200, "application/json", GSON.toJson(answer));
                break;
            case "/sso/main.jsp":
                send(exchange, account == null ? 403 : 200, "text/html", "<html><body><h1>Trading</h1><p>"
                        + (account == null ? "The session has ended." : "Account " + account) + "</p></body></html>");
                break;
            case "/sso/check.jsp":
                send(exchange, 200, "application/json", GSON.toJson(Collections.singletonMap("status", account != null)));
                break;
            case "/sso/logout.jsp":
                sessions.remove(String.valueOf(session));
                send(exchange, 200, "text/html", "<html><body><p>Logged out.</p><script>"
                        + "window.____android_sdk_bridge.sendMessageObjectToNative(JSON.stringify("
                        + "{messageType: 'MESSAGE_TYPE__LOGOUT_SUCCESS', data: {}, META__NOTIFY_SDK_DELEGATE: true}));"
                        + "</script></body></html>");
                break;
            default:
                send(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * jsp/a/acSubmit.jsp (name, phone), dwSubmit.jsp and othersSubmit.jsp (accountType, accountNo),
     * each with email, count and count "file" parts; answers {"result": accepted}.
     */
    private static void upload(HttpExchange exchange, String path, byte[] body) throws IOException {
        String page = path.substring("/jsp/a/".length());
        List<String> required = page.equals("acSubmit.jsp") ? Arrays.asList("name", "phone", "email")
                : page.equals("dwSubmit.jsp") || page.equals("othersSubmit.jsp") ? Arrays.asList("accountType", "accountNo", "email")
                : null;
        if (required == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        Upload upload = new Upload(page);
        Map<String, byte[]> files = new LinkedHashMap<>();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (boundary.find()) {
            parseMultipart(("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1), body, upload.fields, files);
        }
        boolean accepted = !files.isEmpty() && String.valueOf(files.size()).equals(upload.fields.get("count"));
        for (String field : required) {
            accepted &= upload.fields.get(field) != null && !upload.fields.get(field).trim().isEmpty();
        }
        if (accepted) {
            Path directory = Files.createTempDirectory("backend-upload-");
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                upload.files.add(Files.write(directory.resolve(file.getKey()), file.getValue()).toFile());
            }
            uploads.add(upload);
        }
        send(exchange, 200, "application/json", GSON.toJson(Collections.singletonMap("result", accepted)));
    }

    /** Splits a multipart/form-data body on its delimiter ("\r\n--" + boundary) into fields and files. */
    private static void parseMultipart(byte[] delimiter, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int position = indexOf(data, delimiter, 0);
        while (position >= 0 && position + delimiter.length + 2 <= data.length && data[position + delimiter.length] != '-') {
            int headersStart = position + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                return;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                files.put(files.size() + "-" + Paths.get(fileName).getFileName(), content);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            position = next;
        }
    }

    private static String attribute(String headers, String name) {
        Matcher matcher = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** www.broker.example's files: the banner JSON and image, the video list and its thumbnails. */
    private static void staticFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(new File(DATA, "www"), path);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String type = path.endsWith(".json") ? "application/json; charset=utf-8" : path.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static Map<String, Object> answer(boolean status, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        if (message != null) {
            answer.put("message", message);
        }
        return answer;
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return BaseEncoding.base16().lowerCase().encode(bytes);
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static Properties load(String name) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(DATA, name))) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
