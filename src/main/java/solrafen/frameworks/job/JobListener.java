package solrafen.frameworks.job;

/**
 * Told what happens to a job. A job that starts ends either with jobFinished(job, true), when it
 * completed, or with jobError(job), when it failed (the error is then job.getError()).
 * jobFinished(job, false) and jobTerminated(job) are for jobs stopped before they end, which
 * BaseJob never does.
 */
public interface JobListener<T> {

    void jobStarted(AsJob<T> pJob);

    void jobFinished(AsJob<T> pJob, boolean pCompleted);

    void jobError(AsJob<T> pJob);

    void jobTerminated(AsJob<T> pJob);
}
