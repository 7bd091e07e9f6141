/*
 * A stand-in for an OpenStack identity service (Keystone v2.0 and v3 token requests), for local
 * runs and tests only. It checks nothing itself: it forwards the credentials it receives to Swift's
 * tempauth (GET /auth/v1.0, X-Auth-User <tenant or project>:<user or access key>, X-Auth-Key
 * <password, api key or secret key>) and answers with tempauth's token and a catalog holding one
 * object-store service whose endpoint (public and internal URL = tempauth's X-Storage-Url) is in
 * the region it was started with. A failed tempauth sign-in is answered with tempauth's status
 * (a wrong key gives 401).
 *
 *   POST .../v2.0/tokens      token id in the body, 200
 *   POST .../v3/auth/tokens   token in the X-Subject-Token header, 201
 *
 * Accepted JSON bodies: v2 passwordCredentials (with tenantName or tenantId), RAX-KSKEY:apiKeyCredentials,
 * apiAccessKeyCredentials (tenantId optional); v3 identity with method password (user id or name)
 * or accessKey, scoped to a project id or name. Tenant name, tenant id and project id (or name) all
 * name the tempauth account; requests that carry none use the default tenant.
 * The answer is XML when the request's Accept header asks for application/xml, JSON otherwise, or
 * always JSON with --json.
 *
 * Run: java stubs/identity/IdentityStandIn.java [--port 5000] [--auth http://127.0.0.1:8080/auth/v1.0]
 *        [--region RegionOne] [--tenant test] [--json]
 * Java 17, JDK only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Each token request goes from handle, which checks the path and method, to answer, which reads
 * the body with the small Json reader, takes the credentials out, signs in to tempauth and builds
 * the v2 or v3 body by joining strings. Settings are static fields that main sets once before the
 * server starts. Unlike Keystone, errors come back as plain text rather than a JSON error object,
 * and neither token body carries a user or roles.
 */
public class IdentityStandIn {

    private static final DateTimeFormatter V2_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter V3_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")
        .withZone(ZoneOffset.UTC);
    private static final HttpClient sClient = HttpClient.newHttpClient();

    private static int sPort = 5000;
    private static String sAuthUrl = "http://127.0.0.1:8080/auth/v1.0";
    private static String sRegion = "RegionOne";
    private static String sDefaultTenant = "test";
    private static boolean sJsonOnly = false;

