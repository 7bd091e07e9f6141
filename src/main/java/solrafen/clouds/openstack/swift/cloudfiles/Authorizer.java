package solrafen.clouds.openstack.swift.cloudfiles;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Superclass of authorizers. An authorizer logs in and adds authorization credentials to HTTP requests that
 * access objects and containers.
 */
public abstract class Authorizer {

    protected Authorizer() {
    }

    /**
     * Obtains credentials. A failure is reported as FilesAuthorizationException.
     */
    protected abstract void login() throws FilesAuthorizationException;

    /**
     * Called once per request. Throws FilesAuthorizationException when the request cannot be
     * authorized.
     */
    protected abstract void authorizeHttpRequest(HttpUriRequest pRequest, HttpContext pContext)
        throws FilesAuthorizationException;
}
