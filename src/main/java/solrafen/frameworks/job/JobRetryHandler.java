package solrafen.frameworks.job;

/**
 * Decides whether a failed job runs again. It is asked in the job's thread, after each failed
 * execution, and may wait there before it answers.
 */
public interface JobRetryHandler {

    /**
     * @param pThrowable the error of the execution that just failed
     * @param pExecCount how many executions failed so far: 1 after the first failure
     * @return true to run the job again
     */
    boolean retryRequest(Throwable pThrowable, int pExecCount);
}
