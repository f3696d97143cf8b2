/*
 * Stand-in for the Twilio REST API (api.twilio.com) and the app's voice server
 * (voice-server.example), neither of which can be had here: one small HTTPS server on
 * 127.0.0.1:443, reached through the JVM's hosts file (stubs/hosts) and the key store made at build
 * time (src/build/resources.sh), both set in pom.xml. It holds the accounts, numbers, applications
 * and calls its caller gives it, answers from them and records every request; other posts (the
 * Twilio Client SDK stand-in's analytics gateways) are only recorded. README names it.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every path from one handler that first waits on the hold latch, then under the object
 * lock records the request and routes it: account paths go to rest(), /device stores a push token,
 * GET / returns a signed capability token, and any other POST gets an empty JSON answer. Unlike
 * the Twilio REST API, lists come without paging fields and query strings are ignored. Errors
 * carry only a status as a string and a message, with no error code.
 */
public class StandInServer {

    private static final Pattern REST = Pattern.compile("/2010-04-01/Accounts/([^/]+)/(.+)");

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private static final class Account {
        final String authToken;
        final List<JSONObject> numbers = new ArrayList<>();
        final List<JSONObject> applications = new ArrayList<>();
        final List<JSONObject> calls = new ArrayList<>();

        Account(String authToken) {
            this.authToken = authToken;
        }
    }

    private final HttpsServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private volatile CountDownLatch held = new CountDownLatch(0);

