/*
 * Connects to an OpenStack Swift object store through the Cloud Files client library. It offers
 * container and object operations: configuration, login, metadata lookup, paged listing, upload,
 * ranged download with resume, copy, move, and single or bulk deletion. A session first gets a
 * cloned service config, which is configured; then connect() builds and logs in the AsFilesClient
 * held in a volatile field that the operations read, and disconnect() clears it, after which
 * checkConnected() throws IOException. Fan-out work such as metadata heads and deletes runs as
 * BaseTransferJob tasks on the browse executor, joined with WaitForAll. Static-manifest objects
 * are tracked through a references file in their segments folder, so segments are deleted only
 * when that file is absent or no longer lists any manifest.
 */
package solrafen.clouds.openstack.swift;

import solrafen.clouds.openstack.swift.cloudfiles.AsFilesClient;
import solrafen.clouds.openstack.swift.cloudfiles.FilesClientUtils;
import solrafen.clouds.openstack.swift.cloudfiles.identity.IdentityMethod;
import solrafen.clouds.openstack.swift.job.SwiftRetryHandler;
import solrafen.clouds.openstack.swift.model.ManifestFile;
import solrafen.clouds.openstack.swift.model.MultipartReferences;
import solrafen.clouds.openstack.swift.model.SwiftMetadata;
import solrafen.clouds.openstack.swift.tx.SwiftTxLogger;
import solrafen.clouds.storage.AbstractConnector;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.acl.Acl;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.HttpClientFactory;
import solrafen.frameworks.httpclient.entity.MimeTypes;
import solrafen.frameworks.httpclient.entity.RepeatableRequestEntity;
import solrafen.frameworks.httpclient.tx.TxListener;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.progress.ISProgressWatcher;
import solrafen.frameworks.io.progress.ProgressMonitoredIS;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.net.util.HttpUtil;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.frameworks.util.clock.Chrono;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import com.rackspacecloud.client.cloudfiles.ErrorResult;
import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;
import com.rackspacecloud.client.cloudfiles.FilesClient;
import com.rackspacecloud.client.cloudfiles.FilesContainer;
import com.rackspacecloud.client.cloudfiles.FilesContainerInfo;
import com.rackspacecloud.client.cloudfiles.FilesException;
import com.rackspacecloud.client.cloudfiles.FilesNotFoundException;
import com.rackspacecloud.client.cloudfiles.FilesObject;
import com.rackspacecloud.client.cloudfiles.FilesResponse;
import com.rackspacecloud.client.cloudfiles.MultipartSegment;
import com.rackspacecloud.client.cloudfiles.MultipleDeleteResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session implementing both the generic connector and the Browsable API over containers (buckets)
 * and objects, and serving as its own Capabilities. Jobs submitted to the browse executor call
 * back into this instance from other threads, reading the same client field.
 */
