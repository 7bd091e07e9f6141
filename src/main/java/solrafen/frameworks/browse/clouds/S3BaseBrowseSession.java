/*
 * Maps browse operations on URIs (list, remove, move, copy, disk usage, make directory) onto
 * bucket and key calls of a Browsable session. Each public operation first splits its URI into
 * bucket and key through the session, then runs a private implementation, and maps any error with
 * toBrowseException so callers only see BrowseException. Every store call goes through the
 * subclass's executeWithRetry. A directory is a key ending with '/', either a stored marker object
 * or a prefix with keys below it, and stat resolves a key to a file, a built directory object or
 * null. Copy and move are delegated to actions built by the subclass and run on the executing
 * session, which is created once and kept unless the shared session is used.
 */
package solrafen.frameworks.browse.clouds;

import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.JobExecutor;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browse session over a bucket/object store reached through a Browsable session. It does ls, rm,
 * mv and cp of files, du and mkdir with the session's calls; the store-specific parts (object
 * fields, directory markers, error mapping, copy and move actions) are hooks.
 */
public abstract class S3BaseBrowseSession<B, O, E extends Exception> implements BrowseSession {

    private static final Logger sLog = LoggerFactory.getLogger(S3BaseBrowseSession.class);

    /**
     * Keys asked for per listing page.
     */
    private static final int LIST_PAGE_SIZE = 1000;

    /**
     * Used for every listing, stat, delete and mkdir call; copy and move actions may get a
     * different session from getExecutingSession.
     */
    private final Browsable<B, O, E> mSession;
    private final boolean mUseSharedExeSession;
    /**
     * Null until the first copy or move without a shared session; read and written only while
     * holding this object's lock.
     */
    private Browsable<B, O, E> mExecutingSession;

    /**
     * @param pSession the session browsed
     * @param pUseSharedExeSession true to run copy and move actions on pSession itself rather than
     *            on a session made by createExecutingSession
     */
    protected S3BaseBrowseSession(Browsable<B, O, E> pSession, boolean pUseSharedExeSession) {
        mSession = pSession;
        mUseSharedExeSession = pUseSharedExeSession;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Operations

    public List<Entry> remoteLs(URI pURI) throws BrowseException {
        // Both parts may be empty: an empty bucket lists the buckets and an empty key lists the
        // bucket root.
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, true, true);
        try {
            return list(bn.getBucket(), bn.getKey());
        } catch (Exception e) {
            throw toBrowseException("remoteLs", e);
        }
    }

