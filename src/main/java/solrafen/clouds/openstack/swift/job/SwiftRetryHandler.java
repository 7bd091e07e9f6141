/*
 * Decides whether a failed Swift job should run again, based on the session's retry limit and on
 * whether the error counts as recoverable. Connection failures and unknown-host failures sleep
 * through a linear back-off before the retry is granted. Each decision is logged.
 */
package solrafen.clouds.openstack.swift.job;

import solrafen.clouds.openstack.swift.SwiftErrors;
import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.frameworks.job.JobRetryHandler;

import com.rackspacecloud.client.cloudfiles.FilesException;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwiftRetryHandler implements JobRetryHandler {

    private static final Logger sLog = LoggerFactory.getLogger(SwiftRetryHandler.class);

    private static final long RETRY_INCREMENT = 300;
    private static final long MAX_BACKOFF_RETRY = 3000;

    private final SwiftSession mSession;

    public SwiftRetryHandler(final SwiftSession pSession) {
        super();
        if (pSession == null) {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        mSession = pSession;
    }

    /**
     * Follows getCause links down to the deepest throwable. An exception with no cause is its own
     * root.
     */
    static Throwable getRootCause(final Throwable e) {
        Throwable result;
        for (result = e; result.getCause() != null; result = result.getCause()) {}
        return result;
    }

    /**
     * Linear back-off of 300 ms for each earlier attempt, capped at 3000 ms. Exec count 1 gives 0
     * ms, 4 gives 900 ms, and 12 gives 3300 ms, which is capped to 3000 ms. The int difference is
     * widened to long before the multiplication.
     */
    static long getBackoffMs(final int pExecCount) {
        long result = (pExecCount - 1) * RETRY_INCREMENT;
        return result > MAX_BACKOFF_RETRY ? MAX_BACKOFF_RETRY : result;
    }

    /**
     * The count limit is checked first, so a job past the limit is refused whatever the error was.
     * The message built next is used only for logging.
     */
    @Override
    public boolean retryRequest(final Throwable pThrowable, final int pExecCount) {
        if (pExecCount > mSession.getJobsMaxRetryCount()) {
            sLog.warn("Won't retry (exec count: " + pExecCount + ") " + "after " + pThrowable);
            return false;
        }
        String causeName = "-";
        if (pThrowable.getCause() != null) {
            causeName = pThrowable.getCause().getClass().getName();
        }
        String msg = "error: " + pThrowable.getClass();
        if (pThrowable instanceof FilesException) {
            final FilesException fe = (FilesException) pThrowable;
            msg += ", code: " + fe.getHttpStatusCode();
            if (fe.getHttpStatusLine() != null) {
                msg += " [" + fe.getHttpStatusLine() + "]";
            }
        }
        msg += ", with cause: " + causeName + ".";

        final Throwable err = getRootCause(pThrowable);
        // Recoverability is judged on the top-level throwable. A root cause of
        // UnknownHostException is still retried even when that throwable is not classed as
        // recoverable.
        if (!SwiftErrors.isRecoverable(pThrowable) && !(err instanceof UnknownHostException)) {
            sLog.warn("Won't retry (exec count: " + pExecCount + ") " + "after " + msg);
            return false;
        }

        // Only these two root causes wait before the retry; other recoverable errors are retried
        // at once.
        if (err instanceof ConnectException || err instanceof UnknownHostException) {
            try {
                Thread.sleep(getBackoffMs(pExecCount));
            } catch (final InterruptedException ignored) {
                // Restores the interrupt flag so callers can still see it. The retry is granted
                // anyway.
                Thread.currentThread().interrupt();
            }
        }

        if (sLog.isInfoEnabled()) {
            sLog.info("Will retry (exec count: " + pExecCount + ")" + " after recoverable " + msg);
        }
        return true;
    }

}
