/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

/**
 * One key that a bulk delete could not delete: the key within its container, and the status code
 * Swift gave for it (e.g. "409").
 */
public class ErrorResult {

    private final String mKey;
    private final String mErrorCode;

    ErrorResult(String pKey, String pErrorCode) {
        mKey = pKey;
        mErrorCode = pErrorCode;
    }

    public String getKey() {
        return mKey;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