    private StandInServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts an empty server; its key store is the JVM's trust store. */
    public static StandInServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        StandInServer standIn = new StandInServer(https);
        https.createContext("/", standIn::handle);
        https.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String accountSid, String authToken) {
        accounts.put(accountSid, new Account(authToken));
    }

    public synchronized void addNumber(String accountSid, String numberSid, String phoneNumber, String friendlyName) {
        accounts.get(accountSid).numbers.add(json("sid", numberSid, "phone_number", phoneNumber,
                "friendly_name", friendlyName, "voice_application_sid", ""));
    }

    public synchronized void addApplication(String accountSid, String appSid, String friendlyName) {
        accounts.get(accountSid).applications.add(json("sid", appSid, "friendly_name", friendlyName));
    }

    public synchronized void addCall(String accountSid, String callSid, String parentCallSid) {
        accounts.get(accountSid).calls.add(json("sid", callSid, "parent_call_sid", parentCallSid, "url", "", "method", ""));
    }

    public synchronized List<JSONObject> applications(String accountSid) {
        return new ArrayList<>(accounts.get(accountSid).applications);
    }

    public synchronized JSONObject number(String accountSid, String numberSid) {
        return find(accounts.get(accountSid).numbers, numberSid);
    }

    public synchronized JSONObject call(String accountSid, String callSid) {
        return find(accounts.get(accountSid).calls, callSid);
    }

    /** The push token the voice server holds for a number. */
    public synchronized String deviceToken(String telNo) {
        return deviceTokens.get(telNo);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** From now on each request waits for release(), 5 s at most, as on a slow network. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            held.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Headers headers = exchange.getRequestHeaders();
        int status;
        String answer;
        synchronized (this) {
            requests.add(new Request(method, path, body));
            try {
                Matcher rest = REST.matcher(path);
                if (rest.matches()) {
                    answer = rest(rest.group(1), rest.group(2), method, headers.getFirst("Authorization"), form(body));
                } else if (path.equals("/device") && (method.equals("POST") || method.equals("PUT"))) {
                    JSONObject device = new JSONObject(body);
                    deviceTokens.put(device.getString("telno"), device.getString("token"));
                    answer = "{}";
                } else if (path.equals("/") && method.equals("GET")) {
                    answer = capabilityToken(headers);
                } else if (method.equals("POST")) {
                    answer = "{}";
                } else {
                    throw new Failure(404, "not found");
                }
                status = rest.matches() && method.equals("POST") && rest.group(2).equals("Applications.json") ? 201 : 200;
            } catch (Failure failure) {
                status = failure.status;
                answer = json("status", String.valueOf(failure.status), "message", failure.getMessage()).toString();
            } catch (JSONException | IllegalArgumentException e) {
                status = 400;
                answer = json("status", "400", "message", String.valueOf(e.getMessage())).toString();
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String rest(String accountSid, String resource, String method, String authorization,
                        Map<String, String> form) throws Failure, JSONException {
        Account account = accounts.get(accountSid);
        // Only Basic credentials made of the account SID and its auth token pass; Twilio also
        // accepts API key credentials, which this check turns away with 401.
        if (account == null || !("Basic " + Base64.getEncoder().encodeToString((accountSid + ":" + account.authToken)
                .getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
            throw new Failure(401, "Authenticate");
        }
        String[] parts = resource.replaceFirst("\\.json$", "").split("/");
        String what = method + " " + parts[0] + (parts.length > 1 ? "/" : "");
        switch (what) {
            case "GET Applications":
                return new JSONObject().put("applications", new JSONArray(account.applications)).toString();
            case "POST Applications":
                JSONObject application = json("sid", "AP" + UUID.randomUUID().toString().replace("-", ""),
                        "friendly_name", form.get("FriendlyName"), "voice_url", form.get("VoiceUrl"),
                        "voice_method", form.get("VoiceMethod"));
                account.applications.add(application);
                return application.toString();
            case "GET IncomingPhoneNumbers":
                return new JSONObject().put("incoming_phone_numbers", new JSONArray(account.numbers)).toString();
            case "POST IncomingPhoneNumbers/":
                // Only VoiceApplicationSid is applied; other number fields in the form, such as
                // VoiceUrl or FriendlyName, are dropped without error, while Twilio updates them.
                return update(find(account.numbers, parts[1]), form, "VoiceApplicationSid", "voice_application_sid");
            case "GET Calls":
                return new JSONObject().put("calls", new JSONArray(account.calls)).toString();
            case "GET Calls/":
                return update(find(account.calls, parts[1]), form);
            case "POST Calls/":
                // Only Url and Method change; Twilio's call update also takes fields such as
                // Status, which this stub ignores without error.
                return update(find(account.calls, parts[1]), form, "Url", "url", "Method", "method");
            default:
                throw new Failure(404, "The requested resource " + resource + " was not found");
        }
    }

    /** Sets the fields named in pairs (form field, JSON field) that the form holds. */
    private static String update(JSONObject entity, Map<String, String> form, String... fields)
            throws Failure, JSONException {
        if (entity == null) {
            throw new Failure(404, "not found");
        }
        for (int i = 0; i < fields.length; i += 2) {
            if (form.containsKey(fields[i])) {
                entity.put(fields[i + 1], form.get(fields[i]));
            }
        }
        return entity.toString();
    }

    /** A JWT signed with the auth token, granting the application and the number's client. */
    private static String capabilityToken(Headers headers) throws Failure, JSONException {
        String accountSid = headers.getFirst("accountSid");
        String authToken = headers.getFirst("authToken");
        String applicationSid = headers.getFirst("applicationSid");
        String telNo = headers.getFirst("telNo");
        if (accountSid == null || authToken == null || applicationSid == null || telNo == null) {
            throw new Failure(400, "accountSid, authToken, applicationSid and telNo are required");
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String claims = json("iss", accountSid, "scope", "scope:client:incoming?clientName=" + telNo
                + " scope:client:outgoing?appSid=" + applicationSid + "&clientName=" + telNo).toString();
        String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(authToken.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new Failure(500, e.toString());
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject find(List<JSONObject> entities, String sid) {
        for (JSONObject entity : entities) {
            if (entity.optString("sid").equals(sid)) {
                return entity;
            }
        }
        return null;
    }

    private static JSONObject json(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
