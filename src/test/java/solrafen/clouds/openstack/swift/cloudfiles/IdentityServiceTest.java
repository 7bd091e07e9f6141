/*
 * Feeds identity token answers in XML and JSON, for v2 and v3, to IdentityService's parsers. It
 * checks the token id, the public and internal URLs of the wanted region, and the expiry counted
 * from the server's Date header. The parse tests hand bytes straight to the parse methods, so
 * nothing is contacted. One test runs a JDK HttpServer that answers XML with a charset in its
 * content type, checks getAuthToken end to end, and checks that a region failure's message leaves
 * the token id out. The last test also covers the ISO 8601 and RFC 822 date parsers in
 * IdServiceUtils.
 */
package solrafen.clouds.openstack.swift.cloudfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.ApiKeyCredentials;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Token answers of an identity service, XML and JSON, v2 and v3.
 */
public class IdentityServiceTest {
    /** The server's clock; the tokens expire an hour later, whatever the local clock says. */
    static final String DATE = "Wed, 01 Jan 2025 10:00:00 GMT";

    // object-store endpoints of two regions, the wanted one spelt in lower case; a compute service after it
    static final String V2_XML = "<?xml version=\"1.0\"?><access xmlns=\"http://docs.openstack.org/identity/api/v2.0\">"
            + "<token id=\"tok2\" expires=\"2025-01-01T11:00:00Z\"/><serviceCatalog><service type=\"object-store\">"
            + "<endpoint region=\"RegionTwo\" publicURL=\"http://two\" internalURL=\"http://two-in\"/>"
            + "<endpoint region=\"regionone\" publicURL=\"http://one\" internalURL=\"http://one-in\"/></service>"
            + "<service type=\"compute\"><endpoint region=\"RegionOne\" publicURL=\"http://cpu\" internalURL=\"http://cpu\"/>"
            + "</service></serviceCatalog></access>";
    /**
     * The JSON v2 answer carries the same catalog as the XML one, including the lower-case
     * "regionone", so the JSON region match must also ignore case.
     */
    static final String V2_JSON = "{\"access\":{\"token\":{\"id\":\"tok2\",\"expires\":\"2025-01-01T11:00:00Z\","
            + "\"tenant\":{\"id\":\"t\",\"name\":\"t\"}},\"serviceCatalog\":[{\"type\":\"object-store\",\"name\":\"swift\","
            + "\"endpoints\":[{\"region\":\"RegionTwo\",\"publicURL\":\"http://two\",\"internalURL\":\"http://two-in\"},"
            + "{\"region\":\"regionone\",\"tenantId\":\"t\",\"publicURL\":\"http://one\",\"internalURL\":\"http://one-in\"}]},"
            + "{\"type\":\"compute\",\"endpoints\":[{\"region\":\"RegionOne\",\"publicURL\":\"http://cpu\"}]}]}}";
    /**
     * Besides public and internal entries, RegionOne lists admin endpoints; the parser must pick
     * entries by interface so admin URLs never replace the public or internal ones.
     */
    static final String V3_XML = "<token expires_at=\"2025-01-01T11:00:00.000000Z\" issued_at=\"2025-01-01T10:00:00.123456Z\">"
            + "<catalog><service type=\"object-store\">"
            + "<endpoint region=\"RegionTwo\" interface=\"public\" url=\"http://two\"/>"
            + "<endpoint region=\"RegionOne\" interface=\"admin\" url=\"http://admin\"/>"
            + "<endpoint region=\"RegionOne\" interface=\"public\" url=\"http://one\"/>"
            + "<endpoint region=\"RegionOne\" interface=\"internal\" url=\"http://one-in\"/>"
            + "<endpoint region=\"RegionOne\" interface=\"admin\" url=\"http://admin\"/></service></catalog></token>";
    static final String V3_JSON = "{\"token\":{\"methods\":[\"password\"],\"expires_at\":\"2025-01-01T11:00:00.000000Z\","
            + "\"issued_at\":\"2025-01-01T10:00:00.123456Z\",\"project\":{\"id\":\"p\",\"name\":\"p\"},\"catalog\":"
            + "[{\"type\":\"object-store\",\"id\":\"s\",\"name\":\"swift\",\"endpoints\":["
            + "{\"region\":\"RegionTwo\",\"interface\":\"public\",\"url\":\"http://two\"},"
            + "{\"region\":\"RegionOne\",\"region_id\":\"RegionOne\",\"interface\":\"admin\",\"url\":\"http://admin\"},"
            + "{\"region\":\"RegionOne\",\"interface\":\"public\",\"url\":\"http://one\"},"
            + "{\"region\":\"RegionOne\",\"interface\":\"internal\",\"url\":\"http://one-in\"}]}]}}";

    static IdentityService service(String pRegion) {
        // Only the region matters to the parse methods; the URL is a placeholder the parse tests
        // never call.
        return new IdentityService(new StorageAuthSpec("http://127.0.0.1:5000/v2.0/tokens", pRegion));
    }

