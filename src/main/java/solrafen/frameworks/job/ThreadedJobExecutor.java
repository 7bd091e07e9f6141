package solrafen.frameworks.job;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on a pool of daemon threads named after the given prefix. Threads are started as jobs
 * come, up to the maximum, and end after a minute without work.
 */
public class ThreadedJobExecutor implements JobExecutor {

    private static final long IDLE_SECONDS = 60;

    private final ThreadPoolExecutor mPool;

    /**
     * @param pQueueSize how many jobs may wait for a thread; a negative value means no limit. A job
     *            submitted when the queue is full runs in the submitting thread.
     * @param pName the prefix of the thread names
     * @param pMaxThreads the most threads running jobs at once
     */
    public ThreadedJobExecutor(final int pQueueSize, final String pName, final int pMaxThreads) {
        final BlockingQueue<Runnable> queue = pQueueSize < 0 ? new LinkedBlockingQueue<Runnable>()
                : new ArrayBlockingQueue<Runnable>(Math.max(1, pQueueSize));
        final AtomicInteger count = new AtomicInteger();
        final ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable pRunnable) {
                final Thread t = new Thread(pRunnable, pName + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
        mPool = new ThreadPoolExecutor(pMaxThreads, pMaxThreads, IDLE_SECONDS, TimeUnit.SECONDS, queue, factory,
                new ThreadPoolExecutor.CallerRunsPolicy());
        mPool.allowCoreThreadTimeOut(true);
    }

    @Override
    public void submit(final BaseJob<?> pJob) {
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                pJob.run();
            }
        });
    }
}