public class SwiftSession extends AbstractConnector<FilesObject, HttpException> implements
        RemoteSession.Capabilities, SwiftConstants, Browsable<FilesContainer, FilesObject, HttpException> {

    static final Logger sLog = LoggerFactory.getLogger(SwiftSession.class);

    /**
     * Shared zero-length array used as the default common prefixes of a SwiftBrowseResult, so a
     * result without a matching directory marker returns an empty array rather than null.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Prefixes for the performance labels built by createPerformanceLogs, one for uploads and one
     * for downloads; each label becomes prefix, thread name and counter joined by dashes.
     */
    static String c_PERF_PUT_LOG_PREFIX = "perf-put";
    static String c_PERF_GET_LOG_PREFIX = "perf-get";

    static {
        // Runs once when the class loads, before any session exists, so the client library's HTTP
        // debug logging is off for every instance.
        FilesClientUtils.disableHttpDebugLogs();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Configuration
	private class SwiftStorageSpec implements StorageSpec {
		
		/**
		 * Inner, non-static class, so its getters read the session's current mRackspaceClient each
		 * time they are called. The size limits come from the server settings fetched at login,
		 * which is why getStorageSpec requires a connection. Multipart and dynamic parts are
		 * always reported as supported.
		 */
		@Override
		public boolean hasMultipartSupport() {
			return true;
		}

		@Override
		public boolean isDynamicPartAllowed() {
			return true;
		}
		
		/**
		 * Minimum segment size the server reports for static large object segments.
		 */
		@Override
		public long getMinimumPartSize() {
			return mRackspaceClient.getServerSettings().getSloMinSegmentSize();
		}
		@Override
		public long getMaximumPutSize() {
			// Both the single-PUT limit and the per-part limit are the server's maximum object
			// size, since each segment is stored as an object of its own.
			return mRackspaceClient.getServerSettings().getMaxFileSize();
		}
		@Override
		public long getMaximumPartSize() {
			return mRackspaceClient.getServerSettings().getMaxFileSize();
		}
		@Override
		public int getMaximumPartCount() {
			// No cap on part count or total file size is reported from this side.
			return Integer.MAX_VALUE;
		}

		@Override
		public long getMaximumFileSize() {
			return Long.MAX_VALUE;
		}
	}

	
    ///////////////////////////////////////////////////////////////////////////////////
    // Constants
    /** The minimum allowed part (block) number. */
    static final long MINIMUM_PART_NUMBER = 1L;
    /**
     * Counter behind nextPerfId, advanced under the class lock so concurrent transfers get
     * distinct label numbers.
     */
    private static int sPerfInitId;
    /** Use dynamic large objects. */
    public  static final boolean USE_DYNAMIC_LARGE_OBJECTS = false; 
    
   
    /**
     * Upper bound on keys per bulk delete request. It is read once at class load from the system
     * property below, defaulting to 1000, and deleteObjectsInternal further caps it by the
     * server's per-request limit.
     */
    private static final int BULK_DELETE_PREFERRED_SIZE;
    private static final String BULK_DELETE_PREFERRED_SIZE_PROP
            = "solrafen.swiftsession.bulk-delete.preferred-size";
    private static final int BULK_DELETE_PREFERRED_SIZE_DEF = 1000;
    
    static {
        BULK_DELETE_PREFERRED_SIZE = ConfigProps.getIntProperty(
                System.getProperties(), BULK_DELETE_PREFERRED_SIZE_PROP,
                BULK_DELETE_PREFERRED_SIZE_DEF);
    }
    ////////////////////////////////////////////////////////////////////////////////////
    // Instance Fields
    ////////////////////////////////////////////////////////////////////////////////////
    // Volatile fields
    private volatile AsFilesClient mRackspaceClient;
    ////////////////////////////////////////////////////////////////////////////////////
    // Immutable instance fields
    protected final IdAndKeyAuthProvider mAuthProvider;
    /**
     * Per-session configuration; configureFromUri, configureFromAccess and addAllProperties change
     * it, and createStorageAccess reads it, so changes made after connect() do not reach the
     * running client.
     */
    protected final SwiftServiceConfig mSwiftConfig;
    /**
     * Shared with clones made by the copy constructor, so every session derived from one original
     * uses the same retry handler.
     */
    private final SwiftRetryHandler mJobRetryHandler;
    private final SwiftStorageSpec mStorageSpec;
    ////////////////////////////////////////////////////////////////////////////////////
    // Nullable fields
    protected TxListener mTxLogger;
    ////////////////////////////////////////////////////////////////////////////////////
    // Public API
    ////////////////////////////////////////////////////////////////////////////////////
    // Ctors

    public SwiftSession() {
        // With no account name, createAuthProvider falls back to credentials read from a classpath
        // properties file.
        this((String) null, (String) null);
    }

    public SwiftSession(String pAccountName, String pAccountKey) {
        this(createAuthProvider(pAccountName, pAccountKey));
    }

    public SwiftSession(IdAndKeyAuthProvider pAuthProvider) {
        sLog.info("\nConstructing Swift Session..");
        // The config is loaded and cloned before the provider null check, so SwiftService is
        // initialized even when the constructor then throws.
        mSwiftConfig = loadServiceConfig();
        if (pAuthProvider == null) {
            throw new IllegalArgumentException("Null Auth Provider not allowed.");
        }
        mAuthProvider = pAuthProvider;
        // The retry handler receives this session, so it is built after the other fields; the
        // client stays null until connect() runs.
        mJobRetryHandler = new SwiftRetryHandler(this);
        mStorageSpec = new SwiftStorageSpec();
    }

    /**
     * Clones an existing session. It shares the source's auth provider and retry handler, and uses
     * the given config or else the source's config object itself, so with null the two sessions
     * change the same config. It logs in immediately through createStorageAccess, so the clone is
     * connected when construction returns and throws if login fails. A fresh tx logger is created
     * only when the source had one, before createStorageAccess, because the HTTP client and
     * AsFilesClient are built with it.
     */
    public SwiftSession(SwiftSession pSession, SwiftServiceConfig pProps) throws IOException, HttpException {
        sLog.info(".. Cloning SwiftSession ..");
        if (pSession == null) {
            throw new IllegalArgumentException("Null swift session not allowed.");
        }
        mAuthProvider = pSession.mAuthProvider;
        mSwiftConfig = pProps != null ? pProps : pSession.mSwiftConfig;
        if (pSession.mTxLogger != null) {
            mTxLogger = new SwiftTxLogger();
        }
        mRackspaceClient = createStorageAccess();
        mJobRetryHandler = pSession.getJobRetryHandler();
        mStorageSpec = new SwiftStorageSpec();
    }

    /**
     * Protected hook returning a connected copy through the copy constructor; an override can
     * return a subclass instance instead.
     */
    protected SwiftSession createClone(SwiftServiceConfig pProps) throws IOException, HttpException {
        return new SwiftSession(this, pProps);
    }

    /**
     * A null access id selects a provider that reads swift.accessId and swift.secretKey from
     * as_swift.properties on the classpath, relative to this class. Otherwise the given id and key
     * are used as passed.
     */
    private static IdAndKeyAuthProvider createAuthProvider(String pAccessId, String pSecretKey) {
        if (pAccessId == null) {
            return new IdAndKeyAuthProvider.ClassPathS3AuthProvider(SwiftSession.class,
                    "swift.accessId", "swift.secretKey", "as_swift.properties");
        }
        return new IdAndKeyAuthProvider.BasicS3AuthProvider(pAccessId, pSecretKey);
    }

	/**
	 * Get the storage specifications:
	 * <br>  the (generic) storage specifications.
	 */
	public StorageSpec getStorageSpec() {
		// Throws IllegalStateException rather than IOException when disconnected, because the
		// returned spec reads server settings that exist only after login.
		try {
			checkConnected();
		} catch (IOException io) {
			throw new IllegalStateException("Need to be connected to get server settings", io);
		}
		return mStorageSpec;
	}

    
    /**
     * Initializes the shared SwiftService and returns the result of clone() rather than the
     * service's own config object, so per-session changes are made on that clone.
     */
    protected SwiftServiceConfig loadServiceConfig() {
        SwiftService sc = SwiftService.getService();
        sc.initialize();
        if (sLog.isTraceEnabled()) {
            TransferConfig tr = sc.getConfig().getTransferConfig();
            sLog.trace("service config: " + (tr == null ? "NULL" : "" + tr.toProperties()));
        }
        return sc.getConfig().clone();
    }

    public SwiftServiceConfig getServiceConfig() {
        return mSwiftConfig;
    }

    public SwiftRetryHandler getJobRetryHandler() {
        return mJobRetryHandler;
    }

    /**
     * Merges the given properties into this session's config; null is ignored.
     */
    void addAllProperties(Properties pProperties) {
        if (pProperties == null) {
            return;
        }
        mSwiftConfig.updateFrom(new ConfigProps(pProperties));
    }

    /**
     * Applies a connection URI. A host other than the default authentication host becomes the
     * Swift endpoint, query parameters are merged into the config, and then a non-default port is
     * stored for whichever scheme is active. The query step runs first, so an https-only flag
     * given in the query decides which port setting receives the URI's port. For example, with
     * https-only set and port 8443 the HTTPS port becomes 8443, while a port equal to the default
     * leaves the setting untouched.
     */
    public void configureFromUri(URI pURI) {
        if (pURI == null) {
            return;
        }
        if (pURI.getHost() != null
                && !"auth.api.rackspacecloud.com".equals(pURI.getHost())) {
            mSwiftConfig.setSwiftEndpoint(pURI.getHost());
        }
        addAllProperties(QueryOptions.withURI(pURI));

        int port = pURI.getPort();
        if (port > 0) {
            if (mSwiftConfig.isSwiftHttpsOnly()) {
                if (port != AS_END_POINT_HTTPS_PORT_DEF) {
                    mSwiftConfig.setSwiftEndPointHttpsPort(port);
                }
            } else {
                if (port != AS_END_POINT_HTTP_PORT_DEF) {
                    mSwiftConfig.setSwiftEndPointHttpPort(port);
                }
            }
        }
    }

    /**
     * SimpleAuth credentials only set the authentication endpoint. KeystoneV3 credentials switch
     * to identity login: /v3/auth/tokens is appended unless the endpoint already ends with it,
     * HTTPS is forced, and region, project and the password identity method are set. Other
     * credential types and null change nothing.
     */
    public void configureFromAccess(IbmCloudAccess pAccess) {
        if (pAccess == null) {
            return;
        }
        if (pAccess.getCredentials() instanceof IbmCloudAccess.SimpleAuth) {
            getServiceConfig().setSwiftAuthenticationEndpoint(
                    ((IbmCloudAccess.SimpleAuth) pAccess.getCredentials()).getAuthenticationEndpoint());
        } else if (pAccess.getCredentials() instanceof IbmCloudAccess.KeystoneV3) {
            IbmCloudAccess.KeystoneV3 creds = (IbmCloudAccess.KeystoneV3) pAccess.getCredentials();
            String authEndpoint = creds.getAuthenticationEndpoint();
            if (!authEndpoint.endsWith("/v3/auth/tokens")) {
                authEndpoint = authEndpoint + "/v3/auth/tokens";
            }
            getServiceConfig().setSwiftIdentityUrl(authEndpoint);
            getServiceConfig().setSwiftHttpsOnly(true);
            getServiceConfig().setSwiftEndpointRegion(creds.getRegion());
            getServiceConfig().setSwiftProjectId(creds.getProjectId());
            getServiceConfig().setSwiftIdentityMethod(IdentityMethod.identityPassword);
        }
    }

    /**
     * Only the authentication endpoint is taken from these credentials.
     */
    public void configureFromAccess(SoftLayerAccess pAccess) {
        if (pAccess == null) {
            return;
        }
        getServiceConfig().setSwiftAuthenticationEndpoint(
                pAccess.getCredentials().getAuthenticationEndpoint());
    }

    /**
     * Formats a container and key pair for log and exception messages.
     */
    public static String format(String pBucketName, String pKey) {
        return "container [" + pBucketName + "], key [" + pKey + "]";
    }

    /**
     * Runs the task through BaseJob.asCallable with this session's retry handler. Each attempt is
     * wrapped so httpRequestFinished(null) runs after it, whether it succeeds or fails. Failures
     * are unwrapped from ExecutionException; IOException and HttpException are rethrown as they
     * are, and anything else is wrapped in a new HttpException, so callers see only the two
     * declared types. A null task returns null without running anything.
     */
    public <V> V executeWithRetry(final Callable<V> pTask)
            throws IOException, HttpException {
        if (pTask == null) {
            return null;
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("Execute with retry with: " + pTask);
        }

        Callable<V> notifyingTask = new Callable<V>() {
            public V call() throws Exception {
                try {
                    return pTask.call();
                } finally {
                    httpRequestFinished(null);
                }
            }
        };
        Callable<V> task = BaseJob.asCallable(notifyingTask, getJobRetryHandler());

        try {
            return task.call();
        } catch (Throwable e) {
            Throwable cause = e;
            if (cause instanceof ExecutionException) {
                cause = ((ExecutionException) cause).getCause();
            }

            if (cause instanceof IOException) {
                throw (IOException) cause;
            }

            if (cause instanceof HttpException) {
                throw (HttpException) cause;
            }

            throw new HttpException(cause.getMessage(), cause);
        }
    }

    /**
     * Package-level access to the live client; returns null after disconnect.
     */
    FilesClient getFilesClient() {
        return mRackspaceClient;
    }

    /**
     * A null client means either connect() has not succeeded or disconnect() has run; both report
     * the same message.
     */
    private void checkConnected() throws IOException {
        if (mRackspaceClient == null) {
            throw new IOException("Rackspace client has been shutdown.");
        }
    }

    int getListChunkSize() {
        return mSwiftConfig.getListChunkSize();
    }

    public int getJobsMaxRetryCount() {
        return mSwiftConfig.getJobMaxRetryCount();
    }

    /**
     * Tells the client that one transfer ended, passing the byte count when known
     * (executeWithRetry passes null). It returns quietly once disconnected, so finally blocks can
     * call it after a concurrent disconnect.
     */
    private void httpRequestFinished(Long pSize) {
        if (sLog.isTraceEnabled()) {
            sLog.trace("httpRequestFinished " + pSize + ", " + mRackspaceClient);
        }
        if (mRackspaceClient == null) {
            return;
        }
        mRackspaceClient.transferFinished(pSize);
    }

    /**
     * Builds a new HTTP client and AsFilesClient from the current config and logs in. The result
     * is only returned; callers assign it to mRackspaceClient.
     */
    protected AsFilesClient createStorageAccess() throws IOException, HttpException {
    	String endPoint = mSwiftConfig.getSwiftEndpoint();
    	// Note: have to handle case where end-point is specified as full URL.
    	boolean isFullUrl = false;
    	// An endpoint that parses as a URI with a scheme is used verbatim. A parse failure or a
    	// value without a scheme falls through to assembly from host, port and auth path.
    	try {
    		URI u = new URI(endPoint);
    		if (u.getScheme() != null) {
    			isFullUrl = true;
    		}
    	} catch (Exception ignore) {
    		// Not an uri or wrong format, just construct full endoint with ports
    	}
    	if (!isFullUrl) {
	        boolean useHttps = mSwiftConfig.isSwiftHttpsOnly();
	        String sport = "";
	        if (useHttps) {
	            int port = mSwiftConfig.getSwiftEndPointHttpsPort();
	            if (port != AS_END_POINT_HTTPS_PORT_DEF) {
	                sport = ":" + port;
	            }
	        } else {
	            int port = mSwiftConfig.getSwiftEndPointHttpPort();
	            if (port != AS_END_POINT_HTTP_PORT_DEF) {
	                sport = ":" + port;
	            }
	        }
	        String vp = mSwiftConfig.getSwiftAuthPath();
	        if (vp.length() > 0 && vp.charAt(0) != '/') {
	        	vp = "/" + vp;
	        }
	        endPoint = (useHttps ? "https" : "http")
	                + "://" + mSwiftConfig.getSwiftEndpoint() + sport + vp;
    	}

        // The socket timeout from the HTTP config is also handed to the client as its connection
        // timeout. The user agent is written into the shared config before the factory reads it.
        int connTimeout = mSwiftConfig.getHttpConfig().getSocketTimeoutMs();
        mSwiftConfig.getHttpConfig().setUserAgent("java-cloudfiles/1.9.2, Solrafen-openstack-1.0");
        HttpClientFactory hcf = new HttpClientFactory(mSwiftConfig.getHttpConfig());
        HttpClient httpClient = hcf.createHttpClient(null, null, mTxLogger);
        if (sLog.isDebugEnabled()) {
            sLog.debug("Creating AsFilesClient with tx-recorder: " + mTxLogger);
        }
        AsFilesClient result = new AsFilesClient(httpClient,
                mAuthProvider.getAccessId(),
                mAuthProvider.getSecretKey(),
                endPoint, null, connTimeout, mTxLogger);
        boolean useSnet = mSwiftConfig.isUseServiceNet();
        if (useSnet) {
            result.useSnet();
        }
        // Makes up to getAuthRetries() login attempts and stops at the first true. Only
        // SSLPeerUnverifiedException is retried, and it is rethrown on the last attempt; any other
        // exception leaves the loop at once. If every attempt returns false, or the retry count is
        // zero, the client is returned without a successful login.
        int count = 0;
        boolean loggedIn = false;
        int maxLoginAttempts = mSwiftConfig.getAuthRetries();
        while (!loggedIn && count < maxLoginAttempts) {
            count++;
            try {
                loggedIn = result.login();
                if (loggedIn && sLog.isDebugEnabled()) {
                    sLog.debug("Connected. " + result.getServerSettings());
                }
            } catch (SSLPeerUnverifiedException e) {
                if (count == maxLoginAttempts) {
                    throw e;
                }
            }
        }
        // With service net on and a local address configured, outgoing connections are bound to
        // that address through the HTTP client's route params. If the name does not resolve, the
        // error is logged and a null address is set.
        if (useSnet) {
            String localAddr = mSwiftConfig.getHttpConfig().getHttpRouteLocalAddress();
            if (localAddr != null) {
                InetAddress local = null;
                try {
                    local = InetAddress.getByName(localAddr);
                } catch (UnknownHostException uk) {
                    sLog.error("Error resolving: " + localAddr + ", err: " + uk, uk);
                }
                ConnRouteParams.setLocalAddress(httpClient.getParams(), local);
            }
        }
        return result;
    }

    /**
     * Logs in and stores the client. An empty access id is accepted only when an identity auth
     * spec is configured. The tx logger is created before createStorageAccess so that the HTTP
     * client records traffic. A 401 or 403 FilesAuthorizationException becomes
     * InvalidRequestException with INVALID_LOGIN_PASSWORD. Every other failure propagates
     * unchanged and leaves the client field as it was.
     */
    @Override
    public void connect() throws Exception {
        super.connect();
        String accessId = mAuthProvider.getAccessId();
        if (accessId != null && accessId.length() > 0) {
            sLog.trace("Got accesId: <" + accessId + ">.");
        } else {
            if (getServiceConfig().getSwiftIdentityAuthSpec() == null) {
                sLog.error("No accessId provided: check your classpath.");
                throw new IllegalStateException("No accessId provided.");
            }
        }
        sLog.debug("TxRecorderEnabled: " + getServiceConfig().isTxRecorderEnabled());

        if (mTxLogger == null && getServiceConfig().isTxRecorderEnabled()) {
            mTxLogger = new SwiftTxLogger();
        }
        try {
            mRackspaceClient = createStorageAccess();
        } catch (Exception e) {
            if (e instanceof FilesAuthorizationException) {
                FilesAuthorizationException fe = (FilesAuthorizationException) e;
                if (fe.getHttpStatusCode() == 403 || fe.getHttpStatusCode() == 401) {
                    throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD,
                            fe.getMessage(), fe);
                }
            }
            throw e;
        }
    }

    @Override
    public boolean disconnect() {
        // Reads the volatile field once, so the null check and the disconnect act on the same
        // client. An already disconnected session returns true without calling super.disconnect();
        // otherwise the client is closed, the field cleared and the superclass result returned.
        AsFilesClient client = mRackspaceClient;
        if (client == null) {
            return true;
        }
        sLog.info("Disconnecting.");
        client.disconnect();
        mRackspaceClient = null;
        return super.disconnect();
    }

    /**
     * Any failure of the check, not only IOException, reports false.
     */
    public boolean isConnected() {
        try {
            checkConnected();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public FileInfo getFileInfo(URI pURI) throws IOException, HttpException {
        BucketAndKey nfo = getContainerAndName(pURI);
        return getFileInfo(nfo.getBucket(), nfo.getKey());
    }

    /**
     * Converts listing or HEAD data into FileInfo. A last-modified value of -1 becomes 0,
     * directory objects are built without a length, and metadata timestamps are standardized
     * before the stat times are derived. A null object gives null.
     */
    public static FileInfo toFileInfo(FilesObject pInfos) {
        if (pInfos == null) {
            return null;
        }
        long slastMod = pInfos.getLastModified();
        long lastMod = slastMod != -1 ? slastMod : 0;
        long length = pInfos.getSize();
        FileInfo.Default d;
        if (pInfos.isDirectory()) {
            d = new FileInfo.Default(lastMod);
        } else {
            d = new FileInfo.Default(lastMod, length);
        }
        Map<String, ?> meta = null;
        if (pInfos.getMetaData() != null) {
            meta = SwiftMetadata.standardizeTimeStamps(pInfos.getMetaData());
        }
        d.setStatTimes(StorageMetaData.fromMetaData(meta));
        return d;
    }

    /**
     * Returns null when the object does not exist, since toFileInfo passes null through.
     */
    private FileInfo getFileInfo(String pContainer, String pBlobName) throws IOException, HttpException {
        if (sLog.isDebugEnabled()) {
            sLog.debug("getFileInfo for: " + format(pContainer, pBlobName));
        }
        return toFileInfo(getObjectProperties(pContainer, pBlobName));
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Browsable API
    ////////////////////////////////////////////////////////////////////////////////////
    // Browsable API
    protected JobExecutor createBrowseExecutor() {
        // The thread count comes from the browse max threads setting. Metadata and delete jobs
        // also run on this executor, not only browsing.
        return new ThreadedJobExecutor(-1, "swift-browse-exe", mSwiftConfig.getBrowseMaxThreads());
    }

    public BrowseSession createBrowseSession() {
        // Creates the executor before the browse session, so jobs it submits find one ready.
        getOrCreateBrowseExecutor();
        return new SwiftBrowseSession(this);
    }

    public RemoteSession.Capabilities getCapabilities() {
        return this;
    }

    public boolean supportMetadata() {
        return true;
    }

    public BucketAndKey getContainerAndName(URI pURI) {
        // Both the bucket and the key must be non-empty here.
        return getBucketAndKey(pURI, false, false);
    }

    public BucketAndKey getBucketAndKey(URI pURI, boolean pAllowEmptyBucket, boolean pAllowEmptyKey)
            throws MalformedInputUriException {
        // Reads the server's maximum object name length from the current client, so this needs a
        // connected session.
        return Helper.warnKeyLength(Helper.getBucketAndKey(pURI, pAllowEmptyBucket, pAllowEmptyKey),
                mRackspaceClient.getServerSettings().getMaxObjectNameLength());
    }

    /**
     * Creates the container by name only and returns a new FilesContainer for it.
     */
    public FilesContainer createBucket(String pBucketName, String pLocation,
            Map<String, Object> pMetaData, Acl pAcl)
            throws IOException, HttpException {
        checkConnected();
        FilesContainer result = new FilesContainer(pBucketName);
        mRackspaceClient.createContainer(result.getName());
        return result;
    }

    /**
     * Returns false only for FilesNotFoundException; other HTTP errors are rewrapped with context.
     * No checkConnected call precedes the request.
     */
    public boolean bucketExists(String pBucketName) throws IOException, HttpException {
        FilesContainerInfo nfo = null;
        try {
            nfo = mRackspaceClient.getContainerInfo(pBucketName);
        } catch (FilesNotFoundException e) {
            // Means container is not found / Does not exist.
        } catch (HttpException e) {
            throw new HttpException("Error in check bucket status: " + e, e);
        }
        return nfo != null;
    }

    /**
     * The check mode is case-insensitive. NONE and any unrecognized value never create anything,
     * STATUS does a container HEAD, and LIST scans every container name. For example, with LIST
     * and containers a and b, ensureBucket(c) creates c while ensureBucket(b) does nothing.
     */
    public void ensureBucket(String pBucketName) throws IOException, HttpException {
        checkConnected();
        String check = mSwiftConfig.getCheckBucketStatus();
        boolean mustCreate = false;
        if (!"NONE".equalsIgnoreCase(check)) {
            if ("STATUS".equalsIgnoreCase(check)) {
                mustCreate = !bucketExists(pBucketName);
            } else if ("LIST".equalsIgnoreCase(check)) {
                FilesContainer[] cnts = listBuckets();
                mustCreate = true;
                for (FilesContainer cnt : cnts) {
                    if (cnt.getName().equals(pBucketName)) {
                        mustCreate = false;
                        break;
                    }
                }
            }
        }
        if (mustCreate) {
            createBucket(pBucketName, null, null, null);
        }
    }

    public FilesObject getObjectProperties(URI pURI) throws IOException, HttpException {
        BucketAndKey nfo = getContainerAndName(pURI);
        return getObjectProperties(nfo.getBucket(), nfo.getKey());
    }

    public FilesObject getObjectProperties(String pContainer, String pKey)
            throws IOException, HttpException {
        return getObjectProperties(pContainer, pKey, false);
    }

    /**
     * Returns the object's properties, or null when it is missing. An empty key only checks the
     * container through getContainerInfo and returns null. When the key is not found and ends with
     * '/', the lookup is repeated without the slash, and that object is returned only if it is a
     * directory. For example, a missing photos/ returns the properties of a directory object named
     * photos.
     */
    FilesObject getObjectProperties(String pContainer, String pKey, boolean pRequireXNewest)
            throws IOException, HttpException {
        if (sLog.isDebugEnabled()) {
            sLog.info("Object Properties for: " + format(pContainer, pKey)
                    + ", x-newest [" + pRequireXNewest + "]");
        }
        if (pContainer == null || pKey == null) {
            throw new IllegalArgumentException("Null container or name not allowed.");
        }
        if (pKey.length() == 0) {
            mRackspaceClient.getContainerInfo(pContainer);
            return null;
        }

        FilesObject head = new FilesObject(pKey, pContainer);
        if (!internalGetObjectProperties(head, pRequireXNewest)) {
            if (pKey.endsWith("/")) {
                FilesObject fo = getObjectProperties(pContainer, pKey.substring(0, pKey.length() - 1));
                if (fo != null && fo.isDirectory()) {
                    return fo;
                }
            }
            return null;
        }

        // With this workaround enabled, the size is taken from a one-entry prefix listing and the
        // metadata from the HEAD. Swift lists names in sorted order, so the key itself comes first
        // when it exists; prefix a with objects a and a/b lists a. If the first entry has another
        // name, the mismatch is raised as IllegalStateException.
        if (mSwiftConfig.isBugFixOpenSwift150()) {
            List<FilesObject> ls = listObjectsChunked(pContainer, pKey, null, null, null, 1, false);

            if (ls.size() > 0 && pKey.equals(ls.get(0).getName())) {
                FilesObject result = ls.get(0);
                if (sLog.isTraceEnabled()) {
                    sLog.trace("Got object Properties for: " + format(pContainer, pKey));
                    sLog.trace("ls  : " + ls);
                    sLog.trace("meta: " + head.getMetaData());
                }
                // The listing size is read before setMetaData and written back after it, so the
                // returned object carries the listing's size together with the HEAD metadata.
                long size = result.getSize();
                result.setMetaData(head.getMetaData());
                result.setSize(size);
                return result;
            } else {
                throw new IllegalStateException("Found Properties for: " + format(pContainer, pKey)
                        + "," + " but ls did not return it (ls result = " + ls + ").");
            }
        }
        return head;
    }

    private boolean internalGetObjectProperties(FilesObject pFile) throws IOException, HttpException {
        return internalGetObjectProperties(pFile, false);
    }

    /**
     * Fills pFile with a HEAD request and returns false when the object does not exist.
     * Recoverable HTTP errors are retried until getJobsMaxRetryCount() attempts have been made;
     * all other errors are rethrown.
     */
    private boolean internalGetObjectProperties(FilesObject pFile, boolean pRequireXNewest)
            throws IOException, HttpException {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Internal Object Properties for: "
                    + format(pFile.getContainer(), pFile.getName())
                    + ", x-newest [" + pRequireXNewest + "]");
        }
        checkConnected();
        boolean retrying = true;
        int count = 0;
        while (retrying) {
            try {
                count++;
                mRackspaceClient.getObjectMetaData(pFile, pRequireXNewest);
                // For a multipart upload, the lowest-contiguous-byte metadata holds the expected
                // size. If the HEAD reports a different size, the metadata is read again with
                // x-newest, and the second result is kept even if it still differs. This check is
                // skipped when x-newest was already requested.
                if (pFile.getMetaData() != null && !pRequireXNewest) {
                    String lcb = pFile.getMetaData()
                            .get(AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY);
                    if (lcb != null) { // A multi-part.
                        long expectedSize = Long.parseLong(lcb);
                        if (expectedSize != pFile.getSize()) {
                            if (sLog.isDebugEnabled()) {
                                sLog.debug(" Eventual consistency check ["
                                        + format(pFile.getContainer(), pFile.getName())
                                        + "] expected size [" + expectedSize
                                        + "], received size [" + pFile.getSize() + "].");
                            }
                            mRackspaceClient.getObjectMetaData(pFile, true);
                            sLog.warn(" Eventual consistency checked for ["
                                    + format(pFile.getContainer(), pFile.getName())
                                    + "] expected size [" + expectedSize
                                    + "], received size [" + pFile.getSize() + "].");
                        }
                    }
                }
                retrying = false;
            } catch (FilesNotFoundException e) {
                return false;
            } catch (HttpException se) {
                if (count < getJobsMaxRetryCount() && SwiftErrors.isRecoverable(se)) {
                    continue;
                }
                throw se;
            }
        }
        return true;
    }

    public FilesContainer[] listBuckets() throws IOException, HttpException {
        checkConnected();
        return mRackspaceClient.listContainers().toArray(new FilesContainer[0]);
    }

    private List<FilesObject> listObjectsChunked(String pContainer, String pPrefix, String pPath,
            Character pDelimiter, String pMarker, int pMaxListingLength, boolean pGetAll)
            throws IOException, FilesException {
        return getFilesObjectList(pContainer, pPrefix, pPath, pDelimiter, pMarker,
                pMaxListingLength, pGetAll).getObjects();
    }

    /**
     * Pages through a container listing. The page size is clamped to the server's listing limit:
     * zero, a negative value or anything larger becomes the limit, so 50000 with a limit of 10000
     * gives 10000.
     */
    private FilesObjectList getFilesObjectList(String pContainer, String pPrefix, String pPath,
            Character pDelimiter, String pMarker, int pMaxListingLength, boolean pGetAll)
            throws IOException, FilesException {
        if (sLog.isDebugEnabled()) {
            sLog.debug("listObjectsChunked, container: " + pContainer
                    + ", prefix: " + pPrefix
                    + ", path: " + pPath
                    + ", delim: " + pDelimiter
                    + ", marker: " + pMarker
                    + ", max-len: " + pMaxListingLength
                    + ", get-all: " + pGetAll
            );
        }

        int maxListingLength = mRackspaceClient.getServerSettings().getContainerListingLimit();
        if (pMaxListingLength <= 0
                || pMaxListingLength > maxListingLength) {
            pMaxListingLength = maxListingLength;
        }
        boolean gotAll = false;
        String marker = pMarker;
        List<FilesObject> result = new ArrayList<FilesObject>();
        SwiftRetryHandler shr = getJobRetryHandler();
        int errCount = 0;
        // A page shorter than the page size ends the listing; a full page sets the marker to its
        // last name for the next request. Without pGetAll the loop stops after the first
        // successful page, which leaves gotAll false when that page was full, and the result is
        // then marked incomplete.
        while (!gotAll) {
            try {
                List<FilesObject> tmp = mRackspaceClient.listObjectsStartingWith(
                        pContainer, pPrefix, pPath, pMaxListingLength, marker,
                        pDelimiter);
                if (sLog.isTraceEnabled()) {
                    sLog.trace("chunked listing for container [" + pContainer
                            + "} prefix [" + pPrefix + "] retrieved ["
                            + tmp.size() + "] objects.");
                }
                // The error count is reset after each successful page, so the retry handler counts
                // only consecutive failures.
                errCount = 0;
                result.addAll(tmp);
                if (tmp.size() < pMaxListingLength) {
                    gotAll = true;
                } else {
                    marker = tmp.get(tmp.size() - 1).getName();
                }
            } catch (IOException e) {
                errCount++;
                if (!shr.retryRequest(e, errCount)) {
                    throw e;
                }
                continue;
            } catch (FilesException e) {
                errCount++;
                if (!shr.retryRequest(e, errCount)) {
                    throw e;
                }
                continue;
            }
            if (!pGetAll) {
                break;
            }
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("listObjectsChunked, for container [" + pContainer
                    + "} prefix [" + pPrefix + "] retrieved ["
                    + result.size() + "] objects. Got all [" + gotAll + "]");
        }
        return new FilesObjectList(result, gotAll);
    }

    /**
     * Fetches every object under the prefix in chunks of getListChunkSize(), with no delimiter, so
     * nested names are included.
     */
    public FilesObject[] listObjects(String pBucketName, String pPrefix) throws IOException, HttpException {
        checkConnected();
        List<FilesObject> result = listObjectsChunked(pBucketName, pPrefix, null, null, null, getListChunkSize(), true);
        return result.toArray(new FilesObject[result.size()]);
    }

    /**
     * Normalizes the key: null or / means the container root, and any other key gets a trailing
     * slash, so docs becomes docs/. A missing container gives false, and a root check gives true
     * once the listing succeeds. Otherwise a one-entry delimited listing under the prefix proves
     * the directory exists; when that listing is empty, a directory object named without the slash
     * also counts.
     */
    public boolean directoryExists(String pBucket, String pKey) throws IOException, HttpException {
        if (pBucket == null || pBucket.length() == 0) {
            return false;
        }
        if (pKey == null) {
            pKey = "";
        }
        if (pKey.equals("/")) {
            pKey = "";
        }
        if (pKey.length() > 0 && !pKey.endsWith("/")) {
            pKey = pKey + "/";
        }

        List<FilesObject> result = null;
        try {
            result = listObjectsChunked(pBucket, pKey, null, '/', null, 1, false);
        } catch (FilesNotFoundException e) {
            return false;
        }
        if (pKey.length() == 0) {
            return true;
        }
        if (result.size() == 0 && pKey.length() > 0) {
            FilesObject fo = getObjectProperties(pBucket, pKey.substring(0, pKey.length() - 1));
            if (fo != null && fo.isDirectory()) {
                return true;
            }
        }
        return result.size() > 0;
    }

    public SwiftBrowseResult listDirectory(String pBucketName, String pDirPath,
            boolean pMetadata, boolean pPartial,
            String pMarker, int pMaxKeys, boolean pComplete)
            throws IOException, HttpException {
        // Appends '/' to a non-empty path and lists with '/' as delimiter, so only direct children
        // and subdirectory entries come back.
        if (pDirPath != null && pDirPath.length() > 0 && !pDirPath.endsWith("/")) {
            pDirPath = pDirPath + "/";
        }
        return listContainerContent(pBucketName, pDirPath, false, pMetadata, pPartial,
                pMarker, pMaxKeys, pComplete);
    }

    public SwiftBrowseResult listBucket(
            String pBucketName,
            String pPrefix,
            boolean pMetadata,
            boolean pPartial,
            String pMarker,
            int pMaxKeys,
            boolean pComplete)
            throws IOException, HttpException {
        // Lists with no delimiter, so everything under the prefix is returned at any depth.
        return listContainerContent(pBucketName, pPrefix, true, pMetadata, pPartial,
                pMarker, pMaxKeys, pComplete);
    }

    public String getPartialExt() {
        return mSwiftConfig.getBrowsePartialExt();
    }

    public boolean isPartialFileName(String pKey) {
        String partialExt = getPartialExt();
        // An empty partial extension turns the check off, so no key counts as partial.
        return partialExt.length() > 0 && pKey != null
                && pKey.endsWith(partialExt);
    }

    protected SwiftBrowseResult listContainerContent(
            String pContainerName,
            String pPrefix,
            boolean pIncludeSubDirectories,
            boolean pMetadata,
            boolean pPartial)
            throws IOException, HttpException {
        // Convenience form that fetches the complete listing in chunks of getListChunkSize().
        return listContainerContent(pContainerName, pPrefix, pIncludeSubDirectories,
                pMetadata, pPartial, null, getListChunkSize(), true);
    }

    /**
     * Lists one page or the full listing, optionally fetches each object's metadata in parallel,
     * fixes directory names, and returns a browse result that keeps the listing's completeness
     * flag for paging.
     */
    protected SwiftBrowseResult listContainerContent(
            String pContainerName,
            String pPrefix,
            boolean pIncludeSubDirectories,
            boolean pMetadata,
            boolean pPartial,
            String pMarker,
            int pMaxKeys,
            boolean pCompleteListing)
            throws IOException, HttpException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Listing container [" + pContainerName + "], prefix ["
                    + pPrefix + "], marker [" + pMarker + "]");
        }
        checkConnected();

        FilesObjectList objectList = getFilesObjectList(pContainerName, pPrefix, null,
                pIncludeSubDirectories ? null : '/', pMarker, pMaxKeys, pCompleteListing);
        List<FilesObject> result = objectList.getObjects();

        // When metadata is requested, one job per object runs a HEAD on the browse executor and
        // updates the listed FilesObject in place. WaitForAll blocks until the jobs end; the error
        // it reports is rethrown as is when it is an IOException or HttpException, and wrapped
        // otherwise.
        JobExecutor exec = getOrCreateBrowseExecutor();
        List<BaseTransferJob<Void>> heads = new ArrayList<BaseTransferJob<Void>>(result.size());
        for (final FilesObject fo : result) {
            if (!pMetadata) {
                if (fo.getSize() == 0) {
                }
                continue;
            }
            BaseTransferJob<Void> head = new BaseTransferJob<Void>() {
                @Override
                protected void initializeTransfer() throws Exception {
                    // Installs this session's Swift retry handling on the job before it runs.
                    SwiftErrors.setRetryHandlerTo(SwiftSession.this, this);
                }

                @Override
                protected void runImpl() throws Throwable {
                    internalGetObjectProperties(fo);
                }

                @Override
                public Void getResult() {
                    return null;
                }
            };
            heads.add(head);
        }

        if (heads.size() > 0) {
            for (BaseJob<Void> head : heads) {
                exec.submit(head);
            }
            WaitForAll wfa = new WaitForAll(heads.toArray(new BaseJob<?>[0]));
            wfa.run();
            if (wfa.getError() != null) {
                if (wfa.getError() instanceof IOException) {
                    throw (IOException) wfa.getError();
                } else if (wfa.getError() instanceof HttpException) {
                    throw (HttpException) wfa.getError();
                } else {
                    IOException io = new IOException(
                            "Failed getting files properties: " + wfa.getError());
                    io.initCause(wfa.getError());
                    throw io;
                }
            }
        }

        // Patch name of directory objects not having trailing '/'
        for (FilesObject fo : result) {
            // Directory objects are listed without a trailing slash; adding it matches them with
            // prefix-style names and with SwiftBrowseResult's common-prefix check.
            if (fo.isDirectory() && !fo.getName().endsWith("/")) {
                fo.setName(fo.getName() + "/");
            }
        }
        // and special case where the listing is empty
        // but the prefix itself is a directory object:
        if (result.size() == 0 && pPrefix != null && pPrefix.length() > 0 && pPrefix.endsWith("/")) {
            // The marker object is stored without the slash, so it is looked up by the prefix
            // minus its last character and inserted first. For example, prefix photos/ yields the
            // directory object photos, renamed to photos/.
            FilesObject fo = getObjectProperties(pContainerName,
                    pPrefix.substring(0, pPrefix.length() - 1));
            if (fo != null && fo.isDirectory()) {
                fo.setName(fo.getName() + "/");
                result.add(0, fo);
            }
        }
        return new SwiftBrowseResult(pPrefix, result, objectList.isComplete(),
                pIncludeSubDirectories, pMarker);
    }

    public void deleteObject(String pBucketName, String pKey) throws IOException, HttpException {
        deleteObject(pBucketName, pKey, true);
    }

    /**
     * Keys under the segments directory are treated as segments; the container argument is not
     * consulted.
     */
    boolean isFilePart(String pContainer, String pKey) {
        if (pKey == null) {
            return false;
        }
        return pKey.startsWith(getSegmentsDirectory());
    }

    /**
     * Deletes an object and, when pDeleteParts is set, what it stands for. For a static manifest,
     * the manifest is read and this object's reference is removed from the segments folder's
     * references file. Only when removeReference reports no remaining users is the delete sent
     * with segment removal and nested manifests deleted. Keys under the segments directory skip
     * this lookup entirely.
     */
    public void deleteObject(String pBucketName, String pKey, boolean pDeleteParts)
            throws IOException, HttpException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Deleting object [" + format(pBucketName, pKey)
                    + "] and parts [" + pDeleteParts + "]");
        }
        checkConnected();

        FilesObject fo = null;
        boolean delSegments = false;
        if (pDeleteParts && !isFilePart(pBucketName, pKey)) {
            fo = getObjectProperties(pBucketName, pKey);
            if (fo != null && fo.isStaticManifest()) {
                ManifestFile mf = new ManifestFile(
                        mRackspaceClient.listStaticManifestObject(pBucketName, pKey));
                if (removeReference(mf.getContainer(), mf.getFolderPath(),
                        MultipartReferences.getReferencePath(pBucketName, pKey))) {
                    delSegments = true;
                    deleteSubSlos(pBucketName, mf);
                }
            }
        }
        checkConnected();
        try {
            // A not-found for a key ending with '/' is retried against the object named without
            // the slash, which is deleted only if it is a directory. Other not-found cases are
            // ignored.
            mRackspaceClient.deleteObject(pBucketName, pKey, delSegments);
        } catch (FilesNotFoundException e) {
            if (pKey.endsWith("/")) {
                FilesObject dirObject = getObjectProperties(pBucketName, pKey.substring(0, pKey.length() - 1));
                if (dirObject != null && dirObject.isDirectory()) {
                    mRackspaceClient.deleteObject(pBucketName, dirObject.getName(), false);
                }
            }
        }
        // A dynamic manifest value has the form container/prefix, split at the first slash, so
        // segs/movie/001 gives container segs and prefix movie/001. Both sides must be non-empty,
        // otherwise only a warning is logged. After the dynamic parts are deleted the method
        // returns, so the partial-upload step below is skipped.
        if (pDeleteParts && fo != null) {
            if (fo.getManifest() != null) {
                String man = fo.getManifest();
                int pos = man.indexOf('/');
                if (pos > 0 && pos < man.length() - 1) {
                    SwiftMultiparts mparts = new SwiftMultiparts(this);
                    mparts.multipartDeleteParts(man.substring(0, pos), man.substring(pos + 1, man.length()),
                            fo.getMetaData());
                    return;
                }
                sLog.warn("Found illegal manifest: " + man + ", for: " + format(pBucketName, pKey));
            }
            // A key ending in the partial extension is an unfinished upload; its multipart state
            // is cleaned using the key without that extension. With extension .part, for example,
            // a.bin.part maps to a.bin.
            if (pKey.endsWith(getPartialExt())) {
                SwiftMultiparts mparts = new SwiftMultiparts(this);
                mparts.deleteMultipartUpload(fo, getSegmentsDirectory(),
                        pKey.substring(0, pKey.length() - getPartialExt().length()));
            }
        }
    }

    /**
     * Collects the nested-manifest segments of a static manifest and deletes them in parallel,
     * each together with its own segments. Ordinary segments are left to the outer manifest
     * delete.
     */
    private void deleteSubSlos(String pBucketName, ManifestFile pManifestFile)
            throws IOException, HttpException {
        List<String> keys = new ArrayList<String>();
        for (MultipartSegment segment : pManifestFile.getSegments()) {
            if (segment.isSubSlo()) {
                keys.add(MultipartSegment.getKey(pBucketName, segment));
                if (sLog.isTraceEnabled()) {
                    sLog.trace("found sub slo: " + segment.getPath());
                }
            }
        }
        if (keys.size() > 0) {
            deleteObjects(pBucketName, keys.toArray(new String[keys.size()]), true);
        }
    }

    /**
     * Deletes the keys in parallel on the browse executor. Nested manifests go straight to the
     * client with segment deletion and ignore not-found; other keys use deleteObject with parts. A
     * job error is rethrown like in listContainerContent.
     */
    private void deleteObjects(final String pBucket, String[] pKeys, final boolean pIsSubSlo)
            throws IOException, HttpException {
        List<BaseTransferJob<Void>> jobs = new ArrayList<BaseTransferJob<Void>>(pKeys.length);
        for (final String key : pKeys) {
            BaseTransferJob<Void> job = new BaseTransferJob<Void>() {
                @Override
                protected void initializeTransfer() throws Exception {
                    SwiftErrors.setRetryHandlerTo(SwiftSession.this, this);
                }

                @Override
                protected void runImpl() throws Throwable {
                    if (!pIsSubSlo) {
                        deleteObject(pBucket, key, true);
                    } else {
                        try {
                            mRackspaceClient.deleteObject(pBucket, key, true);
                        } catch (FilesNotFoundException e) {
                        }
                    }
                }

                @Override
                public Void getResult() {
                    return null;
                }
            };
            jobs.add(job);
        }
        if (jobs.size() > 0) {
            for (BaseJob<Void> job : jobs) {
                getOrCreateBrowseExecutor().submit(job);
            }
            WaitForAll wfa = new WaitForAll(jobs.toArray(new BaseJob<?>[0]));
            wfa.run();
            if (wfa.getError() != null) {
                if (wfa.getError() instanceof IOException) {
                    throw (IOException) wfa.getError();
                } else if (wfa.getError() instanceof HttpException) {
                    throw (HttpException) wfa.getError();
                } else {
                    throw new IOException(
                            "Failed deleting object: " + wfa.getError(), wfa.getError());
                }
            }
        }
    }

    /**
     * Bulk deletes with retries and SLO lookup; per-key failures are only logged, never thrown.
     */
    public void deleteObjects(String pBucketName, List<String> pKeys)
            throws IOException, HttpException {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Deleting [" + pKeys.size() + "] objects in ["
                    + pBucketName + "]");
        }
        ArrayList<ErrorResult> errorResults = deleteObjectsInternal(pBucketName,
                pKeys, true, true);
        if (sLog.isDebugEnabled()) {
            sLog.debug("Got [" + errorResults.size()
                    + "] errors while deleting [" + pKeys.size() + "] objects in ["
                    + pBucketName + "]");
        }
        if (sLog.isTraceEnabled()) {
            for (ErrorResult errorResult : errorResults) {
                sLog.trace("  " + errorResult.getKey() + ": " + errorResult.getErrorCode());
            }
        }
    }

    /**
     * Lets BulkDeletePartitions split the keys into bulk batches, each at most the smaller of the
     * preferred size and the server's per-request limit, plus keys that need single deletes. All
     * jobs run together, and their per-key error results are collected.
     */
    public ArrayList<ErrorResult> deleteObjectsInternal(String pBucketName, List<String> pKeys,
            boolean pRetryDeleteFailedKeys, boolean pLookForSlos)
                    throws IOException, HttpException {
        // See Swift config: bulk_delete_max_deletes_per_request.
        int maxBulkDeleteObjectCount = Math.min(BULK_DELETE_PREFERRED_SIZE,
                mRackspaceClient.getServerSettings().getBulkDeleteMaxDeletesPerRequest());
        BulkDeletePartitions bulkDeletePartitions = new BulkDeletePartitions(pKeys,
                pBucketName, maxBulkDeleteObjectCount, this, pLookForSlos, mSwiftConfig.isBulkDeleteUsed());
        List<BaseTransferJob<MultipleDeleteResult>> bulkJobs = new ArrayList<BaseTransferJob<MultipleDeleteResult>>();
        if (sLog.isDebugEnabled()) {
            int count = 0;
            for (int i = 0; i < bulkDeletePartitions.getBulkDeleteKeyLists().size(); i++) {
                count += bulkDeletePartitions.getBulkDeleteKeyLists().get(i).length;
            }
            sLog.debug("Bulk delete with [" + count + "] keys in ["
                    + bulkDeletePartitions.getBulkDeleteKeyLists().size() + "] set of keys.");
            sLog.debug("Single delete with [" + bulkDeletePartitions.getSingeDeleteKeys().size() + "]");
        }
        bulkJobs.addAll(createBulkDeleteJobs(
                pBucketName, bulkDeletePartitions.getBulkDeleteKeyLists()));
        bulkJobs.addAll(createSingleDeleteJobs(
                pBucketName, bulkDeletePartitions.getSingeDeleteKeys()));

        ArrayList<ErrorResult> errorResults = runBulkJobs(bulkJobs);
        // Retry rounds resend only keys with non-4xx errors, without further retry or SLO lookup.
        // The counter starts at 1, so at most getJobsMaxRetryCount() - 1 rounds run. With a
        // maximum of 3, round one runs at count 1 and its retryable keys are selected again; round
        // two runs at count 2, all its errors are kept without filtering, and the loop ends.
        // Non-retryable errors from every round stay in the returned list.
        if (pRetryDeleteFailedKeys) {
            // Retry failed bulk delete requests.
            List<String> retryableKeys = getRetryableBulkDeleteKeys(errorResults);
            int retryCount = 1;
            while (retryableKeys.size() > 0 && retryCount < getJobsMaxRetryCount()) {
                ArrayList<ErrorResult> retryResults = deleteObjectsInternal(pBucketName, retryableKeys,
                        false, false);
                retryCount++;
                if (retryCount < getJobsMaxRetryCount()) {
                    retryableKeys = getRetryableBulkDeleteKeys(retryResults);
                }
                errorResults.addAll(retryResults);
            }
        }
        return errorResults;
    }

    /*
    * Errors with a 4xx code are not retryable, all others are.
    * Keeps the non-retryable errors in the given list and returns the keys to retry.
    * */
    protected List<String> getRetryableBulkDeleteKeys(List<ErrorResult> pErrorResults) {
        // The given list is changed in place: afterwards it holds only the non-retryable errors,
        // in their original order.
        List<ErrorResult> failedResults = new ArrayList<ErrorResult>();
        List<String> retryableKeys = new ArrayList<String>();
        for (ErrorResult errorResult : pErrorResults) {
            if (!isRetryableBulkDeleteError(errorResult)) {
                failedResults.add(errorResult);
                continue;
            }
            retryableKeys.add(errorResult.getKey());
        }
        pErrorResults.clear();
        pErrorResults.addAll(failedResults);
        return retryableKeys;
    }

    /**
     * A code starting with 4 is final; any other code, or none at all, is retried. For example,
     * 404 stays a failure while 503 or a null code is retried.
     */
    private boolean isRetryableBulkDeleteError(ErrorResult pErrorResult) {
        String errorCode = pErrorResult.getErrorCode();
        if (errorCode != null) {
            if (errorCode.startsWith("4")) {
                return false;
            }
        }
        return true;
    }

    /**
     * One job per batch; each sends a single bulk delete request and keeps its
     * MultipleDeleteResult for runBulkJobs.
     */
    protected List<BaseTransferJob<MultipleDeleteResult>> createBulkDeleteJobs(
            final String pBucketName, List<String[]> pPartitions) {
        List<BaseTransferJob<MultipleDeleteResult>> jobs = new ArrayList<BaseTransferJob<MultipleDeleteResult>>(pPartitions.size());
        for (final String[] partition : pPartitions) {
            BaseTransferJob<MultipleDeleteResult> job = new BaseTransferJob<MultipleDeleteResult>() {
                MultipleDeleteResult mResult;

                @Override
                protected void initializeTransfer() throws Exception {
                    SwiftErrors.setRetryHandlerTo(SwiftSession.this, this);
                }

                @Override
                protected void runImpl() throws Throwable {
                    mResult = mRackspaceClient.deleteMultipleObjects(pBucketName, partition);
                }

                @Override
                public MultipleDeleteResult getResult() {
                    return mResult;
                }
            };
            jobs.add(job);
        }
        return jobs;
    }

    /**
     * Keys outside the bulk batches go through deleteObject with parts. Their failures surface as
     * job errors, so each job reports an empty MultipleDeleteResult.
     */
    private List<BaseTransferJob<MultipleDeleteResult>> createSingleDeleteJobs(
            final String pBucketName, List<String> pKeys) {
        List<BaseTransferJob<MultipleDeleteResult>> jobs = new ArrayList<BaseTransferJob<MultipleDeleteResult>>(pKeys.size());
        for (final String key : pKeys) {
            BaseTransferJob<MultipleDeleteResult> job = new BaseTransferJob<MultipleDeleteResult>() {
                @Override
                protected void initializeTransfer() throws Exception {
                    SwiftErrors.setRetryHandlerTo(SwiftSession.this, this);
                }

                @Override
                protected void runImpl() throws Throwable {
                    deleteObject(pBucketName, key, true);
                }

                @Override
                public MultipleDeleteResult getResult() {
                    return MultipleDeleteResult.EMPTY;
                }
            };
            jobs.add(job);
        }
        return jobs;
    }

    /**
     * Runs all jobs concurrently and waits for them. Any job error aborts with an exception;
     * otherwise every job's per-key error results are concatenated. An empty job list returns an
     * empty list.
     */
    protected ArrayList<ErrorResult> runBulkJobs(List<BaseTransferJob<MultipleDeleteResult>> pJobs)
            throws IOException, HttpException {
        ArrayList<ErrorResult> errorResults = new ArrayList<ErrorResult>();
        if (pJobs.size() > 0) {
            for (BaseJob<MultipleDeleteResult> job : pJobs) {
                getOrCreateBrowseExecutor().submit(job);
            }
            WaitForAll waitForAll = new WaitForAll(pJobs.toArray(new BaseJob<?>[0]));
            waitForAll.run();
            if (waitForAll.getError() != null) {
                if (waitForAll.getError() instanceof IOException) {
                    throw (IOException) waitForAll.getError();
                } else if (waitForAll.getError() instanceof HttpException) {
                    throw (HttpException) waitForAll.getError();
                } else {
                    throw new IOException(
                            "Failed to execute bulk delete request: "
                                    + waitForAll.getError(), waitForAll.getError());
                }
            }
            for (BaseJob<MultipleDeleteResult> job : pJobs) {
                errorResults.addAll(job.getResult().getErrorResults());
            }
        }
        return errorResults;
    }

    public void deleteBucket(String pBucketName, boolean pForce) throws IOException, HttpException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Deleting container: " + pBucketName + ", force-del: " + pForce);
        }
        checkConnected();
        // With force, every object is deleted before the container delete is sent.
        if (pForce) {
            deleteAll(pBucketName);
        }
        mRackspaceClient.deleteContainer(pBucketName);
    }

    /**
     * Skips the listing when the container reports zero objects. Otherwise it lists everything and
     * deletes each object one at a time through the client, without manifest or reference
     * handling.
     */
    public void deleteAll(String pBucketName) throws IOException, HttpException {
        checkConnected();
        FilesContainerInfo nfo = mRackspaceClient.getContainerInfo(pBucketName);
        if (sLog.isInfoEnabled()) {
            sLog.info("deleteAll - container: " + pBucketName
                    + ", objects: " + nfo.getObjectCount()
                    + ", total-size: " + nfo.getTotalSize()
            );
        }
        if (nfo.getObjectCount() == 0) {
            return;
        }
        FilesObject[] objs = listObjects(pBucketName, null);
        if (objs != null && objs.length > 0) {
            for (FilesObject obj : objs) {
                mRackspaceClient.deleteObject(pBucketName, obj.getName());
            }
        }
    }

    /**
     * Reads the references file of a segments folder, limited to the auxiliary files maximum size;
     * returns null when no such file exists.
     */
    MultipartReferences readReferences(final String pBucket, final String pSegmentsFolder)
            throws IOException, HttpException {
        String refKey = MultipartReferences.getReferenceFileKey(pSegmentsFolder);
        if (sLog.isTraceEnabled()) {
            sLog.trace("Reading references file [" + format(pBucket, refKey) + "]");
        }
        checkConnected();
        try {
            return MultipartReferences.fromJsonBytes(
                    mRackspaceClient.getObject(pBucket, refKey, mSwiftConfig.getAuxiliaryFilesMaxSize()));
        } catch (FilesNotFoundException fne) {
            return null;
        }
    }

    /**
     * Read-modify-write of the references file; the file is uploaded only when the manifest key
     * was not already listed.
     */
    void addReference(String pBucket, String pSegmentsFolder, String pManifestKey) 
    		throws IOException, HttpException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("Adding reference in [" + format(pBucket, pSegmentsFolder)
                    + "] to [" + pManifestKey + "]");
        }
        MultipartReferences refs = readReferences(pBucket, pSegmentsFolder);
        if (refs == null) {
            refs = new MultipartReferences();
        }
        if (refs.addReference(pManifestKey)) {
            byte[] bb = MultipartReferences.toJSonBytes(refs);
            upload(pBucket, MultipartReferences.getReferenceFileKey(pSegmentsFolder),
                    new ByteArrayInputStream(bb), bb.length, null, null);
        }
    }

    /**
     * Returns true when the segments are no longer referenced: either no references file exists,
     * or removing this manifest left it empty, in which case the file itself is deleted. A
     * non-empty file is rewritten only if the key was present. For example, references x and y
     * minus x rewrites the file with y and returns false.
     */
    boolean removeReference(String pBucket, String pSegmentsFolder, String pManifestKey) 
    		throws IOException, HttpException {
    	String refKey = MultipartReferences.getReferenceFileKey(pSegmentsFolder);
        if (sLog.isTraceEnabled()) {
            sLog.trace("Removing reference in ["
                    + format(pBucket, refKey) + "]"
                    + " to [" + pManifestKey + "]");
        }
        MultipartReferences refs = readReferences(pBucket, pSegmentsFolder);
        if (refs == null) {
            if (sLog.isInfoEnabled()) {
                sLog.info("No references file found in [" + format(pBucket,
                        pSegmentsFolder) + "]");
            }
            return true;
        }
        if (refs.removeReference(pManifestKey)) { // Modified
            if (!refs.isEmpty()) {
                byte[] bb = MultipartReferences.toJSonBytes(refs);
                upload(pBucket, refKey,
                        new ByteArrayInputStream(bb), bb.length, null, null);
            }
        } else {
            if (sLog.isInfoEnabled()) {
                sLog.info("No reference to [" + pManifestKey
                        + "] was found in [" + format(pBucket, refKey) + "]"
                        + " references file.");
            }
        }
        if (refs.isEmpty()) {
            deleteObject(pBucket, refKey);
            return true;
        }
        return false;
    }

    public void copy(String pSrcBucket, String pSrcKey, String pDestBucket, String pDestKey)
            throws IOException, HttpException {
        copy(getObjectProperties(pSrcBucket, pSrcKey), pDestBucket, pDestKey);
    }

    public void copy(FilesObject pSource, String pDestBucket, String pDestKey)
            throws IOException, HttpException {
        // The string form of copy also ends here with null when the source object does not exist.
        if (pSource == null) {
            throw new IllegalArgumentException("Null source not allowed.");
        }

        if (sLog.isDebugEnabled()) {
            sLog.debug("Copying file: " + format(pSource.getContainer(), pSource.getName())
                    + ", to: " + format(pDestBucket, pDestKey));
        }

        String etag = copyImpl(pSource, pDestBucket, pDestKey);
        if (sLog.isDebugEnabled()) {
            sLog.info("Copied file: " + format(pSource.getContainer(), pSource.getName())
                    + ", to: " + format(pDestBucket, pDestKey)
                    + ", etag: " + etag);
        }
    }

    public void move(String pSrcBucket, String pSrcKey, String pDestBucket, String pDestKey)
            throws IOException, HttpException {
        move(getObjectProperties(pSrcBucket, pSrcKey), pDestBucket, pDestKey);
    }

    /**
     * Copies, then deletes the source, asking for segment cleanup only when the source is a static
     * manifest. A failed delete is logged and swallowed, so the copy stands and the source may
     * remain.
     */
    public void move(FilesObject pSource, String pDestBucket, String pDestKey)
            throws IOException, HttpException {
        if (pSource == null) {
            throw new IllegalArgumentException("Null source not allowed");
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Moving file ["
                    + format(pSource.getContainer(), pSource.getName()) + "]"
                    + " to [" + format(pDestBucket, pDestKey) + "]");
        }

        boolean smanifest = pSource.isStaticManifest();
        String etag = copyImpl(pSource, pDestBucket, pDestKey);
        try {
            deleteObject(pSource.getContainer(), pSource.getName(), smanifest);
        } catch (Exception e) {
            sLog.error("Error while deleting: "
                    + format(pSource.getContainer(), pSource.getName()), e);
        }
        if (sLog.isInfoEnabled()) {
            sLog.info("Moved file: " + format(pSource.getContainer(), pSource.getName())
                    + ", to: " + format(pDestBucket, pDestKey)
                    + ", etag: " + etag);
        }
    }

    /**
     * A plain object is copied on the server side. For a static manifest the segments are shared:
     * a reference for the destination is first added to the segments folder's references file,
     * then a manifest listing the same segments, MIME type and metadata is created at the
     * destination, and its etag is returned. Because the reference is added first, deleting the
     * source later does not remove segments the destination uses.
     */
    private String copyImpl(FilesObject pSource, String pDestBucket, String pDestKey)
            throws IOException, HttpException {
        checkConnected();

        boolean staticManifest = pSource.isStaticManifest();
        ManifestFile mf = null;
        if (staticManifest) {
            mf = new ManifestFile(
                    mRackspaceClient.listStaticManifestObject(
                            pSource.getContainer(), pSource.getName()));
        }
        String result = null;

        if (!staticManifest || mf == null) {
            // Just do server-side copy if not large static object.
            result = mRackspaceClient.copyObject(pSource.getContainer(), pSource.getName(),
                    pDestBucket, pDestKey, staticManifest);
        }
        if (mf != null) {
            addReference(mf.getContainer(), mf.getFolderPath(),
                    MultipartReferences.getReferencePath(pDestBucket, pDestKey));
            MultipartSegment ms = mRackspaceClient.createStaticManifestObject(pDestBucket,
                    pDestKey, mf.getSegments(), pSource.getMimeType(), pSource.getMetaData(), null);
            result = ms.getEtag();
        }
        return result;
    }

    private static synchronized int nextPerfId() {
        return sPerfInitId++;
    }

    /**
     * Labels look like perf-put-worker-1-17: the prefix, the current thread name and the
     * process-wide counter.
     */
    String createPerformanceLogs(String pPrefix) {
        return pPrefix + '-'
                + Thread.currentThread().getName() + '-' + nextPerfId();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Upload API
    ////////////////////////////////////////////////////////////////////////////////////
    // Upload API
    protected ProgressMonitoredIS prepareDataInputStream(long pSize, InputStream pInputStream) {
        // A stream that is already progress-monitored is reused as it is; otherwise it is wrapped
        // with a watcher for pSize bytes and a new perf-put label.
        ProgressMonitoredIS is = pInputStream instanceof ProgressMonitoredIS ? (ProgressMonitoredIS) pInputStream : new ProgressMonitoredIS(pInputStream, new ISProgressWatcher(pSize, createPerformanceLogs(c_PERF_PUT_LOG_PREFIX)));
        return prepareStreamMonitoring(is, pSize);
    }

    Map<String, String> prepareMetaData(Map<String, ?> pMetaData) {
        // Returns the same map under the narrower String-valued type; no value is converted.
        return (Map<String, String>) pMetaData;
    }

    public FilesObject upload(InputStream pInputStream, URI pURI, long pSize, Acl pAcl,
            Map<String, Object> pMetaData) throws IOException, HttpException {
        // Resolves the URI to a container and key, then uploads.
        Browsable.BucketAndKey bn = getContainerAndName(pURI);
        return upload(bn.getBucket(), bn.getKey(), pInputStream, pSize, pAcl, pMetaData);
    }

    public FilesObject upload(
            String pBucketName,
            String pDestination,
            InputStream pInputStream,
            long pSize,
            Acl pAcl,
            Map<String, Object> pMetaData)
            throws IOException, HttpException {
        // Validates the names, treats a null stream as empty, makes sure the container exists
        // according to the check mode, and streams the data as a single PUT.
        if (pBucketName == null || pBucketName.length() == 0) {
            throw new IllegalArgumentException("Null or empty container name not allowed.");
        }
        if (pDestination == null || pDestination.length() == 0) {
            throw new IllegalArgumentException("Null or empty destination not allowed.");
        }
        if (pInputStream == null) {
            pInputStream = new ByteArrayInputStream(new byte[0]);
        }

        checkConnected();
        ensureBucket(pBucketName);

        if (sLog.isInfoEnabled()) {
            sLog.info("Starting upload of [" + pSize + "] bytes to [" + format(pBucketName, pDestination) + "]");
        }

        ProgressMonitoredIS is = prepareDataInputStream(pSize, pInputStream);

        // The content type is guessed from the destination name unless the metadata carries an
        // explicit content-type entry, which then wins.
        String contentType = MimeTypes.getInstance().getMimetype(pDestination);
        if (pMetaData != null && pMetaData.get(METADATA_HEADER_CONTENT_TYPE) != null) {
            contentType = String.valueOf(pMetaData.get(METADATA_HEADER_CONTENT_TYPE));
        }

        checkConnected();
        try {
            Chrono chrono = new Chrono();
            FilesObject result = mRackspaceClient.storeObjectAs(
                    pBucketName,
                    pDestination,
                    new RepeatableRequestEntity(pDestination, is, contentType, pSize,
                            mSwiftConfig.getHttpConfig(), false),
                    prepareMetaData(pMetaData), null);
            long duration = chrono.elapsedMillis();
            // A negative size means unknown. The bytes actually read from the stream are then used
            // for the log line, the returned size and the finished-transfer notice.
            if (pSize < 0) {
                pSize = is.getBytesTransferred();
            }
            if (sLog.isInfoEnabled()) {
                sLog.info("Sent [" + pSize + "] bytes"
                        + " to [" + pDestination + "]"
                        + " in [" + duration + "] millis"
                        + ", etag [" + result.getMd5sum() + "]");
            }
            result.setSize(pSize);
            result.setMimeType(contentType);
            return result;
        } catch (FilesException ex) {
            throw ex;
        } finally {
            // Both the caller's stream and the wrapper are closed whatever happens, and the client
            // is told that the transfer ended.
            try {
                pInputStream.close();
            } catch (Exception ignored) {
            }
            try {
                is.close();
            } catch (Exception ignored) {
            }
            httpRequestFinished(pSize);
        }
    }

    @Override
    public FilesObject download(String pBucketName, String pSource, Long pSrcOffset, Long pLength, OutputStream pOutputStream)
            throws IOException, HttpException {
        return download(pBucketName, pSource, null, pSrcOffset, pLength, pOutputStream);
    }

    @Override
    public FilesObject download(URI pURI, Long pSrcOffset, Long pLength, OutputStream pOutputStream)
            throws IOException, HttpException {
        Browsable.BucketAndKey bn = getContainerAndName(pURI);
        return download(bn.getBucket(), bn.getKey(), null, pSrcOffset, pLength, pOutputStream);
    }

    /**
     * True when the read reached the end of the object according to Content-Range. For example,
     * offset 0 with 500 bytes read and a total size of 500 is complete even if 1000 bytes were
     * requested. With no known total size it returns false.
     */
    protected boolean isReadComplete(FilesInputStreamWrapper pObject,
            Long pSrcOffset, Long pLength, long pBytesRead) {
        if (pSrcOffset == null) {
            pSrcOffset = 0L;
        }
        if (pObject.getTotalFileSize() != null) {
            Long size = pObject.getTotalFileSize();
            if (sLog.isDebugEnabled()) {
                sLog.debug("Found size [" + size + "]"
                        + " for object [" + pObject + "]");
            }
            if (pSrcOffset + pBytesRead == size) {
                // Have read till end of rendered size:
                return true;
            }
            if (sLog.isInfoEnabled()) {
                sLog.info("Received total size " + "[" + size + "]" + ","
                        + " for offset "
                        + "[" + pSrcOffset + "]" + " and requested"
                        + " length [" + pLength
                        + "] and bytes read [" + pBytesRead + "]");
            }
        }
        return false;
    }

    /**
     * Copies an object, or a range of it, into the output stream, reopening the request to resume
     * after a short read. The output stream is closed only when the read completed, and
     * httpRequestFinished always runs with the byte count.
     */
    public FilesObject download(String pBucketName, String pSource, ISProgressWatcher pWatcher,
            Long pSrcOffset, Long pLength, OutputStream pOutputStream)
            throws IOException, HttpException {
        checkConnected();

        long bytesWritten = 0;
        try {
            Chrono chrono = new Chrono();
            boolean fullyRead = false;
            try {
                Long offset = pSrcOffset;
                Long length = pLength;
                FilesInputStreamWrapper fisw = null;
                ProgressMonitoredIS is = null;
                while (!fullyRead) { // Reading retry loop.
                    long oldWritten = bytesWritten;
                    try {
                        if (sLog.isDebugEnabled()) {
                            sLog.debug("download from"
                                    + " bucket [" + pBucketName + "]"
                                    + ", source [" + pSource + "]"
                                    + ", src-off [" + offset + "]"
                                    + ", length: [" + length + "]"
                                    + ", os [" + pOutputStream.hashCode() + "]"
                                    + ", written [" + bytesWritten + "]"
                            );
                        }
                        fisw = getObjectInputStream(pBucketName, pSource, pWatcher,
                                offset, length);
                        is = fisw.getProgressMonitoredIS();

                        // 128 KiB buffer. bytesWritten accumulates across attempts, so a resumed
                        // request appends to what has already been written.
                        byte[] tmp = new byte[128 * 1024];
                        int count = 0;
                        while ((count = is.read(tmp)) >= 0) {
                            bytesWritten += count;
                            pOutputStream.write(tmp, 0, count);
                        }
                    } catch (HttpException se) {
                        // A 416 for a range starting at or after the requested start clears
                        // pLength, which makes the completeness test below true and ends the loop
                        // with the bytes written so far; other HTTP errors propagate.
                        if ((offset == null ? 0L : offset) >= (pSrcOffset == null ? 0L : pSrcOffset)
                                && se instanceof FilesException
                                && ((FilesException) se).getHttpStatusCode() == 416) {
                            // Let's be liberal and make it a full download:
                            pLength = null;
                        } else {
                            throw se;
                        }
                    } finally {
                        // Both the monitoring stream and its wrapped stream are closed after every
                        // attempt, before any retry request is made.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception ignored) {
                            }
                            try {
                                is.getWrappedInputStream().close();
                            } catch (Exception ignored) {
                            }
                        }
                        if (sLog.isDebugEnabled()) {
                            sLog.debug("download - closed input stream for"
                                    + " bucket [" + pBucketName + "]"
                                    + ", source [" + pSource + "]"
                                    + ", src-off [" + pSrcOffset + "]"
                                    + ", os [" + pOutputStream.hashCode() + "]"
                                    + ", written [" + bytesWritten + "]"
                            );
                        }

                    }
                    // The loop ends when no length was requested, the requested length was
                    // written, the object's end was reached, or an attempt wrote nothing.
                    // Otherwise the next request starts at the original offset plus the bytes
                    // written and asks for the remainder: offset 100, length 1000 and 400 written
                    // give offset 500 and length 600.
                    fullyRead = pLength == null || bytesWritten == pLength
                            || isReadComplete(fisw, pSrcOffset, pLength, bytesWritten)
                            || oldWritten == bytesWritten;
                    if (!fullyRead) {
                        offset = pSrcOffset;
                        if (offset == null) {
                            offset = 0L;
                        }
                        sLog.warn("Uncomplete read"
                                + " for bucket [" + pBucketName + "]"
                                + ", source [" + pSource + "]"
                                + ", src-off [" + offset + "]"
                                + ", out written [" + bytesWritten + "]"
                        );
                        try {
                            httpRequestFinished(bytesWritten);
                        } catch (Throwable e) {
                            // Ignored: the read is retried below.
                        }
                        offset += bytesWritten;
                        length = pLength - bytesWritten;
                    }
                }
            } finally {
                if (fullyRead && pOutputStream != null) {
                    try {
                        pOutputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            long duration = chrono.elapsedMillis();
            sLog.debug("Got " + pSource + ", bytes: " + bytesWritten + " in: " + duration + " (millis).");

            FilesObject result = new FilesObject(pSource, pBucketName);
            result.setSize(bytesWritten);
            return result;
        } finally {
            httpRequestFinished(bytesWritten);
        }
    }

    /**
     * Opens the object body and returns it together with the total size when a ranged request
     * reported one. Offset 0 with no length is treated as a whole-object read, and a length
     * without an offset starts at 0.
     */
    protected FilesInputStreamWrapper getObjectInputStream(String pBucketName, String pSource,
            ISProgressWatcher pWatcher, Long pSrcOffset, Long pLength)
            throws IOException, HttpException {
        if (pBucketName == null) {
            throw new IllegalArgumentException("Null bucket name not allowed.");
        }
        if (pSource == null) {
            throw new IllegalArgumentException("Null source not allowed.");
        }
        if (pSrcOffset != null && pSrcOffset < 0) {
            throw new IllegalArgumentException("Negative offset not allowed.");
        }
        if (pLength != null && pLength < 0) {
            throw new IllegalArgumentException("Negative length not allowed.");
        }
        if (pSrcOffset != null && pSrcOffset == 0 && pLength == null) {
            pSrcOffset = null;
        }

        InputStream result = null;
        long length = 0;
        Long totalSize = null;
        // A zero length sends a metadata request instead of a GET and returns an empty stream with
        // total size 0.
        if (pLength != null && pLength == 0) {
            mRackspaceClient.getObjectMetaData(new FilesObject(pSource, pBucketName), true);
            totalSize = 0L;
            result = new ByteArrayInputStream(new byte[0]);
        } else {
            FilesResponse response = null;
            if (pLength == null || pLength != 0) {
                if (pLength != null && pSrcOffset == null) {
                    pSrcOffset = Long.valueOf(0L);
                }
                // The range end is inclusive: offset 100 and length 50 request bytes 100 to 149.
                // No end is sent when the length is unknown.
                Long rangeEnd = pLength == null ? null : Long.valueOf(pSrcOffset + pLength - 1);
                response = mRackspaceClient.getObjectAsRanged(pBucketName, pSource, pSrcOffset,
                        rangeEnd);
                if (response == null) {
                    String err = "No response received for GET "
                            + format(pBucketName, pSource)
                            + ", offset [" + pSrcOffset + "], length [" + pLength + "]";
                    throw new IOException(err);
                }
                // For a 206 reply, the total object size is parsed from Content-Range. A total
                // smaller than offset plus length points to a stale replica: the body is closed
                // and the request repeated with x-newest, and a total that is still short is only
                // logged.
                if ((pLength != null && pLength > 0) && response.getStatusCode() == 206) {
                    totalSize = response.getResponseHeader("Content-Range") == null ? null
                            : HttpUtil.totalSizeFromContentRange(
                                    response.getResponseHeader("Content-Range").getValue());
                    if (totalSize != null && totalSize < pSrcOffset + pLength) {
                        // Eventually consistency: Try again using x-newest.
                        sLog.warn("Eventual consistency"
                                + " - expected"
                                + " [" + (pSrcOffset + pLength) + "],"
                                + " received "
                                + "total size [" + totalSize + "]"
                                + " in header [ " + response.getResponseHeader("Content-Range") + "]."
                                + " Retrying request."
                        );
                        try {
                            response.getResponseBodyAsStream().close();
                        } catch (Exception ignored) {
                        }
                        response = mRackspaceClient.getObjectAsRanged(pBucketName, pSource,
                                pSrcOffset, rangeEnd,
                                true);
                        if (response == null) {
                            String err = "No response received for GET: "
                                    + format(pBucketName, pSource)
                                    + ", offset: " + pSrcOffset
                                    + ", length: " + pLength;
                            throw new IOException(err);
                        }
                        totalSize = response.getResponseHeader("Content-Range") == null ? null
                                : HttpUtil.totalSizeFromContentRange(
                                        response.getResponseHeader("Content-Range").getValue());

                        if (totalSize != null && totalSize < pSrcOffset + pLength) {
                            String msg = "For file: " + format(pBucketName, pSource)
                                    + ", (using x-newest) the expected size was"
                                    + " [" + (pSrcOffset + pLength) + "],"
                                    + " but 'http partial' reports a content-range"
                                    + " [" + response.getResponseHeader("Content-Range") + "],"
                                    + " total size [" + totalSize + "]";
                            sLog.warn(msg);
                        }
                    }
                    if (totalSize == null) {
                        Header h = response.getResponseHeader("Content-Range");
                        String err = h == null ? "No Content-Range"
                                : "Content-Range with unexpected format [" + h + "].";
                        sLog.warn("Received " + err);
                    }
                }
            }
            try {
                // The body length comes from the Content-Length value; if it cannot be parsed, the
                // body is closed and an IOException is thrown.
                length = Long.parseLong(response.getContentLength());
            } catch (Exception e) {
                try {
                    response.getResponseBodyAsStream().close();
                } catch (Exception ignored) {
                    sLog.warn("Error parsing length: " + response.getContentLength(), ignored);
                }
                IOException io = new IOException(
                        "Unable to parse content length from: "
                        + response.getContentLength());
                io.initCause(e);
                throw io;
            }
            result = response.getResponseBodyAsStream();
        }
        // A caller-supplied watcher is reused with its byte target set to this response's length;
        // otherwise a new one gets a perf-get label.
        if (pWatcher == null) {
            pWatcher = new ISProgressWatcher(length,
                    createPerformanceLogs(c_PERF_GET_LOG_PREFIX));
        } else {
            pWatcher.setBytesToTransfer(length);
        }
        ProgressMonitoredIS is = new ProgressMonitoredIS(result, pWatcher);
        return new FilesInputStreamWrapper(
                prepareStreamMonitoring(is, length), totalSize);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Multiparts
    ////////////////////////////////////////////////////////////////////////////////////
    // Multiparts
    public boolean hasMultipartUploadSupport() {
        return mSwiftConfig.hasMultipartSupport();
    }

    public String getSegmentsDirectory() {
        return mSwiftConfig.getMultipartSegmentsDir();
    }

    /**
     * Create a zero-padded String of at least 6 chars to be used as an id for
     * creating multi-part blocks.
     *
     * @param pBlockId The block id
     * @return The String
     */
    public static String generateBlockId(long pBlockId) {
        // Left-pads the decimal id with zeros up to SWIFT_BLOCK_ID_LENGTH characters and keeps
        // longer ids whole. With a length of 6, 42 becomes 000042.
        StringBuilder result = new StringBuilder(String.valueOf(pBlockId));
        while (result.length() < SWIFT_BLOCK_ID_LENGTH) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Inner classes
    ////////////////////////////////////////////////////////////////////////////////////
    // Inner classes
    static class FilesInputStreamWrapper {
        ProgressMonitoredIS mProgressMonitoredIS;
        /**
         * Total object size from Content-Range, or null when unknown; isReadComplete depends on
         * it.
         */
        Long mTotalFileSize;

        public FilesInputStreamWrapper(ProgressMonitoredIS pProgressMonitoredIS,
                Long pTotalFileSize) {
            mProgressMonitoredIS = pProgressMonitoredIS;
            mTotalFileSize = pTotalFileSize;
        }

        ProgressMonitoredIS getProgressMonitoredIS() {
            return mProgressMonitoredIS;
        }

        Long getTotalFileSize() {
            return mTotalFileSize;
        }
    }

    /**
     * Pairs a listing with whether its last page was short, meaning the listing reached the end.
     */
    static class FilesObjectList {
        private final List<FilesObject> mObjects;
        private final boolean mComplete;

        public FilesObjectList(List<FilesObject> pObjects, boolean pComplete) {
            mObjects = pObjects;
            mComplete = pComplete;
        }

        public List<FilesObject> getObjects() {
            return mObjects;
        }

        public boolean isComplete() {
            return mComplete;
        }
    }

    /**
     * Browse page result. For delimited listings, an object named exactly the target plus '/'
     * becomes the only common prefix; target docs with an entry docs/ gives common prefixes
     * [docs/].
     */
    public static class SwiftBrowseResult implements BrowseResult<FilesObject> {
        private final List<FilesObject> mObjects;
        private String[] mCommonPrefixes = EMPTY_STRINGS;
        private final boolean mComplete;
        private final String mPreviousMarker;
        private final String mTarget;

        SwiftBrowseResult(String pTarget, List<FilesObject> pObjects, boolean pComplete,
                boolean pIncludeSubDirectories, String pPreviousMarker) {
            if (pObjects == null) {
                throw new IllegalArgumentException("Null storage object not allowed.");
            }
            mTarget = pTarget;
            mComplete = pComplete;
            mPreviousMarker = pPreviousMarker;
            mObjects = pObjects;
            if (!pIncludeSubDirectories) {
                for (FilesObject fo : getObjects()) {
                    if (fo.getName().equals(pTarget + '/')) {
                        mCommonPrefixes = new String[]{fo.getName()};
                    }
                }
            }
        }

        public FilesObject[] getObjects() {
            // Builds a new array on each call, so changing it does not change the stored list.
            return mObjects.toArray(new FilesObject[mObjects.size()]);
        }

        public String[] getCommonPrefixes() {
            return mCommonPrefixes;
        }

        /**
         * Returns the marker for the next page. It is null when the listing is complete; otherwise
         * it is the last listed name, unless that name equals the previous marker or the target,
         * since either would request the same page again.
         */
        public String getPriorLastKey() {
            if (mComplete) {
                return null;
            }
            String result = mObjects.size() > 0 ? mObjects.get(mObjects.size() - 1).getName() : null;
            if (result != null && (result.equals(mPreviousMarker) || result.equals(mTarget))) {
                result = null;
            }
            return result;
        }
    }
}