    static byte[] bytes(String pText) {
        return pText.getBytes(StandardCharsets.UTF_8);
    }

    static void assertToken(String pId, boolean pIssued, IdentityService.XAuthToken pToken) {
        assertEquals(pId, pToken.getId());
        assertEquals("http://one", pToken.getPublicURL());
        assertEquals("http://one-in", pToken.getInternalURL());
        long left = pToken.getExpiresInSeconds();
        assertTrue("expires in " + left, left > 3590 && left <= 3600);
        if (pIssued) {
            assertEquals(123, pToken.getIssuedAt().getTime() % 1000);
        } else {
            assertNull(pToken.getIssuedAt());
        }
    }

    @Test
    public void tokensAndRegionEndpointsFromXmlAndJson() throws Exception {
        IdentityService id = service("RegionOne");
        assertToken("tok2", false, id.parseV2AuthToken(DATE, bytes(V2_XML)));
        assertToken("tok2", false, id.parseJsonV2AuthToken(DATE, bytes(V2_JSON)));
        // v3: the token is the X-Subject-Token header
        assertToken("tok3", true, id.parseV3AuthToken(DATE, "tok3 ", bytes(V3_XML)));
        // The header values carry a leading or trailing space yet yield "tok3", so the parser
        // trims the X-Subject-Token value.
        assertToken("tok3", true, id.parseJsonV3AuthToken(DATE, " tok3", bytes(V3_JSON)));
    }

    @Test
    public void anXmlAnswerWithACharsetIsReadAsXmlAndAFailureKeepsTheTokenOutOfItsMessage() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The request body is drained before the answer is sent, and every request gets the
            // same XML token.
            x.getRequestBody().readAllBytes();
            x.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            // The character count is used as the byte length, which is correct only because the
            // fixture is all ASCII.
            x.sendResponseHeaders(200, V2_XML.length());
            x.getResponseBody().write(bytes(V2_XML));
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2.0/tokens";
            ApiKeyCredentials key = ApiKeyCredentials.builder().withUsername("u").withApiKey("k").build();
            // Despite the charset parameter in the content type, the answer is parsed as XML and
            // yields RegionOne's internal URL.
            assertEquals("http://one-in", new IdentityService(StorageAuthSpec.v2Builder().withIdentityServiceUrl(url)
                    .withStorageRegion("RegionOne").withApiKeyCredentials(key).build()).getAuthToken().getInternalURL());
            try {
                new IdentityService(StorageAuthSpec.v2Builder().withIdentityServiceUrl(url)
                        .withStorageRegion("RegionThree").withApiKeyCredentials(key).build()).getAuthToken();
                fail("no endpoint in RegionThree");
            } catch (FilesAuthorizationException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("No public URL and no internal URL"));
                // The answer contains token id tok2, but the region failure must not echo it in
                // its message.
                assertFalse(e.getMessage(), e.getMessage().contains("tok2"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void regionTheCatalogLacksAndBadDatesFail() throws Exception {
        final IdentityService id = service("RegionThree");
        String json = "No end point found for region [RegionThree]";
        String xml = "No public URL and no internal URL for region [RegionThree]";
        // The JSON parsers and the XML parsers report a missing region with different messages, as
        // listed above.
        assertFails(json, () -> id.parseJsonV2AuthToken(DATE, bytes(V2_JSON)));
        assertFails(json, () -> id.parseJsonV3AuthToken(DATE, "tok3", bytes(V3_JSON)));
        assertFails(xml, () -> id.parseV2AuthToken(DATE, bytes(V2_XML)));
        assertFails(xml, () -> id.parseV3AuthToken(DATE, "tok3", bytes(V3_XML)));
        // ISO 8601: no fraction, milliseconds or microseconds; four or five digits are refused
        long t = IdServiceUtils.parseIso8601Date("2025-01-01T10:00:00Z").getTime();
        // Three fraction digits are read as milliseconds: 10:00:00.123Z is 123 ms after the whole
        // second.
        assertEquals(t + 123, IdServiceUtils.parseIso8601Date("2025-01-01T10:00:00.123Z").getTime());
        // Six digits are microseconds and are cut to whole milliseconds, so .123999 also gives 123
        // rather than rounding to 124.
        assertEquals(t + 123, IdServiceUtils.parseIso8601Date("2025-01-01T10:00:00.123999Z").getTime());
        // The RFC 822 server date and the ISO 8601 date without a fraction name the same instant.
        assertEquals(t, IdServiceUtils.parseRfc822Date(DATE).getTime());
        assertFails("Invalid Iso8601 date", () -> IdServiceUtils.parseIso8601Date("2025-01-01T10:00:00.1234Z"));
    }

    /**
     * Both parse-time failures, IllegalArgumentException and ParseException, pass as long as the
     * message contains the expected text.
     */
    private static void assertFails(String pMessage, Callable<?> pCall) throws Exception {
        try {
            pCall.call();
            fail("no failure, expected: " + pMessage);
        } catch (IllegalArgumentException | ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(pMessage));
        }
    }
}
