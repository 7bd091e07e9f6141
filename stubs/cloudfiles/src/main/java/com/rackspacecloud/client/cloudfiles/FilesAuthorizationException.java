/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import org.apache.http.Header;
import org.apache.http.StatusLine;

/**
 * Login or authorization failed: a 401 or 403 answer, or no token to send.
 */
public class FilesAuthorizationException extends FilesException {

    /**
     * Keeps the cause, and its status when the cause is itself a FilesException.
     */
    public FilesAuthorizationException(String pMessage, Throwable pCause) {
        super(pMessage, pCause,
                (pCause instanceof FilesException) ? ((FilesException) pCause).getHttpStatusLine() : null);
    }

    public FilesAuthorizationException(String pMessage, Header[] pHeaders, StatusLine pStatusLine) {
        super(pMessage, null, pStatusLine);
    }
}
