/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

/**
 * What a HEAD of a container tells: its object count and the bytes they use.
 */
public class FilesContainerInfo {

    private final long mObjectCount;
    private final long mTotalSize;

    FilesContainerInfo(long pObjectCount, long pTotalSize) {
        mObjectCount = pObjectCount;
        mTotalSize = pTotalSize;
    }

    public long getObjectCount() {
        return mObjectCount;
    }

    public long getTotalSize() {
        return mTotalSize;
    }
}
