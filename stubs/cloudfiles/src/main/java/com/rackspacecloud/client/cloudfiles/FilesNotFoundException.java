/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import org.apache.http.StatusLine;

/**
 * The container or object does not exist (404).
 */
public class FilesNotFoundException extends FilesException {

    FilesNotFoundException(String pMessage, StatusLine pStatusLine) {
        super(pMessage, null, pStatusLine);
    }
}
