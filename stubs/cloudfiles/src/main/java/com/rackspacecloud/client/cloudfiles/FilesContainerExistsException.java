/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import org.apache.http.StatusLine;

/**
 * The container to create already exists (Swift answers 202 to its PUT).
 */
public class FilesContainerExistsException extends FilesException {

    FilesContainerExistsException(String pMessage, StatusLine pStatusLine) {
        super(pMessage, null, pStatusLine);
    }
}
