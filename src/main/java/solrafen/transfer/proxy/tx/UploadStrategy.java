package solrafen.transfer.proxy.tx;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobListener;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.UploadStarter;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one upload on the transfer executor: the starter, then a single write job, or the part jobs
 * and the finalizer for a MULTIPART or DYNAMIC policy. Subclasses supply the steps for their
 * storage.
 */
public abstract class UploadStrategy {

    private static final Logger sLog = LoggerFactory.getLogger(UploadStrategy.class);

    private final TrapTransfer mTransfer;
    private final Connector mRemoteSession;
    private final JobExecutor mExecutor;
    private final GatheringUpload mGatheringUpload;
    private UploadTransfer mResumeInfo;

    protected UploadStrategy(final TrapTransfer pTransfer,
                             final Connector pRemoteSession,
                             final JobExecutor pExecutor,
                             final GatheringUpload pGatheringUpload) {
        mTransfer = pTransfer;
        mRemoteSession = pRemoteSession;
        mExecutor = pExecutor;
        mGatheringUpload = pGatheringUpload;
    }

    protected TrapTransfer getTransfer() {
        return mTransfer;
    }

    protected Connector getRemoteSession() {
        return mRemoteSession;
    }

    /**
     * The upload state the starter set up, null before it has run.
     */
    protected UploadTransfer getResumeInfo() {
        return mResumeInfo;
    }

    /**
     * The job that starts or resumes the upload. Its result becomes the resume info.
     */
    protected abstract UploadStarter createUploadStarter();

    /**
     * The call that writes the whole object.
     */
    protected abstract WriteCall<?> createWriteFileCall(long pLength);

    /**
     * The call that writes one part; the index is 0-based.
     */
    protected abstract WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength);

    /**
     * The job that turns the written parts into the object, run once they are all done.
     */
    protected abstract AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs);

    /**
     * Removes what a failed multipart upload left behind.
     */
    protected abstract void abortMultipartUpload() throws Exception;

    /**
     * Called when the upload is cancelled.
     */
    protected abstract void cancelUpload() throws Exception;

    /**
     * Runs the upload to its end. An interrupt of the calling thread cancels it and comes out as
     * an InterruptedException (the jobs already submitted still run); a failed multipart upload is
     * aborted. The error of a failed job is thrown as the job kept it.
     */
    public void run() throws Exception {
        final UploadPolicy policy = mTransfer.getUploadPolicy();
        final boolean multipart = policy == UploadPolicy.MULTIPART || policy == UploadPolicy.DYNAMIC;
        try {
            final UploadStarter starter = createUploadStarter();
            runJobs(starter);
            mResumeInfo = starter.getResult();

            if (!multipart) {
                final long size = mTransfer.getSizeToTransfer();
                runJobs(newWriteJob(createWriteFileCall(size), 0, size));
                return;
            }

            final BaseWriteJob<?>[] jobs = createPartJobs();
            runJobs(jobs);
            runJobs((BaseJob<?>) createMultipartFinalizer(jobs));
        } catch (InterruptedException e) {
            sLog.info("Upload [" + mTransfer.getId() + "] cancelled.");
            cancelUpload();
            throw e;
        } catch (Exception e) {
            if (multipart && mResumeInfo != null) {
                sLog.warn("Upload [" + mTransfer.getId() + "] failed, aborting: " + e);
                try {
                    abortMultipartUpload();
                } catch (Exception ae) {
                    sLog.error("Abort of upload [" + mTransfer.getId() + "] failed: " + ae, ae);
                }
            }
            throw e;
        }
    }

    /**
     * One job per part not yet stored, in part order. The parts below the resume info's lowest
     * contiguous byte are already stored.
     */
    private BaseWriteJob<?>[] createPartJobs() {
        final long size = mTransfer.getSizeToTransfer();
        final long partSize = mTransfer.getPartSize();
        final long stored = mResumeInfo.getLowestContiguousByte();
        final List<BaseWriteJob<?>> jobs = new ArrayList<BaseWriteJob<?>>();
        int index = 0;
        for (long offset = 0; offset < size; offset += partSize, index++) {
            final long length = Math.min(partSize, size - offset);
            if (offset + length > stored) {
                jobs.add(newWriteJob(createWritePartCall(index, offset, length), offset, length));
            }
        }
        return jobs.toArray(new BaseWriteJob<?>[0]);
    }

    private <T> BaseWriteJob<T> newWriteJob(final WriteCall<T> pCall, final long pOffset, final long pLength) {
        return new BaseWriteJob<T>(pCall, mGatheringUpload, pOffset, pLength);
    }

    /**
     * Submits the jobs, with the remote session's retry handler, and waits for all of them in this
     * thread, so that an interrupt reaches the wait and not the work of a job. Throws the first job
     * error in the order given, or an InterruptedException when the wait was interrupted.
     */
    private void runJobs(final BaseJob<?>... pJobs) throws Exception {
        final CountDownLatch done = new CountDownLatch(pJobs.length);
        for (final BaseJob<?> job : pJobs) {
            countDownWhenDone(job, done);
            job.setRetryHandler(mRemoteSession.getJobRetryHandler());
            mExecutor.submit(job);
        }
        done.await();
        for (final BaseJob<?> job : pJobs) {
            final Throwable error = job.getError();
            if (error instanceof Exception) {
                throw (Exception) error;
            }
            if (error != null) {
                throw new ExecutionException(error);
            }
        }
    }

    private static <T> void countDownWhenDone(final BaseJob<T> pJob, final CountDownLatch pDone) {
        pJob.addJobListener(new JobListener<T>() {
            // A failure may be told both as an error and as an unfinished job; it counts once.
            private final AtomicBoolean mCounted = new AtomicBoolean(false);

            @Override
            public void jobStarted(final AsJob<T> pAsJob) {
            }

            @Override
            public void jobFinished(final AsJob<T> pAsJob, final boolean pCompleted) {
                countDown();
            }

            @Override
            public void jobError(final AsJob<T> pAsJob) {
                countDown();
            }

            @Override
            public void jobTerminated(final AsJob<T> pAsJob) {
            }

            private void countDown() {
                if (mCounted.compareAndSet(false, true)) {
                    pDone.countDown();
                }
            }
        });
    }
}
