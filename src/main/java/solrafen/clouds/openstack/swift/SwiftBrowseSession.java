/*
 * Adapts the generic S3-style browse session to OpenStack Swift through the cloudfiles client,
 * with containers acting as buckets and FilesObject entries acting as keys. The base class drives
 * browsing and calls back into the overrides here to build objects, read keys, sizes, times and
 * directory flags, and to map client exceptions to BrowseException codes. A directory is an
 * ordinary object whose name ends in a slash, whose size is 0 and whose mime type is
 * application/directory. Copy and move jobs, retries, the browse executor and bulk deletes all go
 * through the wrapped SwiftSession, which getSession narrows from the base type.
 */
package solrafen.clouds.openstack.swift;

import solrafen.clouds.openstack.swift.job.CopyOrMove;
import solrafen.clouds.openstack.swift.model.SwiftMetadata;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.clouds.S3BaseBrowseSession;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.JobExecutor;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;
import com.rackspacecloud.client.cloudfiles.FilesContainer;
import com.rackspacecloud.client.cloudfiles.FilesContainerExistsException;
import com.rackspacecloud.client.cloudfiles.FilesContainerNotEmptyException;
import com.rackspacecloud.client.cloudfiles.FilesException;
import com.rackspacecloud.client.cloudfiles.FilesInvalidNameException;
import com.rackspacecloud.client.cloudfiles.FilesNotFoundException;
import com.rackspacecloud.client.cloudfiles.FilesObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type arguments bind the base session to Swift containers, Swift objects and HttpException as
 * the client's failure type.
 */
public class SwiftBrowseSession extends S3BaseBrowseSession<FilesContainer, FilesObject, HttpException> {

	private static final Logger sLog = LoggerFactory.getLogger(SwiftBrowseSession.class);

	/**
	 * Passes false for the shared executing session flag.
	 */
	public SwiftBrowseSession(SwiftSession pSession) {
		this(pSession, false);
	}

	public SwiftBrowseSession(SwiftSession pSession, boolean pUseSharedExeSession) {
		super(pSession, pUseSharedExeSession);
	}
	
	/**
	 * Read from the service configuration on each call; remoteInfo uses it to decide whether to
	 * advertise as_lnk.
	 */
	public boolean isSymlinkSupported() {
	    return getSession().getServiceConfig().isSymlinkSupport();
	}

    /**
     * Checks run in a fixed order: container exists, then status 401 or 403 or an authorization
     * failure, then 404 or not found, invalid name, container not empty, a BrowseException cause,
     * and finally a generic operation error. Because of this order, a
     * FilesContainerExistsException that carries status 404 still maps to PATH_ALREADY_EXISTS. An
     * exception that is not an HttpException goes to the base class.
     */
    @Override
    protected BrowseException toBrowseException(String pMsg, Exception pE) {
        if (sLog.isDebugEnabled()) {
            sLog.debug("For <" + pMsg + "> handling exception " + pE);
        }
        if (pE instanceof HttpException) {
            HttpException e = (HttpException)pE;
            String msg = e.getMessage();
            // Stays 0 for a plain HttpException, so for those the later checks can match only
            // through their instanceof tests.
            int httpStatus=0;
            if (e instanceof FilesException) {
                FilesException fe =(FilesException)e;
                httpStatus = fe.getHttpStatusCode();
                // The status line, when the client gives one, is added in brackets after the
                // message, so the mapped error carries the server's wording.
                if (fe.getHttpStatusLine() != null)
                    msg += " [" + fe.getHttpStatusLine() + "]";
            }
            if (e instanceof FilesContainerExistsException)
                return new BrowseException(
                        BrowseErrCode.PATH_ALREADY_EXISTS, 
                        "Path already exists. " + msg,
                        e);
            if (    httpStatus == 401   ||
                    httpStatus == 403   ||
                    e instanceof FilesAuthorizationException)
                return new BrowseException(
                        BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, 
                        "Failed to authenticate: " + msg,
                        e);
            // The not-found message drops the client's text and status line. Only the cause keeps
            // them.
            if (httpStatus == 404 || e instanceof FilesNotFoundException)
                return new BrowseException(
                                BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, 
                                "File or Directory not found.",
                                e);
            if (e instanceof FilesInvalidNameException)  {
                return new BrowseException(BrowseErrCode.IO_ERROR, msg, e);
            }
            if (e instanceof FilesContainerNotEmptyException) {
                return new BrowseException(
                        BrowseErrCode.DIRECTORY_NOT_EMPTY, 
                        "File or Directory not empty: " + msg, e);
            }
            
            // Unwrap a BrowseException carried as the cause.
            if (e.getCause() instanceof BrowseException) {
                // Returned as it is, so its own error code survives instead of becoming
                // SESSION_OPERATION_ERROR.
                return (BrowseException)e.getCause();
            }
            // The fallback text naming the operation pMsg and the exception is used only when the
            // client gave no message.
            if (msg == null)
                msg = "Service Exception in " + pMsg + ": " + e;
            return new BrowseException(
                    BrowseErrCode.SESSION_OPERATION_ERROR, 
                    msg, e);
        }
        // Non-HTTP exceptions keep the base class's mapping.
        return super.toBrowseException(pMsg, pE);
    }  
    
