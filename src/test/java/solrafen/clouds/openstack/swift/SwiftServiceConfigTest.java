/*
 * Tests how a Swift session's configuration is sourced: a properties file named by the
 * "swift.properties" system property, built-in defaults when no file is set, and query options in
 * the session URI. A session gets its own copy of the config, so overrides and clones do not reach
 * the service-wide config or the source session.
 */
package solrafen.clouds.openstack.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import org.junit.Test;

public class SwiftServiceConfigTest {

    @Test
    public void thePropertiesFileNamedBySystemPropertyConfiguresNewSessions() throws Exception {
        File file = File.createTempFile("swift", ".properties");
        try (Writer w = new FileWriter(file)) {
            // The providers list "p,q" keeps only keys under the listed names: "p.identity.url" is
            // kept and "px.identity.url" is dropped, as asserted below.
            w.write("solrafen.swift.endpoint.host=127.0.0.1\n"
                    + "solrafen.swift.endpoint.http.port=8080\n"
                    + "solrafen.swift.endpoint.auth-path=/auth/v1.0\n"
                    + "solrafen.swiftsession.job.max-retry-count=4\n"
                    + "solrafen.swift.providers=p,q\n"
                    + "p.identity.url=http://p\n"
                    + "px.identity.url=http://px\n");
        }
        System.setProperty("swift.properties", file.getPath());
        // The service is shut down after the property is set and again after it is cleared, so
        // each side of the change starts from a new service; the defaults checked at the end
        // depend on the second shutdown.
        SwiftService.shutdownService();
        try {
            // No URI: the file alone points the session at the local Swift.
            SwiftSession session = SwiftSessionFactory.createSession(LocalSwift.USER, LocalSwift.KEY, null);
            session.connect();
            assertTrue(session.isConnected());
            session.disconnect();
            // The file's retry count is still read after disconnect.
            assertEquals(4, session.getJobsMaxRetryCount());
            Properties providers = session.getServiceConfig().getPovidersProperties();
            assertEquals("http://p", providers.getProperty("p.identity.url"));
            assertNull(providers.getProperty("px.identity.url"));
        } finally {
            System.clearProperty("swift.properties");
            SwiftService.shutdownService();
            file.delete();
        }
        // With the property cleared, a plain session shows the built-in defaults: auth path
        // "/v1.0", 15 retries, no bucket check, recorder on.
        SwiftServiceConfig defaults = new SwiftSession("u", "k").getServiceConfig();
        assertEquals("/v1.0", defaults.getSwiftAuthPath());
        assertEquals(15, defaults.getJobMaxRetryCount());
        assertEquals("NONE", defaults.getCheckBucketStatus());
        assertTrue(defaults.isTxRecorderEnabled());
    }

    @Test
    public void aSessionUpdatesAndClonesItsOwnCopyOfTheServiceConfig() throws Exception {
        // Query options are appended with "&" after the local URI's own query.
        SwiftSession session = SwiftSessionFactory.createSession(LocalSwift.USER, LocalSwift.KEY, URI.create(
                LocalSwift.uri("") + "&solrafen.swiftsession.job.max-retry-count=7"
                + "&solrafen.httpclient.socket-timeout-ms=1234"));
        SwiftServiceConfig cfg = session.getServiceConfig();
        assertEquals(7, cfg.getJobMaxRetryCount());
        assertEquals(1234, cfg.getHttpConfig().getSocketTimeoutMs());
        SwiftServiceConfig service = SwiftService.getService().getConfig();
        // The service config keeps its own values (15 retries, 120000 ms timeout) while the
        // session holds 7 and 1234.
        assertEquals(15, service.getJobMaxRetryCount());
        assertEquals(120000, service.getHttpConfig().getSocketTimeoutMs());
        // As the browse session's executing session: a changed clone, the session's config kept.
        SwiftServiceConfig copy = cfg.clone();
        copy.getHttpConfig().setSocketTimeoutMs(0);
        copy.setJobMaxRetryCount(2);
        // The clone is given the changed copy, while the original cfg keeps 1234 and the session
        // keeps 7 retries.
        SwiftSession clone = session.createClone(copy);
        assertTrue(clone.isConnected());
        assertEquals(2, clone.getJobsMaxRetryCount());
        assertEquals(1234, cfg.getHttpConfig().getSocketTimeoutMs());
        assertEquals(7, session.getJobsMaxRetryCount());
        clone.disconnect();
    }
}
