/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import org.apache.http.StatusLine;

/**
 * The container to delete still holds objects (409).
 */
public class FilesContainerNotEmptyException extends FilesException {

    FilesContainerNotEmptyException(String pMessage, StatusLine pStatusLine) {
        super(pMessage, null, pStatusLine);
    }
}
