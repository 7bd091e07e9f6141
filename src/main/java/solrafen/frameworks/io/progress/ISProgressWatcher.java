package solrafen.frameworks.io.progress;

import solrafen.frameworks.util.clock.Chrono;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the transfer of one stream at a time (a ProgressMonitoredIS): when the stream is closed
 * it writes a performance line under its name with the bytes moved, the bytes expected, the time
 * taken and the rate. It can be reused for a next stream after setBytesToTransfer.
 */
public class ISProgressWatcher {
    private static final Logger sLog = LoggerFactory.getLogger(ISProgressWatcher.class);

    private final String mPerfLogName;
    private volatile long mBytesToTransfer;
    private volatile Chrono mChrono;

    /**
     * @param pBytesToTransfer the expected number of bytes, negative when unknown
     * @param pPerfLogName the name the performance lines are written under
     */
    public ISProgressWatcher(long pBytesToTransfer, String pPerfLogName) {
        mPerfLogName = pPerfLogName;
        mBytesToTransfer = pBytesToTransfer;
        mChrono = new Chrono();
    }

    /**
     * Sets the expected number of bytes of the next stream and restarts the timing.
     */
    public void setBytesToTransfer(long pBytesToTransfer) {
        mBytesToTransfer = pBytesToTransfer;
        mChrono = new Chrono();
    }

    /**
     * Called once by the watched stream when it is closed.
     */
    void streamClosed(long pBytesTransferred) {
        if (!sLog.isDebugEnabled()) {
            return;
        }
        long millis = mChrono.elapsedMillis();
        long expected = mBytesToTransfer;
        // Bytes per millisecond is about kilobytes per second.
        String rate = millis > 0 ? String.valueOf(pBytesTransferred / millis) : "-";
        sLog.debug("[" + mPerfLogName + "] transferred [" + pBytesTransferred + "]"
                + " of [" + (expected < 0 ? "unknown" : String.valueOf(expected)) + "] bytes"
                + " in [" + millis + "] millis, [" + rate + "] KB/s"
                + (expected >= 0 && pBytesTransferred < expected ? " (incomplete)" : ""));
    }
}
