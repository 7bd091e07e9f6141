package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;

import java.io.InputStream;
import java.net.URI;

/**
 * The base of a write call that uploads a whole file as one object of the connector's storage
 * (O is its object type, E its error type). Subclasses implement WriteCall.call() with the stream,
 * the URI and the size kept here.
 */
public abstract class UploadFileCall<O, E extends Exception> {

    private final AbstractConnector<O, E> mConnector;
    private final ErrorTranslator mTranslator;
    private final URI mUri;
    private final long mSize;
    private volatile InputStream mStream;

    /**
     * @param pTranslator translates the errors of the call, or null to keep them as they are
     * @param pUri the object to write
     * @param pSize the number of bytes to write
     */
    protected UploadFileCall(final AbstractConnector<O, E> pConnector, final ErrorTranslator pTranslator, final URI pUri, final long pSize) {
        mConnector = pConnector;
        mTranslator = pTranslator;
        mUri = pUri;
        mSize = pSize;
    }

    protected AbstractConnector<O, E> getConnector() {
        return mConnector;
    }

    protected URI getUri() {
        return mUri;
    }

    protected long getSize() {
        return mSize;
    }

    /**
     * The stream the write job set for this execution.
     */
    protected InputStream getStream() {
        return mStream;
    }

    public void setStream(final InputStream pStream) {
        mStream = pStream;
    }

    public Throwable translate(final Throwable pError) {
        return pError == null || mTranslator == null ? pError : mTranslator.translate(pError);
    }
}
