package solrafen.frameworks.transfer.job;

import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.InputStream;

/**
 * Writes a range of the uploaded file (the whole file, or one part) through a write call. Each
 * execution hands the call a new stream over the range, so a retry sends the range again. A
 * failure is reported as the call translates it.
 */
public class BaseWriteJob<T> extends BaseTransferJob<T> {

    private final WriteCall<T> mCall;
    private final GatheringUpload mSource;
    private final long mOffset;
    private final long mLength;
    private volatile T mResult;

    /**
     * @param pSource where the bytes come from
     * @param pOffset the offset of the range in the file
     * @param pLength the length of the range
     */
    public BaseWriteJob(final WriteCall<T> pCall, final GatheringUpload pSource, final long pOffset, final long pLength) {
        mCall = pCall;
        mSource = pSource;
        mOffset = pOffset;
        mLength = pLength;
    }

    @Override
    protected void runImpl() throws Throwable {
        final InputStream in = mSource.getStream(mOffset, mLength);
        try {
            mCall.setStream(in);
            mResult = mCall.call();
        } finally {
            in.close();
        }
    }

    /**
     * What the call returned, once the job completed.
     */
    @Override
    public T getResult() {
        return mResult;
    }

    @Override
    public Throwable getError() {
        return mCall.translate(super.getError());
    }
}
