package solrafen.frameworks.job;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job runs once, in the thread that takes it first (an executor thread, or the thread waiting
 * for it in WaitForAll): initialize, then runImpl, run again while the retry handler says so. The
 * error of the last execution is kept as it was thrown, and the listeners are told of start,
 * completion or error.
 */
public abstract class BaseJob<T> implements AsJob<T> {

    private static final Logger sLog = LoggerFactory.getLogger(BaseJob.class);

    private final AtomicBoolean mTaken = new AtomicBoolean(false);
    private final CountDownLatch mDone = new CountDownLatch(1);
    private final List<JobListener<T>> mListeners = new CopyOnWriteArrayList<JobListener<T>>();
    private volatile JobRetryHandler mRetryHandler;
    private volatile Throwable mError;

    /**
     * Wraps pCallable in a Callable that calls it again, in the caller's thread, while pRetryHandler
     * allows after a failure. The last error is thrown as it was (an Error or Exception; any other
     * throwable wrapped in an ExecutionException). A null handler means no retry.
     */
    public static <V> Callable<V> asCallable(final Callable<V> pCallable, final JobRetryHandler pRetryHandler) {
        return new Callable<V>() {
            @Override
            public V call() throws Exception {
                final BaseJob<V> job = new BaseJob<V>() {
                    private V mResult;

                    @Override
                    protected void runImpl() throws Throwable {
                        mResult = pCallable.call();
                    }

                    @Override
                    public V getResult() {
                        return mResult;
                    }
                };
                job.setRetryHandler(pRetryHandler);
                job.run();
                final Throwable t = job.getError();
                if (t == null) {
                    return job.getResult();
                }
                if (t instanceof Exception) {
                    throw (Exception) t;
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw new ExecutionException(t);
            }
        };
    }

    protected BaseJob() {
    }

    /**
     * Asked after each failed execution; without one a failure ends the job.
     */
    public void setRetryHandler(final JobRetryHandler pRetryHandler) {
        mRetryHandler = pRetryHandler;
    }

    /**
     * Listeners added before the job starts are told all of its events.
     */
    public void addJobListener(final JobListener<T> pListener) {
        mListeners.add(pListener);
    }

    @Override
    public Throwable getError() {
        return mError;
    }

    @Override
    public abstract T getResult();

    /**
     * Called once before the first execution (for instance to set the retry handler).
     */
    protected void initialize() throws Exception {
    }

    /**
     * One execution of the job.
     */
    protected abstract void runImpl() throws Throwable;

    /**
     * Runs the job in this thread, unless another thread already took it.
     */
    final void run() {
        if (!mTaken.compareAndSet(false, true)) {
            return;
        }
        try {
            tellListeners(true);
            try {
                initialize();
                int execCount = 0;
                while (true) {
                    try {
                        runImpl();
                        break;
                    } catch (final Throwable t) {
                        execCount++;
                        final JobRetryHandler handler = mRetryHandler;
                        if (handler == null || !handler.retryRequest(t, execCount)) {
                            throw t;
                        }
                    }
                }
            } catch (final Throwable t) {
                mError = t;
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Job " + this + " failed: " + t);
                }
            }
            tellListeners(false);
        } finally {
            mDone.countDown();
        }
    }

    private void tellListeners(final boolean pStarting) {
        for (final JobListener<T> l : mListeners) {
            try {
                if (pStarting) {
                    l.jobStarted(this);
                } else if (mError == null) {
                    l.jobFinished(this, true);
                } else {
                    l.jobError(this);
                }
            } catch (final RuntimeException e) {
                // A failing listener changes neither the job nor what the others are told.
                sLog.warn("Job listener failed for " + this + ": " + e);
            }
        }
    }

    /**
     * Returns once the thread that took the job is done with it.
     */
    final void awaitDone() throws InterruptedException {
        mDone.await();
    }
}
