/*
 * Builds Swift sessions that log in through the OpenStack Identity Service, reusing the parent
 * session's constructors and property handling. configureFromUri merges URI query options and
 * provider defaults into mSwiftConfig. createStorageAccess later reads that config to build an
 * auth spec, either parsed from a JSON string or assembled from the configured identity method
 * plus the access id and secret from mAuthProvider. It then creates a StorageFilesClient, logs in
 * with a bounded retry loop, and binds the HTTP client to a local address when one is configured.
 */
package solrafen.clouds.openstack.swift;

import solrafen.clouds.openstack.swift.cloudfiles.JsonHelper;
import solrafen.clouds.openstack.swift.cloudfiles.StorageAuthSpec;
import solrafen.clouds.openstack.swift.cloudfiles.StorageFilesClient;
import solrafen.clouds.openstack.swift.cloudfiles.identity.IdentityMethod;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.ApiAccessKeyCredentials;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.ApiKeyCredentials;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.PasswordCredentials;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v3.AccessKey;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v3.Identity;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v3.Password;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v3.Project;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v3.Scope;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v3.User;
import solrafen.frameworks.httpclient.HttpClientFactory;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;
import solrafen.frameworks.remote.QueryOptions;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;

/**
 * This class implements a session as specified by the OpenStack Identity
 * Service API.
 * As the parent SwiftSession, the class uses cloudfiles library.
 */
public class SwiftStorageSession extends SwiftSession
{

    /**
     * Account name and key go unchanged to the parent; the identity-specific work happens only
     * when createStorageAccess runs.
     */
    public SwiftStorageSession(String pAccountName, String pAccountKey)
    {
        super(pAccountName, pAccountKey);
    }

    /**
     * Constructor based on the given pAuthProvider
     * 
     * @param pAuthProvider provides access and secret key to OpenStack.
     */
    public SwiftStorageSession(IdAndKeyAuthProvider pAuthProvider)
    {
        super(pAuthProvider);
    }

    /**
     * Clone given session, updating the configuration with given properties
     * 
     * @param pSession Session to duplicate
     * @param pProps Properties to overwrite
     */
    public SwiftStorageSession(SwiftSession pSession, SwiftServiceConfig pProps)
            throws IOException, HttpException
    {
        // Copies the given session and applies pProps through the parent constructor; createClone
        // relies on this to keep the subclass type.
        super(pSession, pProps);
    }

    /**
     * Returning this subclass means a clone made with new properties still authenticates through
     * the identity path in createStorageAccess.
     */
    @Override
    protected SwiftStorageSession createClone(SwiftServiceConfig pProps) throws IOException, HttpException
    {
        return new SwiftStorageSession(this, pProps);
    }

    /**
     * Reconfigure using the URI: the host and the query options, enhanced
     * with service provider defaults, are added into properties
     * 
     * @param pURI to reconfigure from
     */
    @Override
    public void configureFromUri(URI pURI)
    {
        // A null URI leaves the configuration untouched, which matters because the factory calls
        // this with whatever URI it was given, including null.
        if (pURI == null)
        {
            return;
        }

        // The URI host and query options are passed with the current config to
        // ServiceProviders.enhanceWithDefaults, and the resulting properties are added to this
        // session.
        addAllProperties(
                ServiceProviders.enhanceWithDefaults(pURI.getHost(),
                        QueryOptions.withURI(pURI),
                        mSwiftConfig));
    }