    /**
     * Reports the size of a partial file as the length of its multipart upload.
     * 
     */
    @Override
    protected FilesObject fileStat(FilesObject pFile) 
    throws BrowseException {
        // Only non-directory objects whose key the session treats as partial are resized. Any
        // other object, and null, is returned unchanged.
        if (pFile != null && !isDirectory(pFile) && 
                getSession().isPartialFileName(getKey(pFile))) {
            try {
                SwiftMultiparts mp = new SwiftMultiparts(getSession());
                String keyPartial = getKey(pFile);
                // Cuts the partial extension off the end of the key to get the upload's target
                // key. With the extension '.partial', 'dir/big.bin.partial' becomes 'dir/big.bin'.
                String key = keyPartial.substring(0, keyPartial.length() - getSession().getPartialExt().length());
                // Replaces the listed size with the length the multipart upload reports for the
                // target key.
                pFile.setSize(mp.getMultipartUploadLength(pFile, key));
            } catch (Exception e) {                
                BrowseException ex = toBrowseException("fileStat", e);
                // A missing upload or parent is not treated as an error here: the object is
                // returned with its listed size.
                if (    ex.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY || 
                        ex.getBrowseErrCode() == BrowseErrCode.NO_PARENT_DIRECTORY) {
                    return pFile;
                }
                throw ex;
            }
        }
        return pFile;
    }
 
    public String remoteInfo(URI pUri) 
    throws BrowseException {
        // Builds a colon-separated capability list. With mkdir allowed and symlinks enabled, the
        // result ends in ':as_du:as_mkdir:as_lnk'.
        String result = "as_ls:as_rm:as_mv(file):as_cp(file):as_du";
        if (getSession().getServiceConfig().isMkdirAllowed()) {
            result += ":as_mkdir";
        }
        result += (isSymlinkSupported() ? ":as_lnk" : "");
        return result;
    }
    
    @Override
    public boolean remoteMkdir(URI pURI, boolean pCreateParents, StatTimes pStamps) 
    throws BrowseException {
        // With mkdir disabled, report success without creating anything.
        if (!getSession().getServiceConfig().isMkdirAllowed()) {
            return true;
        }
        return super.remoteMkdir(pURI, pCreateParents, pStamps);
    }
    
	/**
	 * This and createCopyAction build the same CopyOrMove job: the last argument true makes it a
	 * move and false makes it a copy. The cast requires the Browsable passed in to be a
	 * SwiftSession.
	 */
	protected BrowseAction<Void> createMoveAction(
	                        JobExecutor pExecutor,
                            Browsable<FilesContainer, FilesObject, HttpException> pSession, 
                            String pSrcBucket,
                            String pSrcKey, 
                            String pDstBucket,
                            String pDstKey) 
	throws IOException, HttpException {
		return new CopyOrMove(pExecutor, (SwiftSession) pSession, 
		                        pSrcBucket, pSrcKey, pDstBucket, pDstKey, true);
	}

