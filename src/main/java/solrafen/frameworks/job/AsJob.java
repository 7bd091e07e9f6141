package solrafen.frameworks.job;

/**
 * What a job shows of itself to the ones it reports to: its result and, after a failure, the
 * error it ended with.
 */
public interface AsJob<T> {

    /**
     * The result of a job that completed; meaningful only after it finished.
     */
    T getResult();

    /**
     * The error the job ended with, as it was thrown, or null when it did not fail.
     */
    Throwable getError();
}
