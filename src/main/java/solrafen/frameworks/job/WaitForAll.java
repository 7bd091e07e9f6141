package solrafen.frameworks.job;

/**
 * Waits for a set of jobs. The jobs no thread has taken yet are run in the waiting thread, so a
 * job that waits for jobs it submitted to the same executor does not hold up its threads for
 * nothing.
 */
public class WaitForAll {

    private final BaseJob<?>[] mJobs;
    private Throwable mError;

    public WaitForAll(final BaseJob<?>[] pJobs) {
        mJobs = pJobs;
    }

    /**
     * Returns when every job has finished (or this thread was interrupted, which is then the
     * error).
     */
    public void run() {
        for (final BaseJob<?> job : mJobs) {
            job.run();
        }
        for (final BaseJob<?> job : mJobs) {
            try {
                job.awaitDone();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                mError = e;
                return;
            }
        }
        for (final BaseJob<?> job : mJobs) {
            if (job.getError() != null) {
                mError = job.getError();
                return;
            }
        }
    }

    /**
     * The error of the first failed job in the order given, as the job kept it, or null.
     */
    public Throwable getError() {
        return mError;
    }
}
