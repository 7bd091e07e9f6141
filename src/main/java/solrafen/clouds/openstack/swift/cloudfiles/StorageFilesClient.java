package solrafen.clouds.openstack.swift.cloudfiles;

import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.tx.TxListener;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;

import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage client whose token and storage url come from an identity service, through an Authorizer,
 * rather than from the parent's own credentials.
 */
public class StorageFilesClient extends AsFilesClient {
    static final Logger sLog = LoggerFactory.getLogger(StorageFilesClient.class);
    static String STORAGE_API_VERSION = "v1";

    private final Authorizer mAuthorizer;
    private final boolean mUseInternalURL;

    /**
     * @param pHttpClient     a pre-configured http client for talking to the openstack servers.
     * @param pAuthSpec       openstack authentication information.
     * @param pStorageEndpoint if present, used as the storage url until login.
     * @param pUseInternalURL whether login picks the internal storage url instead of the public one.
     * @param pConfig         the http configuration
     * @param pTxRecorder     listener to track transfers
     */
    public StorageFilesClient(HttpClient pHttpClient, StorageAuthSpec pAuthSpec,
                              URI pStorageEndpoint, boolean pUseInternalURL, HttpClientConfig pConfig,
                              TxListener pTxRecorder) {
        // Url and credentials go to the parent as null, since authorization is handled by
        // mAuthorizer. Without a config the socket timeout is 10000 ms.
        super(pHttpClient, null, null, null, null,
                (pConfig == null) ? 10000 : pConfig.getSocketTimeoutMs(),
                pTxRecorder);

        // The super call must come first, so this check can only run after the parent is
        // constructed.
        if (pAuthSpec == null) {
            throw new IllegalArgumentException("Null auth-spec not allowed.");
        }

        if (sLog.isInfoEnabled()) {
            sLog.info("Identity service: " + pAuthSpec.getIdentityServiceUrl() + ", region: " + pAuthSpec.getStorageRegion());
        }
        mAuthorizer = createAuthorizer(pConfig, pAuthSpec);
        mUseInternalURL = pUseInternalURL;
        if (pStorageEndpoint != null) {
            this.storageURL = pStorageEndpoint.toASCIIString();
        }
    }

    /**
     * Creates an authorizer given the provided config and auth-spec.
     *
     * @param pConfig   the http configuration
     * @param pAuthSpec the cloud authentication information
     * @return the authorizer
     */
    protected Authorizer createAuthorizer(HttpClientConfig pConfig, StorageAuthSpec pAuthSpec) {
        return new TokenAuthorizer(pConfig, pAuthSpec);
    }

    @Override
    public boolean login() throws FilesAuthorizationException {
        mAuthorizer.login();
        // Only a TokenAuthorizer exposes storage urls. Other authorizers keep the endpoint passed
        // to the constructor. The chosen url can be null when the token carries none.
        if (mAuthorizer instanceof TokenAuthorizer) {
            this.storageURL = mUseInternalURL ? ((TokenAuthorizer) mAuthorizer).getInternalStorageURL() : ((TokenAuthorizer) mAuthorizer).getPublicStorageURL();
            sLog.info("Using storage url [" + this.storageURL + "]");
        }

        this.isLoggedin = true;
        getServerSettings();
        return this.isLoggedin;
    }

    protected void authorizeHttpRequest(HttpUriRequest pMethod, HttpContext pContext) throws FilesAuthorizationException {
        // Null only when an overriding createAuthorizer returns null. Requests then go out without
        // an auth header.
        if (mAuthorizer != null) {
            mAuthorizer.authorizeHttpRequest(pMethod, pContext);
        }
    }
}