    public void remoteRm(URI pURI) throws BrowseException {
        // Bucket and key are both required, so a whole bucket cannot be removed this way.
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, false, false);
        try {
            delete(bn.getBucket(), bn.getKey());
        } catch (Exception e) {
            throw toBrowseException("remoteRm", e);
        }
    }

    public void remoteRm(URI[] pURIs) throws BrowseException {
        // Each URI is wrapped in a RemoteFile that only answers getURI; unlike the single remove,
        // no stat or directory check is done before deleteObjects.
        RemoteFile[] files = new RemoteFile[pURIs.length];
        for (int i = 0; i < pURIs.length; i++) {
            final URI uri = pURIs[i];
            files[i] = new RemoteFile() {
                public URI getURI() {
                    return uri;
                }
            };
        }
        try {
            deleteObjects(files);
        } catch (Exception e) {
            throw toBrowseException("remoteRm", e);
        }
    }

    public void remoteMv(URI pSource, URI pTarget) throws BrowseException {
        copyOrMove("remoteMv", pSource, pTarget, true);
    }

    public void remoteCp(URI pSource, URI pTarget) throws BrowseException {
        copyOrMove("remoteCp", pSource, pTarget, false);
    }

    public long remoteDu(URI pURI) throws BrowseException {
        // An empty key is allowed and sums the whole bucket.
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, false, true);
        try {
            return du(bn.getBucket(), bn.getKey());
        } catch (Exception e) {
            throw toBrowseException("remoteDu", e);
        }
    }

    /**
     * Creates the directory as a directory-marker object (its key ending with '/'), with the time
     * stamps as metadata.
     */
    public boolean remoteMkdir(URI pURI, boolean pCreateParents, StatTimes pStamps)
            throws BrowseException {
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, false, false);
        try {
            // The trailing slash is dropped so "docs/new/" and "docs/new" give the same key; mkdir
            // then finds the parent by the last '/', giving "docs" for both.
            mkdir(bn.getBucket(), trimSlash(bn.getKey()), pCreateParents, pStamps);
            // True is returned whenever no exception was thrown, including when the directory
            // already existed and parents were asked for.
            return true;
        } catch (Exception e) {
            throw toBrowseException("remoteMkdir", e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Hooks

    /**
     * Maps an error of an operation. A BrowseException is kept, an IOException gives IO_ERROR and
     * anything else SESSION_OPERATION_ERROR.
     */
    protected BrowseException toBrowseException(String pMsg, Exception pE) {
        if (pE instanceof BrowseException) {
            return (BrowseException) pE;
        }
        String msg = pE.getMessage();
        // With no message, the text falls back to the operation name and the exception's toString.
        if (msg == null) {
            msg = "Error in " + pMsg + ": " + pE;
        }
        if (pE instanceof IOException) {
            return new BrowseException(BrowseErrCode.IO_ERROR, msg, pE);
        }
        return new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, msg, pE);
    }

    /**
     * Always throws the error mapped by toBrowseException.
     */
    protected void handleException(String pMsg, Exception pE) throws BrowseException {
        throw toBrowseException(pMsg, pE);
    }

    protected Browsable.BucketAndKey getBucketAndKey(URI pURI, boolean pAllowEmptyBucket,
            boolean pAllowEmptyKey) throws BrowseException {
        try {
            // A malformed URI is mapped like any other error, so callers of this method see only
            // BrowseException.
            return getSession().getBucketAndKey(pURI, pAllowEmptyBucket, pAllowEmptyKey);
        } catch (Browsable.MalformedInputUriException e) {
            throw toBrowseException("getBucketAndKey", e);
        }
    }

    protected Browsable<B, O, E> getSession() {
        return mSession;
    }

    /**
     * The session copy and move actions run on: the browsed session when shared, otherwise one
     * made once by createExecutingSession.
     */
    protected Browsable<B, O, E> getExecutingSession() throws IOException, E {
        // The shared case needs no lock because it only reads final fields.
        if (mUseSharedExeSession) {
            return getSession();
        }
        // The lock keeps concurrent copies and moves from creating more than one executing
        // session.
        synchronized (this) {
            if (mExecutingSession == null) {
                mExecutingSession = createExecutingSession();
            }
            return mExecutingSession;
        }
    }

    protected abstract Browsable<B, O, E> createExecutingSession() throws IOException, E;

    protected abstract JobExecutor getBrowseExecutor();

    /**
     * Every store call in this class passes through this; whatever it finally throws reaches the
     * caller's toBrowseException.
     */
    protected abstract <V> V executeWithRetry(Callable<V> pCall) throws Exception;

    protected abstract BrowseAction<Void> createMoveAction(JobExecutor pExecutor,
            Browsable<B, O, E> pSession, String pSrcBucket, String pSrcKey, String pDstBucket,
            String pDstKey) throws IOException, E;

    protected abstract BrowseAction<Void> createCopyAction(JobExecutor pExecutor,
            Browsable<B, O, E> pSession, String pSrcBucket, String pSrcKey, String pDstBucket,
            String pDstKey) throws IOException, E;

    /**
     * Deletes the files, all in one bucket.
     */
    protected abstract void deleteObjects(RemoteFile[] pRemoteFiles) throws Exception;

    /**
     * The object as listed to the user (e.g. with its real size); applied to files.
     */
    protected abstract O fileStat(O pFile) throws BrowseException;

    /**
     * A directory entry for the key (not stored).
     */
    protected abstract O newDirectory(String pBucket, String pKey);

    protected abstract O newObject(String pKey);

    protected abstract O[] newObjectArray(O pFile);

    protected abstract O[] newObjectArray(O pFile, O[] pFiles);

    protected abstract String getKey(O pFile);

    protected abstract int getPermissions(O pFile);

    /**
     * A key ending with '/' is a directory.
     */
    protected boolean isDirectory(O pFile) {
        return getKey(pFile).endsWith("/");
    }

    protected abstract void ensureDirectory(O pObject);

    /**
     * The metadata of a directory-marker object; the argument may be null.
     */
    protected abstract Map<String, Object> ensureDirectoryMetadata(Map<String, Object> pMetaData);

    protected abstract long getLastModifiedTime(O pFile);

    protected abstract StatTimes getTimeStamps(O pFile);

    protected abstract long getContentLength(O pFile);

    protected abstract String getBucketName(B pBucket);

    protected abstract int getBucketPermissions(B pBucket);

    protected abstract long getCreationTime(B pBucket);

    ////////////////////////////////////////////////////////////////////////////////////
    // Implementation

    private List<Entry> list(String pBucket, String pKey) throws Exception {
        List<Entry> result = new ArrayList<Entry>();
        // An empty bucket lists the buckets themselves, each as a directory entry with size -1 and
        // no time stamps.
        if (pBucket.length() == 0) {
            for (B bucket : executeWithRetry(() -> getSession().listBuckets())) {
                result.add(new Entry(getBucketName(bucket), -1, getBucketPermissions(bucket),
                        getCreationTime(bucket), null, true));
            }
            return result;
        }
        String dir = "";
        if (pKey.length() > 0) {
            // A key naming a file gives a one-entry list named by its last segment, so "a/b.txt"
            // gives "b.txt".
            O found = stat(pBucket, pKey);
            if (found == null) {
                throw notFound(pBucket, pKey);
            }
            if (!isDirectory(found)) {
                result.add(toEntry(lastSegment(getKey(found)), fileStat(found)));
                return result;
            }
            // The trailing slash keeps the listing prefix from matching siblings: "photos/" does
            // not match "photos2/x".
            dir = asDirectoryKey(pKey);
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Listing directory [" + dir + "] of [" + pBucket + "]");
        }
        // Pages are fetched from a null marker, at most LIST_PAGE_SIZE keys each, until the page
        // reports no prior last key.
        String marker = null;
        do {
            final String from = marker;
            final String dirKey = dir;
            Browsable.BrowseResult<O> page = executeWithRetry(() -> getSession().listDirectory(
                    pBucket, dirKey, true, true, from, LIST_PAGE_SIZE, false));
            for (O o : page.getObjects()) {
                String key = getKey(o);
                // The directory's own marker object is not one of its entries.
                if (key.equals(dir)) {
                    continue;
                }
                if (!isDirectory(o)) {
                    // Only files go through fileStat; directory entries are used as listed.
                    o = fileStat(o);
                }
                // Names are relative to the listed directory: key "photos/2020/" under dir
                // "photos/" gives "2020/", then "2020" after trimSlash; at the bucket root dir is
                // "" and the full key stays.
                String name = key.startsWith(dir) ? key.substring(dir.length()) : key;
                result.add(toEntry(trimSlash(name), o));
            }
            marker = page.getPriorLastKey();
        } while (marker != null);
        return result;
    }

    private void delete(String pBucket, String pKey) throws Exception {
        O found = stat(pBucket, pKey);
        if (found == null) {
            throw notFound(pBucket, pKey);
        }
        if (!isDirectory(found)) {
            // The file is deleted by the key stat returned rather than the key asked for.
            deleteObject(pBucket, getKey(found));
            return;
        }
        String dir = asDirectoryKey(pKey);
        // Two keys are enough: the directory is empty only if nothing but its own marker comes
        // back, so a page of the marker and "a/x" under dir "a/" fails with DIRECTORY_NOT_EMPTY.
        Browsable.BrowseResult<O> page = executeWithRetry(() -> getSession().listDirectory(
                pBucket, dir, false, true, null, 2, false));
        for (O o : page.getObjects()) {
            if (!getKey(o).equals(dir)) {
                throw new BrowseException(BrowseErrCode.DIRECTORY_NOT_EMPTY,
                        "Directory not empty (" + pBucket + "," + pKey + ").");
            }
        }
        // The marker key carries the trailing slash that stat's own lookup would not.
        deleteObject(pBucket, dir);
    }

    private void copyOrMove(String pOp, URI pSource, URI pTarget, boolean pMove)
            throws BrowseException {
        Browsable.BucketAndKey src = getBucketAndKey(pSource, false, false);
        // The source needs bucket and key; the target may be a bucket root.
        Browsable.BucketAndKey dst = getBucketAndKey(pTarget, false, true);
        try {
            O found = stat(src.getBucket(), src.getKey());
            if (found == null) {
                throw notFound(src.getBucket(), src.getKey());
            }
            // Only single files are copied or moved; a directory source fails before any action is
            // built.
            if (isDirectory(found)) {
                throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR,
                        "Only files can be moved or copied (" + src.getBucket() + ","
                                + src.getKey() + ").");
            }
            String dstKey = dst.getKey();
            // A directory target receives the file under its own name.
            if (dstKey.length() == 0 || dstKey.endsWith("/")
                    || directoryExists(dst.getBucket(), dstKey)) {
                dstKey = asDirectoryKey(dstKey) + lastSegment(src.getKey());
            }
            if (sLog.isDebugEnabled()) {
                sLog.debug(pOp + " (" + src.getBucket() + "," + src.getKey() + ") to ("
                        + dst.getBucket() + "," + dstKey + ")");
            }
            BrowseAction<Void> action;
            if (pMove) {
                // getExecutingSession may create the session here on first use; its errors are
                // mapped like the others.
                action = createMoveAction(getBrowseExecutor(), getExecutingSession(),
                        src.getBucket(), src.getKey(), dst.getBucket(), dstKey);
            } else {
                action = createCopyAction(getBrowseExecutor(), getExecutingSession(),
                        src.getBucket(), src.getKey(), dst.getBucket(), dstKey);
            }
            // execute blocks until the action ends and rethrows the error it failed with.
            action.execute();
        } catch (Exception e) {
            throw toBrowseException(pOp, e);
        }
    }

    private long du(String pBucket, String pKey) throws Exception {
        String prefix = "";
        if (pKey.length() > 0) {
            O found = stat(pBucket, pKey);
            if (found == null) {
                throw notFound(pBucket, pKey);
            }
            if (!isDirectory(found)) {
                // A single file's size is its content length, with a negative length counted as 0.
                return Math.max(getContentLength(found), 0);
            }
            prefix = asDirectoryKey(pKey);
        }
        long result = 0;
        String marker = null;
        do {
            final String from = marker;
            final String dirKey = prefix;
            // Only non-directory objects with a positive length add to the sum, across all pages
            // under the prefix.
            Browsable.BrowseResult<O> page = executeWithRetry(() -> getSession().listBucket(
                    pBucket, dirKey, false, true, from, LIST_PAGE_SIZE, false));
            for (O o : page.getObjects()) {
                if (!isDirectory(o) && getContentLength(o) > 0) {
                    result += getContentLength(o);
                }
            }
            marker = page.getPriorLastKey();
        } while (marker != null);
        return result;
    }

    private void mkdir(String pBucket, String pKey, boolean pCreateParents, StatTimes pStamps)
            throws Exception {
        O found = stat(pBucket, pKey);
        if (found != null) {
            // An existing directory is accepted only when parents are asked for; any other
            // existing path, file or directory, fails with PATH_ALREADY_EXISTS.
            if (pCreateParents && isDirectory(found)) {
                return;
            }
            throw new BrowseException(BrowseErrCode.PATH_ALREADY_EXISTS,
                    "Path already exists (" + pBucket + "," + pKey + ").");
        }
        // For "a/b/c" the parent is "a/b"; for "top" there is no '/' and the parent is the bucket
        // root "".
        int pos = pKey.lastIndexOf('/');
        String parent = pos < 0 ? "" : pKey.substring(0, pos);
        if (pCreateParents) {
            if (parent.length() > 0) {
                // Recursion reaches the top missing ancestor first, so directories are created
                // from the top down, and it stops at the first ancestor that already exists as a
                // directory. Parents get no time stamps; only the requested directory does.
                mkdir(pBucket, parent, true, null);
            }
        } else {
            boolean parentExists;
            if (parent.length() == 0) {
                // A directory at the bucket root needs the root itself to exist.
                parentExists = directoryExists(pBucket, "");
            } else {
                O p = stat(pBucket, parent);
                // A file at the parent's key does not count as a parent directory.
                parentExists = p != null && isDirectory(p);
            }
            if (!parentExists) {
                throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY,
                        "No parent directory (" + pBucket + "," + parent + ").");
            }
        }
        Map<String, Object> meta = null;
        if (pStamps != null) {
            meta = StorageMetaData.toMetaData(pStamps, null);
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Creating directory (" + pBucket + "," + pKey + ")");
        }
        // The marker key comes from newDirectory, so the store-specific directory form is used.
        String dirKey = getKey(newDirectory(pBucket, pKey));
        Map<String, Object> dirMeta = ensureDirectoryMetadata(meta);
        // The marker is a zero-length upload whose only content is its metadata.
        executeWithRetry(() -> getSession().upload(pBucket, dirKey, null, 0, null, dirMeta));
    }

    /**
     * The file at the key, a directory (a marker object, or keys below it), or null.
     */
    private O stat(String pBucket, String pKey) throws Exception {
        // A key ending with '/' can only be a directory, so the object lookup is skipped;
        // otherwise a file wins over a directory of the same name.
        if (!pKey.endsWith("/")) {
            O result = executeWithRetry(() -> getSession().getObjectProperties(pBucket, pKey));
            if (result != null) {
                return result;
            }
        }
        if (directoryExists(pBucket, pKey)) {
            // The directory object is built locally, not read from the store.
            return newDirectory(pBucket, pKey);
        }
        return null;
    }

    private boolean directoryExists(String pBucket, String pKey) throws Exception {
        return executeWithRetry(() -> getSession().directoryExists(pBucket, pKey)).booleanValue();
    }

    private void deleteObject(String pBucket, String pKey) throws Exception {
        executeWithRetry(() -> {
            getSession().deleteObject(pBucket, pKey);
            return null;
        });
    }

    private Entry toEntry(String pName, O pFile) {
        return new Entry(pName, getContentLength(pFile), getPermissions(pFile),
                getLastModifiedTime(pFile), getTimeStamps(pFile), isDirectory(pFile));
    }

    private static BrowseException notFound(String pBucket, String pKey) {
        return new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
                "File or Directory not found (" + pBucket + "," + pKey + ").");
    }

    private static String asDirectoryKey(String pKey) {
        // An empty key stays empty so the bucket root keeps an empty prefix; for example "a" gives
        // "a/" and "a/" stays "a/".
        return (pKey.length() == 0 || pKey.endsWith("/")) ? pKey : pKey + "/";
    }

    private static String trimSlash(String pName) {
        // Only one trailing slash is removed: "a//" gives "a/".
        return pName.endsWith("/") ? pName.substring(0, pName.length() - 1) : pName;
    }

    private static String lastSegment(String pKey) {
        // "a/b/c/" gives "c"; a key with no '/' has lastIndexOf -1, so the whole key is returned.
        String key = trimSlash(pKey);
        return key.substring(key.lastIndexOf('/') + 1);
    }
}
