package solrafen.frameworks.io.progress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read through it from the stream it wraps, and reports
 * them to its ISProgressWatcher when closed. Mark and reset are passed to the wrapped stream and
 * rewind the count with it.
 */
public class ProgressMonitoredIS extends FilterInputStream {
    private final ISProgressWatcher mWatcher;
    private volatile long mBytesTransferred;
    private long mMarkedBytes;
    private boolean mClosed;

    public ProgressMonitoredIS(InputStream pInputStream, ISProgressWatcher pWatcher) {
        super(pInputStream);
        mWatcher = pWatcher;
    }

    /**
     * The number of bytes read so far.
     */
    public long getBytesTransferred() {
        return mBytesTransferred;
    }

    public InputStream getWrappedInputStream() {
        return in;
    }

    @Override
    public int read() throws IOException {
        int result = in.read();
        if (result >= 0) {
            mBytesTransferred++;
        }
        return result;
    }

    @Override
    public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException {
        int result = in.read(pBuffer, pOffset, pLength);
        if (result > 0) {
            mBytesTransferred += result;
        }
        return result;
    }

    @Override
    public synchronized void mark(int pReadLimit) {
        in.mark(pReadLimit);
        mMarkedBytes = mBytesTransferred;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        mBytesTransferred = mMarkedBytes;
    }

    /**
     * Closes the wrapped stream; the watcher is told only on the first call.
     */
    @Override
    public void close() throws IOException {
        boolean first;
        synchronized (this) {
            first = !mClosed;
            mClosed = true;
        }
        try {
            in.close();
        } finally {
            if (first && mWatcher != null) {
                mWatcher.streamClosed(mBytesTransferred);
            }
        }
    }
}
