package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.UploadTransfer;

import java.io.InputStream;

/**
 * The base of a write call that uploads one part of a multipart upload to the connector's storage
 * (O is its object type, E its error type). The part index is 0-based: the storage's part number
 * is made from it by the subclass. Subclasses implement WriteCall.call() with what is kept here.
 */
public abstract class UploadPartCall<O, E extends Exception> {

    private final AbstractConnector<O, E> mConnector;
    private final ErrorTranslator mTranslator;
    private final UploadTransfer mUpload;
    private final int mPartIndex;
    private final long mSize;
    private volatile InputStream mStream;

    /**
     * @param pTranslator translates the errors of the call, or null to keep them as they are
     * @param pUpload the upload the part belongs to
     * @param pPartIndex the 0-based index of the part
     * @param pSize the number of bytes of the part
     */
    protected UploadPartCall(final AbstractConnector<O, E> pConnector,
                             final ErrorTranslator pTranslator,
                             final UploadTransfer pUpload,
                             final int pPartIndex,
                             final long pSize) {
        mConnector = pConnector;
        mTranslator = pTranslator;
        mUpload = pUpload;
        mPartIndex = pPartIndex;
        mSize = pSize;
    }

    protected AbstractConnector<O, E> getConnector() {
        return mConnector;
    }

    protected UploadTransfer getUpload() {
        return mUpload;
    }

    protected int getPartIndex() {
        return mPartIndex;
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
