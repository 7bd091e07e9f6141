/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import org.apache.http.HttpException;
import org.apache.http.StatusLine;

/**
 * A failed Swift request. It carries the status line of the answer, or none when the failure did
 * not come from an HTTP answer (the status code is then 0).
 */
public class FilesException extends HttpException {

    private final StatusLine mStatusLine;

    FilesException(String pMessage, Throwable pCause, StatusLine pStatusLine) {
        super(pMessage, pCause);
        mStatusLine = pStatusLine;
    }

    public int getHttpStatusCode() {
        return (mStatusLine == null) ? 0 : mStatusLine.getStatusCode();
    }

    public StatusLine getHttpStatusLine() {
        return mStatusLine;
    }
}
