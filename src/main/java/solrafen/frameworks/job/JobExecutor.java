package solrafen.frameworks.job;

/**
 * Runs jobs asynchronously. Use WaitForAll to wait for the jobs submitted.
 */
public interface JobExecutor {

    /**
     * Queues the job and returns at once. A job runs only once, so a job that already ran, or is
     * running, is not run again.
     */
    void submit(BaseJob<?> pJob);
}
