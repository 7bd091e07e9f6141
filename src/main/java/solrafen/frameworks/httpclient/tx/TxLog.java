package solrafen.frameworks.httpclient.tx;

import solrafen.frameworks.httpclient.AsHttpCtxConstants;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction recorder: writes one tab-separated line per HTTP exchange to the slf4j logger named
 * after the concrete class, at info level, after a header line written once. A line is written
 * when the exchange is over: when the response body has been read to its end or closed, at once
 * for a response without body or a failure, and at the latest on shutDown(). Subclasses supply the
 * header and build the records, which fill in the fields that depend on the storage protocol.
 */
public abstract class TxLog implements TxListener {
    private final Logger mTxLog = LoggerFactory.getLogger(getClass());
    private final AtomicLong mCount = new AtomicLong();
    /** Records whose response body is still being read. */
    private final Set<TxLogRecord> mOpen = ConcurrentHashMap.newKeySet();
    private boolean mHeaderWritten;

    /**
     * The tab-separated column names: #, method, http-code, host, path, query, request id, second
     * request id, server-date, ETag, ip, size(bytes), t-millis, Mbps.
     */
    protected abstract String getColumnHeaders();

    /**
     * Builds the record of an exchange that got a response.
     */
    protected abstract TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pRequest,
            HttpResponse pResponse);

    /**
     * Builds the record of an exchange that failed without a response.
     */
    protected abstract TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pRequest,
            Exception pException);

    @Override
    public void responseReceived(HttpContext pContext, HttpUriRequest pRequest, HttpResponse pResponse) {
        TxLogRecord record = buildTxLogRecord(pContext, pRequest, pResponse);
        HttpEntity entity = pResponse.getEntity();
        if (entity == null || entity.getContentLength() == 0) {
            write(record);
            return;
        }
        mOpen.add(record);
        pResponse.setEntity(new RecordedEntity(entity, record));
    }

    @Override
    public void requestFailed(HttpContext pContext, HttpUriRequest pRequest, Exception pException) {
        write(buildTxLogRecord(pContext, pRequest, pException));
    }

    /**
     * Writes the lines of the exchanges whose body is still unread.
     */
    @Override
    public void shutDown() {
        for (TxLogRecord record : mOpen) {
            finish(record);
        }
    }

    /**
     * Writes the record's line unless it was written already.
     */
    private void finish(TxLogRecord pRecord) {
        if (mOpen.remove(pRecord)) {
            write(pRecord);
        }
    }

    private void write(TxLogRecord pRecord) {
        pRecord.mEndMillis = System.currentTimeMillis();
        if (!mTxLog.isInfoEnabled()) {
            return;
        }
        synchronized (this) {
            if (!mHeaderWritten) {
                mHeaderWritten = true;
                mTxLog.info(getColumnHeaders());
            }
            mTxLog.info(pRecord.toLine(mCount.incrementAndGet()));
        }
    }

    /**
     * The response entity, seen through a stream that counts the bytes read and finishes the
     * record at the end of the body or when closed.
     */
    private final class RecordedEntity extends HttpEntityWrapper {
        private final TxLogRecord mRecord;

        RecordedEntity(HttpEntity pEntity, TxLogRecord pRecord) {
            super(pEntity);
            mRecord = pRecord;
        }

        @Override
        public InputStream getContent() throws IOException {
            return new RecordedStream(super.getContent(), mRecord);
        }

        @Override
        public void writeTo(OutputStream pOut) throws IOException {
            try (InputStream in = getContent()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    pOut.write(buf, 0, n);
                }
            }
        }
    }

    private final class RecordedStream extends FilterInputStream {
        private final TxLogRecord mRecord;

        RecordedStream(InputStream pIn, TxLogRecord pRecord) {
            super(pIn);
            mRecord = pRecord;
        }

        @Override
        public int read() throws IOException {
            int result = in.read();
            if (result < 0) {
                finish(mRecord);
            } else {
                mRecord.mBytesRead++;
            }
            return result;
        }

        @Override
        public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException {
            int result = in.read(pBuffer, pOffset, pLength);
            if (result < 0) {
                finish(mRecord);
            } else {
                mRecord.mBytesRead += result;
            }
            return result;
        }

        @Override
        public void close() throws IOException {
            try {
                in.close();
            } finally {
                finish(mRecord);
            }
        }
    }

    /**
     * What one line tells of an exchange. The base fills the columns HTTP itself gives; the
     * getters fill those that depend on the storage protocol.
     */
    protected abstract static class TxLogRecord {
        private final HttpContext mContext;
        private final HttpUriRequest mRequest;
        private final HttpResponse mResponse;
        private final Exception mException;
        private final long mStartMillis;
        private final String mIp;
        private volatile long mEndMillis;
        private volatile long mBytesRead;

        protected TxLogRecord(HttpContext pContext, HttpUriRequest pRequest, HttpResponse pResponse) {
            this(pContext, pRequest, pResponse, null);
        }

        protected TxLogRecord(HttpContext pContext, HttpUriRequest pRequest, Exception pException) {
            this(pContext, pRequest, null, pException);
        }

        private TxLogRecord(HttpContext pContext, HttpUriRequest pRequest, HttpResponse pResponse,
                Exception pException) {
            mContext = pContext;
            mRequest = pRequest;
            mResponse = pResponse;
            mException = pException;
            Object start = pContext == null ? null : pContext.getAttribute(AsHttpCtxConstants.AS_CTX_START_MILLIS);
            mStartMillis = start instanceof Long ? (Long) start : System.currentTimeMillis();
            Object ip = pContext == null ? null : pContext.getAttribute(AsHttpCtxConstants.AS_CTX_REMOTE_IP);
            mIp = ip == null ? null : ip.toString();
        }

        /**
         * The response, or null for a failed exchange.
         */
        protected HttpResponse getResponse() {
            return mResponse;
        }

        /**
         * The code shown in the http-code column when there is no response.
         */
        protected abstract int getResponseErrorCode();

        protected abstract String getRequestId();

        protected abstract String getRequestId2();

        /**
         * The server date when the response has no Date header.
         */
        protected abstract String getErrorServerDate();

        /**
         * The ETag when the response has no ETag header.
         */
        protected abstract String getErrorETag();

        /**
         * A message added after the columns; when null, the failure's exception is added instead.
         */
        protected abstract String getErrorMessage();

        /**
         * The payload size: the size the caller set in the context, else the request body's
         * length, else the bytes of response body read; -1 when unknown.
         */
        private long getSize() {
            Object size = mContext == null ? null : mContext.getAttribute(AsHttpCtxConstants.AS_CTX_SIZE);
            if (size instanceof Number) {
                return ((Number) size).longValue();
            }
            if (mRequest instanceof HttpEntityEnclosingRequest
                    && ((HttpEntityEnclosingRequest) mRequest).getEntity() != null) {
                return ((HttpEntityEnclosingRequest) mRequest).getEntity().getContentLength();
            }
            return mBytesRead;
        }

        private String toLine(long pNumber) {
            URI uri = mRequest.getURI();
            String host = uri.getHost();
            if (host != null && uri.getPort() >= 0) {
                host += ":" + uri.getPort();
            }
            String code = String.valueOf(mResponse != null ? mResponse.getStatusLine().getStatusCode()
                    : getResponseErrorCode());
            String date = header("Date");
            String etag = header("ETag");
            long size = getSize();
            long millis = mEndMillis - mStartMillis;
            String mbps = size >= 0 && millis > 0
                    ? String.format(Locale.ROOT, "%.3f", size * 8 / 1000.0 / millis) : null;
            String message = getErrorMessage();
            if (message == null && mException != null) {
                message = mException.toString();
            }

            StringBuilder result = new StringBuilder();
            result.append(pNumber);
            column(result, mRequest.getMethod());
            column(result, code);
            column(result, host);
            column(result, uri.getRawPath());
            column(result, uri.getRawQuery());
            column(result, getRequestId());
            column(result, getRequestId2());
            column(result, date != null ? date : getErrorServerDate());
            column(result, etag != null ? etag : getErrorETag());
            column(result, mIp);
            column(result, size >= 0 ? String.valueOf(size) : null);
            column(result, String.valueOf(millis));
            column(result, mbps);
            if (message != null) {
                column(result, message);
            }
            return result.toString();
        }

        private String header(String pName) {
            Header h = mResponse == null ? null : mResponse.getFirstHeader(pName);
            return h == null ? null : h.getValue();
        }

        private static void column(StringBuilder pLine, String pValue) {
            pLine.append("\t ").append(pValue == null || pValue.isEmpty() ? "-" : pValue);
        }
    }
}
