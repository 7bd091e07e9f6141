package solrafen.frameworks.httpclient.entity;

import solrafen.frameworks.httpclient.HttpClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A request body read from a stream, of a given size or of unknown size (sent chunked). It can be
 * sent again (on a retry, a redirect or an authentication challenge) when the stream supports
 * mark and reset and the size is known and below 2 GiB: the stream is marked when the entity is
 * built and reset before each new sending. A marked buffering stream keeps up to size bytes.
 */
public class RepeatableRequestEntity extends AbstractHttpEntity {
    private final String mName;
    private final InputStream mInputStream;
    private final long mSize;
    private final int mBufferSize;
    private final boolean mRepeatable;
    private boolean mWritten;

    /**
     * @param pName the name of what is sent, for messages
     * @param pInputStream the data; the caller closes it
     * @param pContentType the Content-Type, or null
     * @param pSize the number of bytes to send, or a negative number when unknown
     * @param pConfig gives the size of the copy buffer; may be null
     * @param pChunked whether to send chunked even when the size is known
     */
    public RepeatableRequestEntity(String pName, InputStream pInputStream, String pContentType, long pSize,
            HttpClientConfig pConfig, boolean pChunked) {
        mName = pName;
        mInputStream = pInputStream;
        mSize = pSize < 0 ? -1 : pSize;
        mBufferSize = pConfig != null && pConfig.getSocketBufferSize() > 0 ? pConfig.getSocketBufferSize() : 8192;
        setContentType(pContentType);
        setChunked(pChunked);
        mRepeatable = pInputStream.markSupported() && mSize >= 0 && mSize < Integer.MAX_VALUE;
        if (mRepeatable) {
            pInputStream.mark((int) mSize + 1);
        }
    }

    @Override
    public boolean isRepeatable() {
        return mRepeatable;
    }

    @Override
    public long getContentLength() {
        return mSize;
    }

    @Override
    public InputStream getContent() throws IOException {
        return mInputStream;
    }

    @Override
    public boolean isStreaming() {
        return !mRepeatable;
    }

    /**
     * Copies the stream, size bytes of it when the size is known; a stream that ends before is an
     * error.
     */
    @Override
    public void writeTo(OutputStream pOut) throws IOException {
        synchronized (this) {
            if (mWritten) {
                if (!mRepeatable) {
                    throw new IOException("Cannot send [" + mName + "] again: its stream cannot be reset.");
                }
                mInputStream.reset();
            }
            mWritten = true;
        }
        byte[] buf = new byte[mBufferSize];
        long remaining = mSize;
        while (remaining != 0) {
            int len = remaining < 0 ? buf.length : (int) Math.min(buf.length, remaining);
            int n = mInputStream.read(buf, 0, len);
            if (n < 0) {
                if (remaining > 0) {
                    throw new IOException("Stream of [" + mName + "] ended "
                            + remaining + " bytes short of its size [" + mSize + "].");
                }
                break;
            }
            pOut.write(buf, 0, n);
            if (remaining > 0) {
                remaining -= n;
            }
        }
        pOut.flush();
    }

    @Override
    public String toString() {
        return "RepeatableRequestEntity[" + mName + ", size " + mSize + "]";
    }
}