    /**
     * Create a specific client class (OpenStack V2/V3 Identity Service API)
     * and performs the login operation
     */
    @Override
    protected StorageFilesClient createStorageAccess()
            throws
            IOException,
            HttpException,
            IllegalArgumentException,
            IllegalStateException
    {
        // The user agent is set on the shared HTTP config before the factory reads it, so the
        // created client sends it.
        mSwiftConfig.getHttpConfig().setUserAgent("java-cloudfiles/1.9.2, Solrafen-openstack-1.0");
        HttpClientFactory hcf = new HttpClientFactory(mSwiftConfig.getHttpConfig());
        // This client is handed to StorageFilesClient and is also the one whose params receive the
        // local address at the end, after login has already run.
        HttpClient httpClient = hcf.createHttpClient(null, null, mTxLogger);

        // determine auth spec from config
        String idAuthSpec = mSwiftConfig.getSwiftIdentityAuthSpec();

        // we may have a json auth spec defined
        StorageAuthSpec authSpec = null;
        // A JSON auth spec takes precedence over the identity method, tenant and project settings;
        // only the identity URL and region fall back to config.
        if (idAuthSpec != null)
        {
            // parse json auth spec
            authSpec = JsonHelper.fromJson(idAuthSpec, StorageAuthSpec.class);

            // the properties solrafen.swift.identity.url and
            // solrafen.swift.endpoint.region are only used where the json
            // string leaves these values unset
            if (authSpec.getIdentityServiceUrl() == null)
            {
                authSpec.setIdentityServiceUrl(mSwiftConfig.getSwiftIdentityUrl());
            }
            if (authSpec.getStorageRegion() == null)
            {
                authSpec.setStorageRegion(mSwiftConfig.getSwiftEndpointRegion());
            }
        }
        else
        {
            // auth spec not set, then try to build from config
            String identityUrl = mSwiftConfig.getSwiftIdentityUrl();
            String region = mSwiftConfig.getSwiftEndpointRegion();

            // a missing or unknown identity method is reported as an IllegalStateException
            IdentityMethod method = null;
            // valueOf needs the exact enum constant name; a null method also throws, and both
            // cases are reported as IllegalStateException.
            try
            {
                method = IdentityMethod.valueOf(mSwiftConfig.getSwiftIdentityMethod());
            }
            catch (Exception e)
            {
                throw new IllegalStateException(
                        "Unable to retrieve identity method with [" + mSwiftConfig.getSwiftIdentityMethod() + "]");
            }
            if (sLog.isDebugEnabled())
            {
                sLog.debug("identityUrl [" + identityUrl + "], region [" + region + "], method [" + method + "].");
            }

            // Every branch uses the auth provider's access id and secret; the branches differ in
            // identity API version and in which tenant or project setting scopes the request.
            switch (method)
            {
                // Version 2 access-key credentials, scoped by the configured tenant id.
                case apiAccessKeyCredentials:
                    authSpec = StorageAuthSpec.v2Builder().withIdentityServiceUrl(identityUrl)
                            .withStorageRegion(region).withApiAccessKeyCredentials(
                                    new ApiAccessKeyCredentials(
                                            mAuthProvider.getAccessId(), mAuthProvider.getSecretKey()),
                                    mSwiftConfig.getSwiftTenantId())
                            .build();
                    break;
                case passwordCredentials:
                    StorageAuthSpec.V2Builder v2 =
                            StorageAuthSpec.v2Builder().withIdentityServiceUrl(identityUrl).withStorageRegion(
                                    region);
                    // Password credentials need exactly one tenant setting: both null or both set
                    // is rejected. For example, tenant-name "demo" alone passes both checks and
                    // selects the tenant-name builder below.
                    if (mSwiftConfig.getSwiftTenantId() == null &&
                            mSwiftConfig.getSwiftTenantName() == null)
                    {
                        throw new IllegalArgumentException("Need at least a tenant-id or a tenant-name");
                    }
                    if (mSwiftConfig.getSwiftTenantId() != null &&
                            mSwiftConfig.getSwiftTenantName() != null)
                    {
                        throw new IllegalArgumentException("Need one of tenant-id or tenant-name, not both");
                    }
                    PasswordCredentials pwc =
                            new PasswordCredentials(mAuthProvider.getAccessId(), mAuthProvider.getSecretKey());

                    if (mSwiftConfig.getSwiftTenantId() != null)
                    {
                        authSpec = v2.withPasswordCredentialsAndTenantId(pwc, mSwiftConfig.getSwiftTenantId()).build();
                    }
                    else
                    {
                        authSpec =
                                v2.withPasswordCredentialsAndTenantName(pwc, mSwiftConfig.getSwiftTenantName()).build();
                    }
                    break;
                case apiKeyCredentials:
                    authSpec = StorageAuthSpec.v2Builder().withIdentityServiceUrl(identityUrl)
                            .withStorageRegion(region).withApiKeyCredentials(
                                    new ApiKeyCredentials(mAuthProvider.getAccessId(), mAuthProvider.getSecretKey()))
                            .build();
                    break;
                // Both constants fall through to the same version 3 access-key identity, scoped to
                // the configured project id.
                case identity:
                case identityAccessKey:
                    authSpec = StorageAuthSpec.v3Builder().withIdentityServiceUrl(identityUrl)
                            .withStorageRegion(region).withIdentity(
                                    Identity.builder().withAccessKey(new AccessKey(
                                            mAuthProvider.getAccessId(),
                                            mAuthProvider.getSecretKey())).build(),
                                    Scope.builder().withProject(new Project(mSwiftConfig.getSwiftProjectId())).build())
                            .build();
                    break;
                // Version 3 password identity: the access id and secret key are wrapped in a User
                // inside the Password, scoped to the configured project id.
                case identityPassword:
                    authSpec = StorageAuthSpec.v3Builder().withIdentityServiceUrl(identityUrl)
                            .withStorageRegion(region).withIdentity(
                                    Identity.builder().withPassword(
                                            new Password((new User(
                                                    mAuthProvider.getAccessId(),
                                                    mAuthProvider.getSecretKey())))).build(),
                                    Scope.builder().withProject(new Project(mSwiftConfig.getSwiftProjectId())).build())
                            .build();
                    break;
            }
        }

        // The client gets the built auth spec plus the same HTTP client and config; no login
        // happens until the loop below.
        StorageFilesClient result = new StorageFilesClient(
                httpClient,
                authSpec,
                null,
                mSwiftConfig.isUseServiceNet(),
                mSwiftConfig.getHttpConfig(),
                mTxLogger);
        // Login is tried at most getAuthRetries times, and a false return from login simply loops
        // again. With retries 3, two SSL peer failures and then a success, count ends at 3 with
        // loggedIn true. With retries 0, no login is attempted.
        int count = 0;
        boolean loggedIn = false;
        int maxLoginAttempts = mSwiftConfig.getAuthRetries();
        while (!loggedIn && count < maxLoginAttempts)
        {
            count++;
            try
            {
                loggedIn = result.login();
            }
            catch (FilesAuthorizationException e)
            {
                sLog.warn("Received authorization error: " + e);
                if (sLog.isDebugEnabled())
                {
                    sLog.debug("stack trace for: " + e, e);
                }
                // Only an unverified SSL peer is retried; any other authorization error is
                // rethrown at once. The SSL case is rethrown when it happens on the last allowed
                // attempt.
                if (e.getCause() instanceof SSLPeerUnverifiedException)
                {
                    if (count == maxLoginAttempts)
                    {
                        throw e;
                    }
                    continue;
                }
                throw e;
            }
        }

        // A non-empty configured local address is resolved and set as the route's local address on
        // the HTTP client params. If resolution fails, the error is logged and the value passed
        // stays null.
        String localAddr = mSwiftConfig.getHttpConfig().getHttpRouteLocalAddress();
        if (localAddr != null && localAddr.length() > 0)
        {
            InetAddress local = null;
            try
            {
                local = InetAddress.getByName(localAddr);
            }
            catch (UnknownHostException uk)
            {
                sLog.error("Error resolving: " + localAddr + ", err: " + uk, uk);
            }
            ConnRouteParams.setLocalAddress(httpClient.getParams(), local);
        }

        // The client is returned whether or not login returned true within the allowed attempts.
        return result;
    }
}
