/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

/**
 * A segment of a static large object: its path "/container/name", etag and size (null when
 * unknown), and whether it is itself a static large object (a sub-SLO).
 */
public class MultipartSegment {

    private final String mPath;
    private final String mEtag;
    private final Long mSize;
    private final boolean mSubSlo;

    public MultipartSegment(String pPath, String pEtag, Long pSize) {
        this(pPath, pEtag, pSize, false);
    }

    MultipartSegment(String pPath, String pEtag, Long pSize, boolean pSubSlo) {
        mPath = pPath;
        mEtag = pEtag;
        mSize = pSize;
        mSubSlo = pSubSlo;
    }

    /**
     * The segment's key within its container: the path without the leading slash and container
     * part. The container is taken from the path; callers keep segments in pBucket.
     */
    public static String getKey(String pBucket, MultipartSegment pSegment) {
        String path = pSegment.getPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.substring(path.indexOf('/') + 1);
    }

    public String getPath() {
        return mPath;
    }

    public String getEtag() {
        return mEtag;
    }

    Long getSize() {
        return mSize;
    }

    public boolean isSubSlo() {
        return mSubSlo;
    }

    @Override
    public String toString() {
        return mPath + " (" + mSize + ", " + mEtag + (mSubSlo ? ", sub-slo)" : ")");
    }
}
