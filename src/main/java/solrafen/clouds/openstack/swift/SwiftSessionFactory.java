package solrafen.clouds.openstack.swift;

import solrafen.frameworks.remote.CloudStorageAccessParser;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.net.URI;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a session factory for Swift protocol.
 * If required properties are configured to enable use of OpenStack Identity Service,
 * {@link SwiftStorageSession} will be instantiated.
 * Otherwise use SwiftSession objects.
 * 
 */
public class SwiftSessionFactory
{
    private static final Logger sLog = LoggerFactory.getLogger(
            SwiftSessionFactory.class);

    private SwiftSessionFactory()
    {

    }

    /**
     * Any one of the six identity settings in the service-wide config is enough to select the
     * Identity Service session; all six must be null for a plain SwiftSession.
     */
    private static boolean isSwiftServiceUsingIdentityService()
    {
        SwiftServiceConfig cfg = SwiftService.getService().getConfig();

        return (cfg.getSwiftIdentityUrl() != null
                || cfg.getSwiftIdentityAuthSpec() != null
                || cfg.getSwiftIdentityMethod() != null
                || cfg.getSwiftProjectId() != null
                || cfg.getSwiftTenantId() != null
                || cfg.getSwiftTenantName() != null);
    }

    /**
     * Create a session based on access key and secret, create the right session
     * (OpenStack Identity Service API or SwiftSession)
     * 
     * @param pAccessKey Swift user (or API) key
     * @param pSecret Swift secret (or password)
     * @param pURI URI containing path and query string, the host of the URI and the query string data will be
     * use to configure the session
     * 
     * @return SwiftSession
     */
    public static SwiftSession createSession(String pAccessKey, String pSecret,
            URI pURI)
    {
        boolean idService = isSwiftServiceUsingIdentityService();
        // URI query options are read only when the service config has not already chosen identity
        // mode. A null URI leaves the choice to the service config alone. The six keys mirror the
        // service-config checks under the solrafen.swift prefix.
        if (!idService && pURI != null)
        {
            Properties props = QueryOptions.withURI(pURI);
            idService = (props.getProperty("solrafen.swift.identity.url") != null
                    || props.getProperty("solrafen.swift.identity.auth-spec") != null
                    || props.getProperty("solrafen.swift.identity.method") != null
                    || props.getProperty("solrafen.swift.project-id") != null
                    || props.getProperty("solrafen.swift.tenant-id") != null
                    || props.getProperty("solrafen.swift.tenant-name") != null);
        }

        // The session type is fixed before configureFromUri, so the subclass override applies to
        // identity sessions.
        SwiftSession result = (idService ? new SwiftStorageSession(pAccessKey, pSecret)
                : new SwiftSession(pAccessKey, pSecret));

        result.configureFromUri(pURI);

        return result;
    }

    /**
     * Create a session with an access provider, if the service is configured to use
     * OpenStack Identity Service API, create a SwiftStorageSession
     * 
     * @param pAuthProvider provide the authentication key
     * @param pUseSwiftIdentity true if OpenStack Identity Service API is to be used
     * 
     * @return SwiftSession
     */
    public static SwiftSession createSession(
            IdAndKeyAuthProvider pAuthProvider,
            boolean pUseSwiftIdentity)
    {
        // Either the service config or the caller's flag is enough to get a SwiftStorageSession. A
        // plain session is returned only when both are off.
        if (!isSwiftServiceUsingIdentityService()
                && !pUseSwiftIdentity)
        {
            return new SwiftSession(pAuthProvider);
        }
        return new SwiftStorageSession(pAuthProvider);
    }

    /**
     * Create the Swift session based on the provided URI, and the given scheme
     * The factory uses either SL or IBM ways to extract authentication and option
     * information to configure the Swift session with
     * 
     * @param pUri A URI
     * 
     * @return SwiftSession
     * @throws Exception Fail to create a session from given URI
     */
    public static SwiftSession createSwiftSession(URI pUri) throws Exception
    {
        // Scheme matching is exact and case-sensitive. Any other scheme, including a null one,
        // falls through to the IllegalArgumentException below.
        if ("ibm-swift".equals(pUri.getScheme()))
        {
            try
            {
                CloudStorageAccessParser<IbmCloudAccess> parser = new CloudStorageAccessParser<>(
                        IbmCloudAccess.class);

                IbmCloudAccess spec = parser.parse(pUri);

                if (sLog.isDebugEnabled())
                {
                    sLog.debug("Parsed storage access [" + spec + "]");
                }

                IbmCloudAccess.IbmCloudCredentials creds = spec.getCredentials();
                // Credentials are validated before the type switch. Type "v1" maps to a plain
                // session using username and API key, and "keystone_v3" maps to an identity
                // session using user id and password.
                creds.validate();

                SwiftSession result = null;
                switch (creds.getType())
                {
                    case "v1":
                        IbmCloudAccess.SimpleAuth simple = (IbmCloudAccess.SimpleAuth) creds;
                        result = new SwiftSession(simple.getUsername(), simple.getApiKey());
                        break;

                    case "keystone_v3":
                        IbmCloudAccess.KeystoneV3 v3 = (IbmCloudAccess.KeystoneV3) creds;
                        result = new SwiftStorageSession(v3.getUserId(), v3.getPassword());
                        break;

                    default:
                }

                // configure result
                result.configureFromAccess(spec);

                return result;
            }
            catch (Exception e)
            {
                // Every failure while parsing, validating or building is rethrown as an
                // InvalidRequestException with SESSION_INIT_FAILURE, keeping the cause.
                throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, e.getMessage(), e);
            }
        }
        else if ("softlayer-swift".equals(pUri.getScheme()))
        {
            try
            {
                return createSoftLayerSession(pUri);
            }
            catch (Exception e)
            {
                throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, e.getMessage(), e);
            }
        }

        // An unknown scheme is raised outside the try blocks, so it reaches the caller unwrapped.
        throw new IllegalArgumentException("Unknown URI scheme [" + pUri.getScheme() + "]");
    }

    /**
     * Package-visible. Callers reaching this directly get the raw IllegalArgumentException or
     * parser exception, not the InvalidRequestException wrapping.
     */
    static SwiftSession createSoftLayerSession(URI pUri) throws Exception
    {
        CloudStorageAccessParser<SoftLayerAccess> parser =
                new CloudStorageAccessParser<SoftLayerAccess>(
                        SoftLayerAccess.class);

        SoftLayerAccess spec = parser.parse(pUri);

        if (sLog.isDebugEnabled())
        {
            sLog.debug("Parsed storage access [" + spec + "]");
        }

        SoftLayerAccess.SoftLayerCredentials creds = spec.getCredentials();
        SwiftSession result = null;
        // Both a username and an API key are required. The three messages tell which part is
        // missing.
        if (creds.hasUserName())
        {
            if (creds.hasApiKey())
            {
                result = new SwiftSession(creds.getUsername(), creds.getApiKey());
            }
            else
            {
                throw new IllegalArgumentException("Invalid login/password (no api key)");
            }
        }
        else
        {
            if (creds.hasApiKey())
            {
                throw new IllegalArgumentException("Invalid login/password (no user name)");
            }
            else
            {
                throw new IllegalArgumentException("Invalid login/password.");
            }
        }

        // configure result
        result.configureFromAccess(spec);

        return result;
    }
}
