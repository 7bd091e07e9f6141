/*
 * Runs Swift sessions end to end against the local identity services on two ports. Each identity
 * method is checked by uploading, downloading and listing one object. Failed connects are checked
 * by the messages or error codes that bad regions, wrong passwords and bad settings produce.
 * Provider defaults are checked for how they fill a configuration from a host name. The uri helper
 * builds every session URI, pointing the identity URL at a port and API path. The connect and
 * assertConnectFails helpers wrap the sequence of creating, connecting and disconnecting a
 * session.
 */
package solrafen.clouds.openstack.swift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

/**
 * Sessions through the identity stand-ins: port 5000 answers XML (the client asks for it), 5001 JSON.
 */
public class SwiftStorageSessionTest {
    /**
     * Token paths of the two identity API versions; uri appends one after the port, so the same
     * port serves v2 and v3 requests.
     */
    static final String V2 = "v2.0/tokens";
    static final String V3 = "v3/auth/tokens";
    /**
     * A v3 auth body with password credentials for user tester and project scope test; it is sent
     * URL-encoded inside a URI in the first test and stored raw as a property in the last.
     */
    static final String SPEC = "{\"identity\":{\"methods\":[\"password\"],\"password\":{\"user\":"
            + "{\"id\":\"tester\",\"password\":\"testing\"}}},\"scope\":{\"project\":{\"id\":\"test\"}}}";

    /** A swift URI for container/key with identity options; pOptions are name=value pairs joined by '&'. */
    static URI uri(String pPath, int pPort, String pApi, String pOptions) {
        return URI.create("swift://127.0.0.1/" + pPath + "?solrafen.swift.identity.url="
                + "http://127.0.0.1:" + pPort + "/" + pApi + "&" + pOptions);
    }

