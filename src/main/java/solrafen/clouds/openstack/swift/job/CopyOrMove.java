/*
 * Runs a copy or move of one Swift object as a browse action. It first fetches the properties of
 * the source object and fails at once if the source is absent. Otherwise it hands the work to a
 * SimpleCopyOrMove job. executeImpl returns as soon as the job is submitted, and the job's
 * listener later reports success or failure back to this action.
 */
package solrafen.clouds.openstack.swift.job;

import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.job.AbstractBrowseAction;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobListener;

import com.rackspacecloud.client.cloudfiles.FilesObject;

import java.io.IOException;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyOrMove extends AbstractBrowseAction<Void> {

    final static Logger sLog = LoggerFactory.getLogger(CopyOrMove.class);

    private final SwiftSession mSession;

    private final boolean mIsMove;

    private final String mSrcBucket;
    private final String mSrcKey;
    private final String mDstBucket;
    private final String mDstKey;

    public CopyOrMove(final JobExecutor pJobExecutor,
                      final SwiftSession pSession,
                      final String pSrcBucket,
                      final String pSrcKey,
                      final String pDstBucket,
                      final String pDstKey,
                      final boolean pIsMove) {
        super(pJobExecutor, null);
        mSession = pSession;
        mIsMove = pIsMove;
        mSrcBucket = pSrcBucket;
        mSrcKey = pSrcKey;
        mDstBucket = pDstBucket;
        mDstKey = pDstKey;
    }

    @Override
    protected void executeImpl() throws IOException, HttpException, BrowseException {
        // The description is built up front but is only written out when debug logging is enabled.
        String log = mIsMove ? "move" : "copy";
        log += " from: " + mSrcBucket + ":" + mSrcKey;
        log += ", to: " + mDstBucket + ":" + mDstKey;
        // A null result means the source object was not found. It is turned into a
        // NO_SUCH_FILE_OR_DIRECTORY BrowseException here instead of being passed on to the job.
        final FilesObject src = mSession.getObjectProperties(mSrcBucket, mSrcKey);
        if (src == null) {
            throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "File or Directory not found. (" + mSrcBucket + "," + mSrcKey + ").");
        } else {
            if (sLog.isDebugEnabled()) {
                sLog.debug("Performing simple " + log);
            }
            // Passing the fetched object, not the source names, makes the job take its
            // object-based branch.
            final SimpleCopyOrMove scom = new SimpleCopyOrMove(mSession, src, mDstBucket, mDstKey, mIsMove);
            // Only finish and error events reach this action; start and termination are ignored. A
            // completed finish marks the action done. An incomplete finish or an error marks it
            // failed, carrying the job's error.
            scom.addJobListener(new JobListener<Void>() {
                @Override
                public void jobStarted(final AsJob<Void> pJob) {}

                @Override
                public void jobFinished(final AsJob<Void> pJob, final boolean pCompleted) {
                    if (pCompleted) {
                        actionCompleted();
                    } else {
                        actionFailed("Simple copy or move did not complete.", pJob.getError());
                    }
                }

                @Override
                public void jobError(final AsJob<Void> pJob) {
                    actionFailed("Simple copy or move failed.", pJob.getError());
                }

                @Override
                public void jobTerminated(final AsJob<Void> pJob) {}
            });
            submitJob(scom);
        }
    }

}
