/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import java.util.Map;

/**
 * An object of a container, as a listing entry or as filled by FilesClient.getObjectMetaData.
 * Metadata keys are the user-metadata names without their header prefix, in lower case. Sizes and
 * times are -1 when unknown; times are epoch milliseconds.
 */
public class FilesObject {

    private static final String DIRECTORY_TYPE = "application/directory";

    private String mName;
    private final String mContainer;
    private long mSize = -1;
    private long mLastModified = -1;
    private Map<String, String> mMetaData;
    private String mMd5sum;
    private String mMimeType;
    private boolean mDirectory;
    private boolean mStaticManifest;
    private String mManifest;

    public FilesObject(String pName, String pContainer) {
        mName = pName;
        mContainer = pContainer;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getContainer() {
        return mContainer;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long pSize) {
        mSize = pSize;
    }

    public long getLastModified() {
        return mLastModified;
    }

    void setLastModified(long pLastModified) {
        mLastModified = pLastModified;
    }

    /**
     * Null until a HEAD filled it.
     */
    public Map<String, String> getMetaData() {
        return mMetaData;
    }

    public void setMetaData(Map<String, String> pMetaData) {
        mMetaData = pMetaData;
    }

    /**
     * The etag, without quotes.
     */
    public String getMd5sum() {
        return mMd5sum;
    }

    void setMd5sum(String pMd5sum) {
        mMd5sum = pMd5sum;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String pMimeType) {
        mMimeType = pMimeType;
    }

    /**
     * A "subdir" entry of a listing, or an object of type application/directory.
     */
    public boolean isDirectory() {
        return mDirectory || DIRECTORY_TYPE.equals(mMimeType);
    }

    void setDirectory(boolean pDirectory) {
        mDirectory = pDirectory;
    }

    public boolean isStaticManifest() {
        return mStaticManifest;
    }

    void setStaticManifest(boolean pStaticManifest) {
        mStaticManifest = pStaticManifest;
    }

    /**
     * The dynamic manifest "container/prefix", or null.
     */
    public String getManifest() {
        return mManifest;
    }

    void setManifest(String pManifest) {
        mManifest = pManifest;
    }

    @Override
    public String toString() {
        return "FilesObject[" + mContainer + "/" + mName + ", size: " + mSize + ", etag: " + mMd5sum
                + ", type: " + mMimeType + (isDirectory() ? ", dir" : "") + (mStaticManifest ? ", slo" : "")
                + ((mManifest != null) ? ", manifest: " + mManifest : "") + "]";
    }
}