    /**
     * Same job as createMoveAction, with false selecting a copy.
     */
    protected BrowseAction<Void> createCopyAction(
                            JobExecutor pExecutor,
                            Browsable<FilesContainer, FilesObject, HttpException> pSession, 
                            String pSrcBucket,
                            String pSrcKey, 
                            String pDstBucket,
                            String pDstKey) 
	throws IOException, HttpException {
		return new CopyOrMove(pExecutor, (SwiftSession) pSession,
									pSrcBucket, pSrcKey, pDstBucket, pDstKey, false);
	}
	
	@Override
	protected SwiftSession getSession() {
	    return (SwiftSession)super.getSession();
	}
	
	/**
	 * The executor is taken from the session, not from this object.
	 */
	protected JobExecutor getBrowseExecutor() {
		return getSession().getOrCreateBrowseExecutor();
	}
	
	/**
	 * Retry policy belongs to the session; this method only forwards the callable.
	 */
	protected <V> V executeWithRetry(Callable<V> pCall) 
    throws Exception {
	    return getSession().executeWithRetry(pCall);
	}
	
	/**
	 * No free-space report is given; callers always get null.
	 */
	public String remoteDf(URI pUri) throws BrowseException {
	    return null;
	}
	
    /**
     * Reads the object's properties and returns their md5sum; a null lookup becomes
     * NO_SUCH_FILE_OR_DIRECTORY. Every failure, including that one, goes to handleException, and
     * the final null is reached only if handleException returns without throwing.
     */
    public String remoteMd5sum(URI pURI) throws BrowseException {
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, false, false);
        try {
            FilesObject result = getSession().getObjectProperties(bn.getBucket(), bn.getKey());
            if (result == null) {
                throw new BrowseException(
                        BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, 
                        "File or Directory not found (" + bn.getBucket() + "," + bn.getKey() + ").");
            }
            return result.getMd5sum();
        } catch (Exception e) {
            handleException("remoteMd5sum", e);
        }
        return null;
    }
	
    /**
     * ensureDirectory gives the new entry its trailing slash, zero size and directory mime type.
     */
    @Override
    protected FilesObject newDirectory(String pBucket, String pKey) {
        FilesObject result = new FilesObject(pKey, pBucket);
        ensureDirectory(result);
        return result;
    }

    @Override
    protected FilesObject newObject(String pKey) {
        return new FilesObject(pKey, null);
    }
    
    @Override
    protected FilesObject[] newObjectArray(FilesObject pFile) {
        return new FilesObject[]{pFile};
    }

    /**
     * Puts pFile in front of the array: for pFiles {b, c} the result is {pFile, b, c}. A null or
     * empty pFiles gives a one-element array.
     */
    @Override
    protected FilesObject[] newObjectArray(
                                FilesObject pFile,
                                FilesObject[] pFiles) {
        if (pFiles == null || pFiles.length == 0)
            return new FilesObject[]{pFile};
        FilesObject[] result = new FilesObject[pFiles.length + 1];
        result[0] = pFile;
        System.arraycopy(pFiles, 0, result, 1, pFiles.length);
        return result;
    }
    
    @Override
    protected String getKey(FilesObject pFile) {
        return pFile.getName();
    }
    
    @Override
    protected int getPermissions(FilesObject pFile) {
        // It is mocked up to be 0666.
        return 0666;
    }
    
    /**
     * True when the client flags the object as a directory or when the base class's own test says
     * it is one.
     */
    @Override
    protected boolean isDirectory(FilesObject pFile) {
        return pFile.isDirectory() || super.isDirectory(pFile);
    }
    
    /**
     * Changes the object in place: 'photos' becomes 'photos/' and 'photos/' is left as it is. Both
     * then get size 0 and mime type application/directory.
     */
    @Override
    protected void ensureDirectory(FilesObject pObject) {
        if (pObject == null)
            return;
        if (    pObject != null && 
                pObject.getName().charAt(pObject.getName().length()-1) != '/')
            pObject.setName(pObject.getName() + '/');
        pObject.setSize(0);
        pObject.setMimeType("application/directory");
    }
    
    /**
     * Adds the directory content type to the given map, or to a new map when it is null, and
     * returns that map. Any Content-Type already there is replaced.
     */
    protected Map<String, Object> ensureDirectoryMetadata(Map<String, Object> pMetaData) {
        if (pMetaData == null)
            pMetaData = new HashMap<String, Object>();
        pMetaData.put(
                SwiftConstants.METADATA_HEADER_CONTENT_TYPE, 
                "application/directory");
        return pMetaData;
    }
    
    /**
     * Directories report time 0, and a client value of -1 also becomes 0.
     */
    @Override
    protected long getLastModifiedTime(FilesObject pFile) {
        if (isDirectory(pFile))
            return 0;
        long lastModified = pFile.getLastModified();
        return (lastModified == -1) ? 0 : lastModified;
    }
    
    /**
     * Timestamp entries in the metadata are normalized before conversion to StatTimes. When the
     * object has no metadata, fromMetaData receives null.
     */
    @Override
    protected StatTimes getTimeStamps(FilesObject pFile) {
        if (pFile == null)
            return null;
        Map<String, ?> meta = null;
        if (pFile.getMetaData() != null) {
            meta = SwiftMetadata.standardizeTimeStamps(pFile.getMetaData());
        }
        return StorageMetaData.fromMetaData(meta);
    }
        
    /**
     * Directories report length -1. Files report the client's size as it is, including -1.
     */
    @Override
    protected long getContentLength(FilesObject pFile) {
        if (isDirectory(pFile))
            return -1;
        long contentLength = pFile.getSize();
        return (contentLength == -1) ? -1 : contentLength;
    }
    
    @Override
    protected String getBucketName(FilesContainer pBucket) {
        return pBucket.getName();
    }
    
    @Override
    protected int getBucketPermissions(FilesContainer pBucket) {
        // It is mocked up to be 0666.
        return 0666;
    }
    
    @Override
    protected long getCreationTime(FilesContainer pBucket) {
        // Container creation time is not reported.
        return 0;
    }
    
    @Override
    protected SwiftSession getExecutingSession()
    throws IOException, HttpException {
        return (SwiftSession)super.getExecutingSession();
    }
    
    /**
     * Creates a clone of the session with the same service configuration,
     * but without a socket timeout.
     */
    @Override
	protected SwiftSession createExecutingSession()
    throws IOException, HttpException {
        // The clone of the configuration is the one changed, so the timeout is set to 0 only in
        // the session built from it.
        SwiftServiceConfig props = getSession().getServiceConfig().clone();
        props.getHttpConfig().setSocketTimeoutMs(0);
        return getSession().createClone(props);
    }
    
    /**
     * Bulk-deletes keys that must all lie in the container of the first file. A file in another
     * container raises IllegalArgumentException before any delete is sent, and null or empty input
     * does nothing.
     */
    protected void deleteObjects(RemoteFile[] pRemoteFiles) throws Exception {
        if (pRemoteFiles == null || pRemoteFiles.length == 0)
            return;
        
        String bucket = getBucketAndKey(pRemoteFiles[0].getURI(), false, false).getBucket();
        List<String> keys = new ArrayList<String>();
        for (RemoteFile remoteFile : pRemoteFiles) {
            Browsable.BucketAndKey bucketAndKey = getBucketAndKey(remoteFile.getURI(), false, false);
            if (!bucket.equals(bucketAndKey.getBucket())) 
                throw new IllegalArgumentException("All keys in a bulk delete request must belong to the same bucket");
            keys.add(bucketAndKey.getKey());
        }
        getSession().deleteObjects(bucket, keys);
    }
}
