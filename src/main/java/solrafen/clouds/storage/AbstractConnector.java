package solrafen.clouds.storage;

import solrafen.frameworks.io.progress.ProgressMonitoredIS;
import solrafen.frameworks.job.JobExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the storage connectors. It keeps the executor that runs the browse jobs (created on
 * first use through createBrowseExecutor and dropped on disconnect), and lets subclasses add
 * monitoring to the data streams they send or receive.
 *
 * @param <O> the connector's stored object type
 * @param <E> the connector's protocol exception
 */
public abstract class AbstractConnector<O, E extends Exception> implements Connector {
    private static final Logger sLog = LoggerFactory.getLogger(AbstractConnector.class);

    private JobExecutor mBrowseExecutor;

    /**
     * Subclasses call this first, then open their client.
     */
    public void connect() throws Exception {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Connecting " + getClass().getSimpleName() + ".");
        }
    }

    /**
     * Drops the browse executor; a later getOrCreateBrowseExecutor creates a new one.
     */
    public synchronized boolean disconnect() {
        mBrowseExecutor = null;
        return true;
    }

    /**
     * The browse executor, created on the first call through createBrowseExecutor. Concurrent
     * first calls share one executor.
     */
    public synchronized JobExecutor getOrCreateBrowseExecutor() {
        if (mBrowseExecutor == null) {
            mBrowseExecutor = createBrowseExecutor();
        }
        return mBrowseExecutor;
    }

    protected abstract JobExecutor createBrowseExecutor();

    /**
     * Hook called with every data stream before it is sent or read, with its expected size (negative
     * when unknown). It returns the stream to use; this one returns the given stream.
     */
    protected ProgressMonitoredIS prepareStreamMonitoring(ProgressMonitoredIS pStream, long pSize) {
        if (sLog.isTraceEnabled()) {
            sLog.trace("Monitoring stream of [" + pSize + "] bytes.");
        }
        return pStream;
    }

    public abstract O download(String pBucket, String pKey, Long pOffset, Long pLength,
            OutputStream pOutputStream) throws IOException, E;

    public abstract O download(URI pURI, Long pOffset, Long pLength, OutputStream pOutputStream)
            throws IOException, E;
}