    public static void main(String[] pArgs) throws IOException {
        for (int i = 0; i < pArgs.length; i++) {
            switch (pArgs[i]) {
                case "--port": sPort = Integer.parseInt(pArgs[++i]); break;
                case "--auth": sAuthUrl = pArgs[++i]; break;
                case "--region": sRegion = pArgs[++i]; break;
                case "--tenant": sDefaultTenant = pArgs[++i]; break;
                case "--json": sJsonOnly = true; break;
                default:
                    System.err.println("usage: java IdentityStandIn.java [--port N] [--auth TEMPAUTH_URL]"
                        + " [--region NAME] [--tenant DEFAULT_TENANT] [--json]");
                    System.exit(2);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", sPort), 0);
        server.createContext("/", IdentityStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("identity stand-in on http://127.0.0.1:" + sPort + " (/v2.0/tokens, /v3/auth/tokens)"
            + ", tempauth " + sAuthUrl + ", region " + sRegion + ", default tenant " + sDefaultTenant
            + (sJsonOnly ? ", JSON only" : ""));
    }

    /** What a request carries: tempauth account, user and key, and the v3 method name. */
    record Creds(String tenant, String user, String key, String method) {}

    static void handle(HttpExchange pEx) throws IOException {
        int status;
        try {
            String path = pEx.getRequestURI().getPath();
            boolean v3 = path.endsWith("/v3/auth/tokens");
            if (!v3 && !path.endsWith("/v2.0/tokens")) {
                status = send(pEx, 404, "text/plain", "Not Found\n");
            } else if (!"POST".equals(pEx.getRequestMethod())) {
                status = send(pEx, 405, "text/plain", "Method Not Allowed\n");
            } else {
                status = answer(pEx, v3);
            }
        } catch (Exception e) {
            // Every exception is answered 400 in plain text, where Keystone would not blame the
            // client for a backend failure. This covers malformed JSON, an unreachable tempauth
            // (the send call throws), and a tempauth answer lacking X-Auth-Token or X-Storage-Url
            // (orElseThrow).
            status = send(pEx, 400, "text/plain", "Bad Request: " + e + "\n");
        }
        System.out.println(Instant.now() + " " + pEx.getRequestMethod() + " " + pEx.getRequestURI() + " -> " + status);
    }

    /** Reads the credentials out of a v2 or v3 JSON token request. */
    static Creds credentials(Object pRoot, boolean pV3) {
        Object auth = get(pRoot, "auth");
        if (pV3) {
            Object id = get(auth, "identity");
            Object methods = get(id, "methods");
            String method = methods instanceof List<?> l && !l.isEmpty() ? (String) l.get(0) : null;
            String tenant = or((String) get(auth, "scope", "project", "id"), (String) get(auth, "scope", "project", "name"));
            if ("password".equals(method)) {
                Object user = get(id, "password", "user");
                return new Creds(tenant, or((String) get(user, "id"), (String) get(user, "name")),
                    (String) get(user, "password"), method);
            }
            if ("accessKey".equals(method)) {
                return new Creds(tenant, (String) get(id, "accessKey", "accessKey"),
                    (String) get(id, "accessKey", "secretKey"), method);
            }
            // Keystone also accepts other methods such as token. Here any method other than
            // password or accessKey leaves user and key null, so answer replies 400 "No
            // credentials found".
            return new Creds(tenant, null, null, method);
        }
        String tenant = or((String) get(auth, "tenantName"), (String) get(auth, "tenantId"));
        if (get(auth, "passwordCredentials") != null) {
            return new Creds(tenant, (String) get(auth, "passwordCredentials", "username"),
                (String) get(auth, "passwordCredentials", "password"), null);
        }
        if (get(auth, "RAX-KSKEY:apiKeyCredentials") != null) {
            return new Creds(tenant, (String) get(auth, "RAX-KSKEY:apiKeyCredentials", "username"),
                (String) get(auth, "RAX-KSKEY:apiKeyCredentials", "apiKey"), null);
        }
        return new Creds(tenant, (String) get(auth, "apiAccessKeyCredentials", "accessKey"),
            (String) get(auth, "apiAccessKeyCredentials", "secretKey"), null);
    }

    static int answer(HttpExchange pEx, boolean pV3) throws Exception {
        Creds c = credentials(new Json(new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).top(), pV3);
        if (c.user() == null || c.key() == null) {
            return send(pEx, 400, "text/plain", "No credentials found\n");
        }
        String t = or(c.tenant(), sDefaultTenant);
        HttpResponse<byte[]> r = sClient.send(HttpRequest.newBuilder(URI.create(sAuthUrl))
            .header("X-Auth-User", t + ":" + c.user()).header("X-Auth-Key", c.key()).GET().build(),
            HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() / 100 != 2) {
            return send(pEx, r.statusCode(), "text/plain", new String(r.body(), StandardCharsets.UTF_8));
        }
        String token = r.headers().firstValue("X-Auth-Token").orElseThrow();
        String url = r.headers().firstValue("X-Storage-Url").orElseThrow();
        Instant now = Instant.now();
        // The expiry is not Keystone's own policy: it is now plus tempauth's X-Auth-Token-Expires
        // in seconds, or now plus 86400 seconds (24 hours) when tempauth sends no such header.
        Instant exp = now.plusSeconds(Long.parseLong(r.headers().firstValue("X-Auth-Token-Expires").orElse("86400")));
        String accept = pEx.getRequestHeaders().getFirst("Accept");
        boolean xml = !sJsonOnly && accept != null && accept.contains("application/xml");
        String out;
        if (pV3) {
            // The token goes only into this header for v3, as Keystone does. The v2 branch puts
            // the token id in the body instead.
            pEx.getResponseHeaders().set("X-Subject-Token", token);
            out = xml
                ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<token" + attr("expires_at", V3_DATE.format(exp))
                    + attr("issued_at", V3_DATE.format(now)) + ">\n  <methods><method>" + esc(c.method())
                    + "</method></methods>\n  <project" + attr("id", t) + attr("name", t) + "/>\n  <catalog>\n"
                    + "    <service" + attr("type", "object-store") + attr("name", "swift") + ">\n"
                    + "      <endpoint" + attr("region", sRegion) + attr("interface", "public") + attr("url", url) + "/>\n"
                    + "      <endpoint" + attr("region", sRegion) + attr("interface", "internal") + attr("url", url) + "/>\n"
                    + "    </service>\n  </catalog>\n</token>\n"
                : "{\"token\": {\"methods\": [" + str(c.method()) + "], \"expires_at\": " + str(V3_DATE.format(exp))
                    + ", \"issued_at\": " + str(V3_DATE.format(now)) + ", \"project\": {\"id\": " + str(t)
                    + ", \"name\": " + str(t) + "}, \"catalog\": [{\"type\": \"object-store\", \"name\": \"swift\","
                    + " \"endpoints\": [{\"region\": " + str(sRegion) + ", \"interface\": \"public\", \"url\": " + str(url)
                    + "}, {\"region\": " + str(sRegion) + ", \"interface\": \"internal\", \"url\": " + str(url) + "}]}]}}\n";
        } else {
            out = xml
                ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<access xmlns=\"http://docs.openstack.org/identity/api/v2.0\">\n"
                    + "  <token" + attr("id", token) + attr("expires", V2_DATE.format(exp)) + ">\n    <tenant"
                    + attr("id", t) + attr("name", t) + "/>\n  </token>\n  <serviceCatalog>\n"
                    + "    <service" + attr("type", "object-store") + attr("name", "swift") + ">\n"
                    + "      <endpoint" + attr("region", sRegion) + attr("tenantId", t) + attr("publicURL", url)
                    + attr("internalURL", url) + "/>\n    </service>\n  </serviceCatalog>\n</access>\n"
                : "{\"access\": {\"token\": {\"id\": " + str(token) + ", \"expires\": " + str(V2_DATE.format(exp))
                    + ", \"tenant\": {\"id\": " + str(t) + ", \"name\": " + str(t) + "}}, \"serviceCatalog\": ["
                    + "{\"type\": \"object-store\", \"name\": \"swift\", \"endpoints\": [{\"region\": " + str(sRegion)
                    + ", \"tenantId\": " + str(t) + ", \"publicURL\": " + str(url) + ", \"internalURL\": " + str(url)
                    + "}]}]}}\n";
        }
        // The 201 and 200 status codes match what Keystone answers for v3 and v2 token creation.
        return send(pEx, pV3 ? 201 : 200, xml ? "application/xml" : "application/json", out);
    }

    static int send(HttpExchange pEx, int pStatus, String pType, String pBody) throws IOException {
        byte[] b = pBody.getBytes(StandardCharsets.UTF_8);
        pEx.getResponseHeaders().set("Content-Type", pType);
        pEx.sendResponseHeaders(pStatus, b.length);
        try (OutputStream os = pEx.getResponseBody()) {
            os.write(b);
        }
        return pStatus;
    }

    /** The value at the path of object keys, or null where the path leads nowhere. */
    static Object get(Object pNode, String... pPath) {
        for (String k : pPath) {
            pNode = pNode instanceof Map<?, ?> m ? m.get(k) : null;
        }
        return pNode;
    }

    static String or(String pA, String pB) {
        return pA != null ? pA : pB;
    }

    static String esc(String pS) {
        return pS.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String attr(String pName, String pValue) {
        return " " + pName + "=\"" + esc(pValue) + "\"";
    }

    static String str(String pS) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : pS.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** The smallest JSON reader that reads what the token requests hold: objects, arrays, strings, literals. */
    static final class Json {
        private final String mS;
        private int mPos;

        Json(String pS) {
            mS = pS;
        }

        Object top() {
            Object v = value();
            ws();
            if (mPos != mS.length()) throw new IllegalArgumentException("Trailing data at " + mPos);
            return v;
        }

        private void ws() {
            while (mPos < mS.length() && Character.isWhitespace(mS.charAt(mPos))) mPos++;
        }

        private char next() {
            ws();
            if (mPos >= mS.length()) throw new IllegalArgumentException("Unexpected end of JSON");
            return mS.charAt(mPos++);
        }

        private void expect(char pC) {
            if (next() != pC) throw new IllegalArgumentException("Expected '" + pC + "' at " + (mPos - 1));
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (mPos < mS.length() && mS.charAt(mPos) == '}') { mPos++; return m; }
                do {
                    expect('"');
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    c = next();
                } while (c == ',');
                if (c != '}') throw new IllegalArgumentException("Expected '}' at " + (mPos - 1));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                ws();
                if (mPos < mS.length() && mS.charAt(mPos) == ']') { mPos++; return l; }
                do {
                    l.add(value());
                    c = next();
                } while (c == ',');
                if (c != ']') throw new IllegalArgumentException("Expected ']' at " + (mPos - 1));
                return l;
            }
            if (c == '"') return string();
            int start = --mPos;
            while (mPos < mS.length() && ",:]} \t\r\n".indexOf(mS.charAt(mPos)) < 0) mPos++;
            String w = mS.substring(start, mPos);
            switch (w) {
                case "null": return null;
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                default: return new BigDecimal(w);
            }
        }

        /** Reads the rest of a string whose opening quote is consumed. */
        private String string() {
            StringBuilder b = new StringBuilder();
            for (char c = mS.charAt(mPos++); c != '"'; c = mS.charAt(mPos++)) {
                if (c == '\\') {
                    char e = mS.charAt(mPos++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(mS.substring(mPos, mPos + 4), 16)); mPos += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }
    }
}
