package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy session on one remote storage. It builds and connects the remote session for its key,
 * answers file-info requests and runs uploads with the strategy its subclass creates.
 */
public abstract class BaseProxySession {

    private static final Logger sLog = LoggerFactory.getLogger(BaseProxySession.class);

    private final SessionConfig mConfig;
    private volatile Connector mRemoteSession;
    private JobExecutor mTransferExecutor;

    /**
     * Builds the remote session for the key and connects it.
     * @param pTrapServices - all the proxy servers
     * @param pKey - identify multiuplex and security context for the session
     * @param pConfig - configuration for this instance
     * @param pProperties - the host's properties for this session; this base reads none
     * @throws InvalidRequestException - the remote session could not be built or connected
     */
    protected BaseProxySession(final TrapServices pTrapServices,
                               final SessionKey pKey,
                               final SessionConfig pConfig,
                               final String pProperties) throws InvalidRequestException {
        mConfig = pConfig;
        Connector remote;
        try {
            remote = createRemoteSession(pKey);
            remote.connect();
        } catch (InvalidRequestException e) {
            throw e;
        } catch (Exception e) {
            // Failures that carry no error code yet are reported as a failed session start.
            throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, e.getMessage(), e);
        }
        mRemoteSession = remote;
        sLog.info("Connected " + getSessionName() + " session.");
    }

    /**
     * The name of the session type, the URI scheme it serves.
     */
    protected abstract String getSessionName();

    /**
     * Builds the remote session for the key, not yet connected.
     */
    protected abstract Connector createRemoteSession(SessionKey pKey) throws InvalidRequestException;

    /**
     * The connected remote session, or null once the session is closed.
     */
    protected Connector getRemoteSession() {
        return mRemoteSession;
    }

    /**
     * Turns remote failures into the errors the proxy reports.
     */
    protected abstract ErrorTranslator getErrorTranslator();

    /**
     * The file info of the object at the URI, or null when there is none.
     */
    protected abstract FileInfo getFileInfo(URI pUri) throws InvalidRequestException;

    /**
     * The strategy that runs this upload.
     */
    protected abstract UploadStrategy createUploadStrategy(ConfiguredUpload pUpload);

    /**
     * The executor that runs the transfer's jobs. The transfers of a session share one, with the
     * number of threads the session config gives.
     */
    protected synchronized JobExecutor getTransferExecutor(final TrapTransfer pTransfer) {
        if (mTransferExecutor == null) {
            mTransferExecutor = new ThreadedJobExecutor(-1, getSessionName() + "-transfer-exe", mConfig.getTransferThreads());
        }
        return mTransferExecutor;
    }

    /**
     * Answers a file-info request.
     * @return the file info, or null when the object does not exist
     * @throws InvalidRequestException - the info could not be read
     */
    public FileInfo requestFileInfo(final URI pUri) throws InvalidRequestException {
        return getFileInfo(pUri);
    }

    /**
     * Runs an upload to its end. Interrupting the calling thread cancels it. Failures come out as
     * the error translator turns them.
     */
    public void upload(final ConfiguredUpload pUpload) throws Exception {
        try {
            createUploadStrategy(pUpload).run();
        } catch (Exception e) {
            final Throwable translated = getErrorTranslator().translate(e);
            if (translated instanceof Exception) {
                throw (Exception) translated;
            }
            throw new ExecutionException(translated);
        }
    }

    /**
     * Disconnects the remote session.
     */
    public void close() {
        final Connector remote = mRemoteSession;
        mRemoteSession = null;
        if (remote != null) {
            remote.disconnect();
        }
    }
}
