/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import org.apache.http.StatusLine;

/**
 * A container or object name that cannot be sent to Swift.
 */
public class FilesInvalidNameException extends FilesException {

    FilesInvalidNameException(String pMessage, StatusLine pStatusLine) {
        super(pMessage, null, pStatusLine);
    }
}
