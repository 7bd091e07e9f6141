/*
 * Tests SwiftSessionFactory.createSwiftSession with ibm-swift and softlayer-swift access URIs.
 * Three valid credential sets (v1, keystone_v3 and softlayer) each upload and read back one object
 * in a shared local container. Invalid variants, each missing or misnaming one parameter, must
 * fail with SESSION_INIT_FAILURE and a message naming the fault, and the plain swift scheme is
 * refused. The access parsers are also checked directly for bucket, path, decoded secrets and
 * masked text forms.
 */
package solrafen.clouds.openstack.swift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.frameworks.remote.CloudStorageAccessParser;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Sessions from ibm-swift and softlayer-swift access URIs.
 */
public class SwiftSessionFactoryTest {
    /**
     * Version 1 credentials against the local Swift's auth path; the failure cases remove exact
     * substrings of this text, so they must be changed together with it.
     */
    static final String V1 = "credentials.type=v1&credentials.username=test:tester&credentials.api_key=testing"
            + "&credentials.authentication_endpoint=http://127.0.0.1:8080/auth/v1.0";
    /**
     * Keystone v3 credentials carry a user id, password, project and region, and point at port
     * 5001 instead of the Swift auth path.
     */
    static final String KEYSTONE = "credentials.type=keystone_v3&credentials.user_id=tester&credentials.password=testing"
            + "&credentials.authentication_endpoint=http://127.0.0.1:5001&credentials.project_id=test"
            + "&credentials.region=RegionOne";
    /**
     * Like V1 but without credentials.type, as the softlayer scheme takes it.
     */
    static final String SOFTLAYER = "credentials.username=test:tester&credentials.api_key=testing"
            + "&credentials.authentication_endpoint=http://127.0.0.1:8080/auth/v1.0";

    @Test
    public void accessUrisGiveWorkingSessions() throws Exception {
        String container = LocalSwift.newContainer();
        SwiftSession admin = LocalSwift.connect(container);
        String[] uris = {
            "ibm-swift://" + container + "?" + V1,
            "ibm-swift://" + container + "/dir?" + KEYSTONE,
            "softlayer-swift://" + container + "?" + SOFTLAYER,
        };
        // Only the keystone URI, at index 1, must yield a SwiftStorageSession; each session writes
        // its own URI's bytes under key "o" + i and reads them back.
        for (int i = 0; i < uris.length; i++) {
            SwiftSession session = SwiftSessionFactory.createSwiftSession(URI.create(uris[i]));
            assertEquals(uris[i], i == 1, session instanceof SwiftStorageSession);
            session.connect();
            byte[] data = uris[i].getBytes(StandardCharsets.UTF_8);
            session.upload(container, "o" + i, new ByteArrayInputStream(data), data.length, null, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            session.download(container, "o" + i, null, null, out);
            assertArrayEquals(uris[i], data, out.toByteArray());
            session.disconnect();
        }
        // The admin session sees all three objects, so every session wrote to the same container.
        assertEquals(uris.length, admin.listObjects(container, "o").length);
        admin.deleteBucket(container, true);
        admin.disconnect();
    }

    @Test
    public void missingOrBadCredentialsGiveSessionInitFailure() throws Exception {
        // Each case pairs a URI with a substring the error message must contain. If a replace()
        // target stops matching, the URI stays valid, a session gets created, and fail() reports
        // it.
        String[][] cases = {
            {"ibm-swift://c?" + V1.replace("credentials.username=test:tester&", ""), "Missing user name"},
            {"ibm-swift://c?" + V1.replace("credentials.api_key=testing&", ""), "Missing api key"},
            {"ibm-swift://c?" + V1.replace("&credentials.authentication_endpoint=http://127.0.0.1:8080/auth/v1.0", ""),
                "Missing authentication end point"},
            {"ibm-swift://c", "Missing user name"},
            {"ibm-swift://c?" + V1.replace("type=v1", "type=v2"), "'v2'"},
            {"ibm-swift://c?" + V1.replace("credentials.type=v1&", ""), "missing type id"},
            {"ibm-swift://c?" + V1 + "&credentials.user=x", "\"user\""},
            {"ibm-swift://c?" + V1 + "&credentials=x", "[credentials] conflicts with another parameter."},
            {"ibm-swift://c?" + KEYSTONE.replace("credentials.user_id=tester&credentials.password=testing&", ""),
                "Missing user id"},
            {"ibm-swift://c?" + KEYSTONE.replace("&credentials.password=testing", ""), "Missing password"},
            {"ibm-swift://c?" + KEYSTONE.replace("&credentials.authentication_endpoint=http://127.0.0.1:5001", ""),
                "Missing authentication end point"},
            {"softlayer-swift://c?" + SOFTLAYER.replace("credentials.username=test:tester&", ""),
                "Invalid login/password (no user name)"},
            {"softlayer-swift://c?" + SOFTLAYER.replace("&credentials.api_key=testing", ""),
                "Invalid login/password (no api key)"},
            {"softlayer-swift://c", "Invalid login/password."},
        };
        for (String[] c : cases) {
            try {
                SwiftSessionFactory.createSwiftSession(URI.create(c[0]));
                fail("session from " + c[0]);
            } catch (InvalidRequestException e) {
                // Every bad-credential case is an InvalidRequestException carrying
                // SESSION_INIT_FAILURE, whatever its message.
                assertEquals(c[0], TrapError.SESSION_INIT_FAILURE, e.getError());
                assertTrue(c[0] + ": " + e.getMessage(), String.valueOf(e.getMessage()).contains(c[1]));
            }
        }
        try {
            // The plain swift scheme belongs to createSession, and here it is an
            // IllegalArgumentException instead of an InvalidRequestException.
            SwiftSessionFactory.createSwiftSession(URI.create("swift://127.0.0.1:8080/c"));
            fail("swift URI taken");
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown URI scheme [swift]", e.getMessage());
        }
    }

    @Test
    public void accessUriParsing() {
        IbmCloudAccess ibm = new CloudStorageAccessParser<>(IbmCloudAccess.class).parse(URI.create(
                "ibm-swift://c1/a/b?" + KEYSTONE.replace("password=testing", "password=p%2Bw+d")));
        assertEquals("c1", ibm.getBucket());
        // The path keeps the bucket as its first segment.
        assertEquals("/c1/a/b", ibm.getPath());
        IbmCloudAccess.KeystoneV3 v3 = (IbmCloudAccess.KeystoneV3) ibm.getCredentials();
        assertEquals("keystone_v3", v3.getType());
        assertEquals("p+w d", v3.getPassword());
        assertEquals("test", v3.getProjectId());
        // secrets stay out of the text form (it is logged)
        assertTrue(ibm.toString(), ibm.toString().contains("\"password\":\"xxxxx\"") && !ibm.toString().contains("p+w"));
        SoftLayerAccess sl = new CloudStorageAccessParser<>(SoftLayerAccess.class).parse(URI.create(
                "softlayer-swift://c2/d?" + SOFTLAYER));
        assertEquals("c2", sl.getContainer());
        assertEquals("test:tester", sl.getCredentials().getUsername());
        assertTrue(sl.toString(), sl.toString().contains("\"api_key\":\"xxxxx\"") && !sl.toString().contains("testing"));
    }
}
