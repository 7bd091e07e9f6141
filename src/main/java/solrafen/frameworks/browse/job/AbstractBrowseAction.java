package solrafen.frameworks.browse.job;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of browse actions. executeImpl starts the work, usually as jobs on the executor, and the
 * action ends only when actionCompleted or actionFailed is called; execute waits for that end.
 */
public abstract class AbstractBrowseAction<V> implements BrowseAction<V> {

    private static final Logger sLog = LoggerFactory.getLogger(AbstractBrowseAction.class);

    private final JobExecutor mExecutor;
    private final V mResult;
    private final Object mLock = new Object();
    private boolean mEnded;
    private boolean mFailed;
    private String mErrorMessage;
    private Throwable mError;

    /**
     * @param pExecutor the executor that submitJob runs jobs on
     * @param pResult the result execute returns once the action has completed
     */
    protected AbstractBrowseAction(JobExecutor pExecutor, V pResult) {
        mExecutor = pExecutor;
        mResult = pResult;
    }

    /**
     * Starts the action. Returning does not end it; an exception fails it.
     */
    protected abstract void executeImpl() throws Exception;

    public V execute() throws Exception {
        try {
            executeImpl();
        } catch (Exception e) {
            actionFailed("Action failed: " + e.getMessage(), e);
        }
        synchronized (mLock) {
            while (!mEnded) {
                mLock.wait();
            }
        }
        if (!mFailed) {
            return mResult;
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug(mErrorMessage + " Error: " + mError);
        }
        if (mError instanceof Exception) {
            throw (Exception) mError;
        }
        if (mError == null) {
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, mErrorMessage);
        }
        throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, mErrorMessage, mError);
    }

    /**
     * Ends the action with success. Only the first end reported counts.
     */
    protected void actionCompleted() {
        end(false, null, null);
    }

    /**
     * Ends the action with a failure. Only the first end reported counts.
     */
    protected void actionFailed(String pMessage, Throwable pError) {
        end(true, pMessage, pError);
    }

    protected void submitJob(BaseJob<?> pJob) {
        mExecutor.submit(pJob);
    }

    private void end(boolean pFailed, String pMessage, Throwable pError) {
        synchronized (mLock) {
            if (mEnded) {
                return;
            }
            mEnded = true;
            mFailed = pFailed;
            mErrorMessage = pMessage;
            mError = pError;
            mLock.notifyAll();
        }
    }
}
