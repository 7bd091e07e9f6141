/*
 * Checks SwiftRetryHandler's backoff growth and which failures retryRequest accepts at a given
 * attempt. The handler comes from a session whose job retry limit is set to 3, and the timing
 * asserts show that only a connect failure makes the call sleep.
 */
package solrafen.clouds.openstack.swift.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.frameworks.transfer.job.BaseReadJob;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;

public class SwiftRetryHandlerTest {

    @Test
    public void backOffGrowsBy300MsUpTo3s() {
        // The wait is 300 ms × (attempt − 1), capped at 3 s: attempt 2 waits 300, attempt 11
        // reaches 3000, and attempt 20 stays at 3000.
        assertEquals(0, SwiftRetryHandler.getBackoffMs(1));
        assertEquals(300, SwiftRetryHandler.getBackoffMs(2));
        assertEquals(3000, SwiftRetryHandler.getBackoffMs(11));
        assertEquals(3000, SwiftRetryHandler.getBackoffMs(20));
    }

    @Test
    public void recoverableErrorsAreRetriedUpToTheLimitWaitingOnlyAfterConnectFailures() {
        SwiftSession session = new SwiftSession("u", "k");
        session.getServiceConfig().setJobMaxRetryCount(3);
        SwiftRetryHandler handler = session.getJobRetryHandler();
        long start = System.currentTimeMillis();
        // A ConnectException wrapped in an IOException is retried at attempt 2 after sleeping that
        // attempt's 300 ms.
        assertTrue(handler.retryRequest(new IOException(new ConnectException()), 2));
        assertTrue(System.currentTimeMillis() - start >= 300);
        start = System.currentTimeMillis();
        assertTrue(handler.retryRequest(new SSLPeerUnverifiedException("peer"), 3));
        assertTrue(handler.retryRequest(new BaseReadJob.IncompleteRead("short"), 3));
        // Attempt 3 would mean a 600 ms wait, so finishing under 600 ms shows neither of these two
        // failures slept.
        assertTrue(System.currentTimeMillis() - start < 600);
        // not recoverable for SwiftErrors, but an unknown host is retried
        assertTrue(handler.retryRequest(new RuntimeException(new UnknownHostException("h")), 1));
        // Attempt 4 is past the limit of 3, so even a retryable failure is refused.
        assertFalse(handler.retryRequest(new SSLPeerUnverifiedException("peer"), 4));
        assertFalse(handler.retryRequest(new IllegalStateException(), 1));
        assertFalse(handler.retryRequest(new FilesAuthorizationException("denied", (Throwable) null), 1));
    }
}
