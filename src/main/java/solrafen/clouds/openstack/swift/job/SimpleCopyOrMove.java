/*
 * A transfer job that performs one copy or move through the Swift session. The source is given
 * either as a container and key pair or as an already fetched object. Its run picks the session
 * call that fits the source form and the move flag, and the job returns no result value.
 */
package solrafen.clouds.openstack.swift.job;

import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import com.rackspacecloud.client.cloudfiles.FilesObject;

public class SimpleCopyOrMove extends BaseTransferJob<Void> {

    private final SwiftSession mSwiftSession;
    private final FilesObject mSource;
    private final String mSrcBucket;
    private final String mSrcKey;
    private final String mDstBucket;
    private final String mDstKey;
    private final boolean mIsMove;

    /**
     * Name-based form. The source object stays null, which makes runImpl use the container-and-key
     * calls.
     */
    public SimpleCopyOrMove(final SwiftSession pSwiftSession,
                            final String pSrcBucket,
                            final String pSrcKey,
                            final String pDstBucket,
                            final String pDstKey,
                            final boolean pIsMove) {
        super();
        mSwiftSession = pSwiftSession;
        mSource = null;
        mSrcBucket = pSrcBucket;
        mSrcKey = pSrcKey;
        mDstBucket = pDstBucket;
        mDstKey = pDstKey;
        mIsMove = pIsMove;
    }

    /**
     * Object-based form. The source names stay null and only the object is used. If the object
     * passed here is null, runImpl falls through to the name calls with null names.
     */
    public SimpleCopyOrMove(final SwiftSession pSwiftSession,
                            final FilesObject pSource,
                            final String pDstBucket,
                            final String pDstKey,
                            final boolean pIsMove) {
        super();
        mSwiftSession = pSwiftSession;
        mSource = pSource;
        mSrcBucket = null;
        mSrcKey = null;
        mDstBucket = pDstBucket;
        mDstKey = pDstKey;
        mIsMove = pIsMove;
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.transfer.job.BaseTransferJob#runImpl()
     */
    @Override
    protected void runImpl() throws Exception {
        // The source form chooses the pair of session calls, and within each pair the move flag
        // chooses move over copy. For example, an object source with the move flag set calls
        // move(source, dstBucket, dstKey).
        if (mSource != null) {
            if (mIsMove) {
                mSwiftSession.move(mSource, mDstBucket, mDstKey);
            } else {
                mSwiftSession.copy(mSource, mDstBucket, mDstKey);
            }
        } else {
            if (mIsMove) {
                mSwiftSession.move(mSrcBucket, mSrcKey, mDstBucket, mDstKey);
            } else {
                mSwiftSession.copy(mSrcBucket, mSrcKey, mDstBucket, mDstKey);
            }
        }
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.transfer.job.BaseTransferJob#getResult()
     */
    @Override
    public Void getResult() {
        // This copy does not create a type to be transfered as a result.
        return null;
    }
}