    @Test
    public void everyIdentityMethodWorksWithXmlAndJsonAnswers() throws Exception {
        String container = LocalSwift.newContainer();
        // This session is kept apart from the per-case sessions so it can count every object and
        // remove the container once all cases have run.
        SwiftSession admin = LocalSwift.connect(container);
        String region = "&solrafen.swift.endpoint.region=RegionOne";
        // Each row holds the token path to call and the option string for that identity method.
        String[][] cases = {
            {V2, "solrafen.swift.identity.method=passwordCredentials&solrafen.swift.tenant-name=test" + region},
            {V2, "solrafen.swift.identity.method=passwordCredentials&solrafen.swift.tenant-id=test" + region},
            {V2, "solrafen.swift.identity.method=apiKeyCredentials" + region},
            {V2, "solrafen.swift.identity.method=apiAccessKeyCredentials&solrafen.swift.tenant-id=test" + region},
            {V3, "solrafen.swift.identity.method=identity&solrafen.swift.project-id=test" + region},
            {V3, "solrafen.swift.identity.method=identityAccessKey&solrafen.swift.project-id=test" + region},
            {V3, "solrafen.swift.identity.method=identityPassword&solrafen.swift.project-id=test" + region},
            // the spec leaves url and region out: the settings fill them; the spec's credentials are used
            {V3, "solrafen.swift.identity.auth-spec=" + URLEncoder.encode(SPEC, StandardCharsets.UTF_8) + region},
        };
        // Every case runs once per answer format, so the port goes into the key to keep the 2 × 8
        // objects distinct.
        for (int port : new int[] {5000, 5001}) {
            for (int i = 0; i < cases.length; i++) {
                String key = port + "/" + i + ".txt";
                String what = key + " " + cases[i][1];
                // For the auth-spec case the user and key passed to createSession are empty, so
                // the login can only use the spec's credentials.
                boolean spec = cases[i][1].contains("auth-spec");
                SwiftSession session = SwiftSessionFactory.createSession(spec ? "" : "tester", spec ? "" : "testing",
                        uri(container + "/" + key, port, cases[i][0], cases[i][1]));
                assertTrue(what, session instanceof SwiftStorageSession);
                session.connect();
                // The upload content is the case description, so a download that returned another
                // case's object would fail the comparison.
                byte[] data = what.getBytes(StandardCharsets.UTF_8);
                session.upload(container, key, new ByteArrayInputStream(data), data.length, null, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                session.download(container, key, null, null, out);
                assertArrayEquals(what, data, out.toByteArray());
                // With keys 0 to 7 per port, no key is a prefix of another, so listing by the full
                // key finds exactly the object just written.
                assertEquals(what, 1, session.listObjects(container, key).length);
                session.disconnect();
            }
        }
        // 2 ports × 8 cases give 16 objects in the shared container.
        assertEquals(2 * cases.length, admin.listObjects(container, "").length);
        admin.deleteBucket(container, true);
        admin.disconnect();
    }

    @Test
    public void unknownRegionWrongPasswordAndBadSettingsFailTheConnect() throws Exception {
        // Password credentials with a tenant name but no region; the cases below add or change one
        // setting each.
        String pw = "solrafen.swift.identity.method=passwordCredentials&solrafen.swift.tenant-name=test";
        // the region the catalog lacks: each parser has its own message
        assertConnectFails("testing", uri("c", 5001, V2, pw + "&solrafen.swift.endpoint.region=RegionTwo"),
                "No end point found for region [RegionTwo]");
        // Port 5000 answers XML, whose parser reports a missing region differently from the JSON
        // answer on port 5001 used above.
        assertConnectFails("testing", uri("c", 5000, V3,
                "solrafen.swift.identity.method=identityPassword&solrafen.swift.project-id=test"
                + "&solrafen.swift.endpoint.region=RegionTwo"),
                "No public URL and no internal URL for region [RegionTwo]");
        // A refused login surfaces as InvalidRequestException carrying INVALID_LOGIN_PASSWORD, not
        // as a message checked by assertConnectFails.
        try {
            connect("wrong", uri("c", 5000, V2, pw + "&solrafen.swift.endpoint.region=RegionOne"));
            fail("wrong password connected");
        } catch (InvalidRequestException e) {
            assertEquals(TrapError.INVALID_LOGIN_PASSWORD, e.getError());
        }
        // settings that cannot make a request fail before any login
        String r = "&solrafen.swift.endpoint.region=RegionOne";
        // Identity method names are matched with their case, so "PasswordCredentials" is rejected.
        assertConnectFails("testing", uri("c", 5000, V2, "solrafen.swift.identity.method=PasswordCredentials" + r),
                "Unable to retrieve identity method with [PasswordCredentials]");
        // Password credentials need a tenant: none fails here, both tenant-id and tenant-name fail
        // in the next case.
        assertConnectFails("testing", uri("c", 5000, V2, "solrafen.swift.identity.method=passwordCredentials" + r),
                "Need at least a tenant-id or a tenant-name");
        assertConnectFails("testing", uri("c", 5000, V2, pw + "&solrafen.swift.tenant-id=test" + r),
                "Need one of tenant-id or tenant-name, not both");
        // Leaving out the region fails even though every other setting is valid.
        assertConnectFails("testing", uri("c", 5000, V2, pw), "Null or empty storage region not allowed");
    }

    @Test
    public void providerDefaultsFillWhatTheUriLeavesOut() throws Exception {
        Properties props = new Properties();
        // Only the listed providers are looked up; provider settings use the provider name as
        // prefix, while the region key uses a full host name.
        props.setProperty("solrafen.swift.providers", "hp,lg");
        props.setProperty("hp.identity.url", "http://127.0.0.1:5001/v2.0/tokens");
        props.setProperty("hp.identity.method", "passwordCredentials");
        props.setProperty("hp.east.example.endpoint.region", "RegionOne");
        props.setProperty("lg.identity.url", "http://lg/v3/auth/tokens");
        props.setProperty("other.identity.url", "http://other/v2.0/tokens");

        // url and method by the longest matching host prefix, region by the exact host only
        SwiftServiceConfig cfg = new SwiftServiceConfig(props);
        // Host hp.east.example starts with provider prefix hp, which gives it the URL and method,
        // and its full name matches the region key exactly.
        ServiceProviders.enhanceWithDefaults("hp.east.example", new Properties(), cfg);
        assertEquals("http://127.0.0.1:5001/v2.0/tokens", cfg.getSwiftIdentityUrl());
        assertEquals("passwordCredentials", cfg.getSwiftIdentityMethod());
        assertEquals("RegionOne", cfg.getSwiftEndpointRegion());
        cfg = new SwiftServiceConfig(props);
        // Same provider prefix, but no region key for this exact host, so the region stays unset.
        ServiceProviders.enhanceWithDefaults("hp.west.example", new Properties(), cfg);
        assertEquals(null, cfg.getSwiftEndpointRegion());
        // only known providers count, and given settings or an auth spec are left alone
        cfg = new SwiftServiceConfig(props);
        // "other" has an identity URL property but is not in the providers list, so nothing is
        // filled.
        ServiceProviders.enhanceWithDefaults("other.example", new Properties(), cfg);
        assertEquals(null, cfg.getSwiftIdentityUrl());
        Properties given = new Properties();
        given.setProperty("solrafen.swift.identity.url", "http://given/v2.0/tokens");
        given.setProperty("solrafen.swift.identity.method", "apiKeyCredentials");
        cfg = new SwiftServiceConfig(props);
        // The given properties already name a URL and method, so the provider defaults are not
        // copied into cfg.
        ServiceProviders.enhanceWithDefaults("hp.east.example", given, cfg);
        assertEquals(null, cfg.getSwiftIdentityUrl());
        assertEquals(null, cfg.getSwiftIdentityMethod());
        given.setProperty("solrafen.swift.identity.auth-spec", SPEC);
        cfg = new SwiftServiceConfig(props);
        // An auth spec among the given properties stops the lg defaults from being applied.
        ServiceProviders.enhanceWithDefaults("lg.example", given, cfg);
        assertEquals(null, cfg.getSwiftIdentityUrl());
        // A null configuration is accepted without an exception.
        ServiceProviders.enhanceWithDefaults("hp.east.example", new Properties(), null);

        // the session reads the defaults for its URI's host: only the tenant comes from the URI
        SwiftStorageSession session = new SwiftStorageSession("tester", "testing");
        // The provider properties go onto the session's own config before configureFromUri; the
        // URI supplies only the tenant, and the identity URL on port 5001, the method and the
        // region come from the hp defaults.
        session.getServiceConfig().getPovidersProperties().putAll(props);
        session.configureFromUri(URI.create("swift://hp.east.example/c?solrafen.swift.tenant-name=test"));
        session.connect();
        assertTrue(session.isConnected());
        session.disconnect();
    }

    /**
     * disconnect sits in finally so it runs even when connect throws, before the exception reaches
     * the caller.
     */
    private static void connect(String pKey, URI pUri) throws Exception {
        SwiftSession session = SwiftSessionFactory.createSession("tester", pKey, pUri);
        try {
            session.connect();
        } finally {
            session.disconnect();
        }
    }

    private static void assertConnectFails(String pKey, URI pUri, String pMessage) throws Exception {
        try {
            connect(pKey, pUri);
            fail("connected with " + pUri);
        } catch (RuntimeException | org.apache.http.HttpException e) {
            // String.valueOf turns a null message into "null", so a missing message fails the
            // check instead of throwing NullPointerException.
            assertTrue(e.toString(), String.valueOf(e.getMessage()).contains(pMessage));
        }
    }
}
