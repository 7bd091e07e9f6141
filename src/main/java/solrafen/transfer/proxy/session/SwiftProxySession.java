/*
 * Proxy session for Swift storage. It opens a SwiftSession from the session key's URI and checks
 * whether a remote object is complete before reporting its file info. It also supplies an upload
 * strategy whose factory methods build the Swift-specific starter, whole-file and part calls,
 * finisher, abort and cancel steps. The part calls, finisher, abort and cancel all take the resume
 * record from getResumeInfo(), and each reaches storage through the session from
 * getRemoteSession().
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.openstack.swift.SwiftConstants;
import solrafen.clouds.openstack.swift.SwiftErrors;
import solrafen.clouds.openstack.swift.SwiftMultiparts;
import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.clouds.openstack.swift.SwiftSessionFactory;
import solrafen.clouds.openstack.swift.job.SwiftUploadFinisher;
import solrafen.clouds.openstack.swift.job.SwiftUploadStarter;
import solrafen.clouds.openstack.swift.model.SwiftUploadTransfer;
import solrafen.clouds.openstack.swift.proc.UploadFile;
import solrafen.clouds.openstack.swift.proc.UploadMultipartPart;
import solrafen.clouds.storage.Connector;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.UploadStrategy;

import com.rackspacecloud.client.cloudfiles.FilesObject;

import java.net.URI;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwiftProxySession extends BaseProxySession {

    private static final Logger sLog = LoggerFactory.getLogger(SwiftProxySession.class);
        
    /**
     * getSessionName() returns this name; the scheme test in createRemoteSession checks the same
     * text but uses its own literal.
     */
    private static final String SESSION_NAME = "swift";
    
    /**
     * Creates proxy session 
     * @param pTrapServices - all the proxy servers
     * @param pKey - identify multiuplex and security context for the session
     * @param pConfig - configuration for this instance
     * @throws InvalidRequestException 
     */
    public SwiftProxySession(final TrapServices pTrapServices, 
                                  final SessionKey pKey, 
                                  final SessionConfig pConfig, 
                                  final String pProperties) throws InvalidRequestException {
        super(pTrapServices, pKey, pConfig, pProperties);
        
        if (sLog.isDebugEnabled()) {
            sLog.debug("Initialized swift proxy session with config [" + pConfig + "]");
        }
    }
    
    @Override
    protected String getSessionName() {
        return SESSION_NAME;
    }
    
    /**
     * Builds a new sorted set of the two alternative names on each call, so a caller that changes
     * it does not affect later calls.
     */
    static public Set<String> getAcceptedAliases() {
        TreeSet<String> result = new TreeSet<String>();
        
        result.add("ibm-swift");
        result.add("softlayer-swift");
        
        return result;
    }
    
    @Override
    protected Connector createRemoteSession(final SessionKey pKey) throws InvalidRequestException {
        // A "swift" scheme takes the access id and secret key from the key through UserNfo, while
        // any other scheme builds the session from the URI alone. Only the second branch wraps
        // failures as SESSION_INIT_FAILURE, so exceptions from the first branch propagate
        // unwrapped.
        if ("swift".equals(pKey.getURI().getScheme())) {
        
            // Common config
            UserNfo usrnfo = new UserNfo(pKey, true);
            
            return SwiftSessionFactory.createSession(usrnfo.getAccessId(), usrnfo.getSecretKey(), pKey.getURI());
        
        } else {
            try {
                return SwiftSessionFactory.createSwiftSession(pKey.getURI());
            } catch (Exception e) {
                throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, e.getMessage(), e);
            }
        }
    }
    
    @Override
    protected SwiftSession getRemoteSession() {
        return (SwiftSession) super.getRemoteSession();
    }
    
    @Override
    protected ErrorTranslator  getErrorTranslator() {
        return SwiftErrors.TRANSLATOR;
    }
    
    /**
     * Uses the transfer's URI unchanged as the Swift destination.
     */
    URI toSwiftUri(final TrapTransfer pTransfer) {
        return pTransfer.getURI();
    }
    
    @Override
    protected FileInfo getFileInfo(final URI pUri) throws InvalidRequestException {
        SwiftSession sess = getRemoteSession();
        
        // With no remote session the lookup is skipped and null is returned, the same result as a
        // missing object.
        if (sess == null) {
            return null;
        }
        
        try {
            
            FilesObject fo = sess.getObjectProperties(pUri);
            if (fo == null) {
                return null;
            }
            
            // A multipart object records its expected size; it is not ready until the sizes match
            if (fo.getMetaData() != null) {
                // The multipart marker stores the expected total size as decimal text. For
                // example, a value of 1000 with an object size of 600 is rejected, while 1000 and
                // 1000 let the info through. A non-numeric value makes parseLong throw.
                String lcb = fo.getMetaData().get(SwiftConstants.AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY);
                if (lcb != null) {
                    long expectedSize = Long.parseLong(lcb);
                    if (expectedSize != fo.getSize()) {
                        // This throw is inside the try, so the catch below wraps it again as
                        // GET_FILE_INFO_FAILED with this exception as the cause.
                        throw new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR, "File " + pUri + " is not ready on server: "
                                                                                    + ", expected size: " + expectedSize
                                                                                    + ", actual size on server: " + fo.getSize(), null);
                    }
                }
            }
            
            return SwiftSession.toFileInfo(fo);
        } catch (Exception e) {
            // The message names the URI and the caught exception, and that exception is kept as
            // the cause.
            throw new InvalidRequestException(TrapError.GET_FILE_INFO_FAILED, "Error retrieving file info for: " + pUri + " (" + e + ").", e);
        }
    }

    @Override
    protected UploadStrategy createUploadStrategy(final ConfiguredUpload pUpload) {
        // Each upload gets its own strategy, bound to the current remote session and to the
        // executor chosen for that transfer.
        return new SwiftUploadStrategy(pUpload.getTransfer(), getRemoteSession(), getTransferExecutor(pUpload.getTransfer()), pUpload.getGatheringUpload());
    }
    
    class SwiftUploadStrategy extends UploadStrategy {
        
        SwiftUploadStrategy(final TrapTransfer pTransfer, SwiftSession pSession, JobExecutor pExecutor, GatheringUpload pGathering) {
            super(pTransfer, pSession, pExecutor, pGathering);
        }
        
        @Override
        protected SwiftSession getRemoteSession() {
            return (SwiftSession) super.getRemoteSession();
        }
        
        @Override
        protected SwiftUploadTransfer getResumeInfo() {
            return (SwiftUploadTransfer) super.getResumeInfo();
        }
    
        @Override
        protected SwiftUploadStarter createUploadStarter() {
            TrapTransfer transfer = getTransfer();
            // Both the MULTIPART and DYNAMIC policies set the multipart flag; any other policy,
            // including null, leaves it false.
            boolean useMultipart = (transfer.getUploadPolicy() == UploadPolicy.MULTIPART) || (transfer.getUploadPolicy() == UploadPolicy.DYNAMIC);
            SwiftUploadStarter starter = new SwiftUploadStarter(getRemoteSession(),
                                                                transfer.getId(),
                                                                transfer.getURI(),
                                                                transfer.getSizeToTransfer(),
                                                                transfer.getChunkSize(),
                                                                transfer.getPartSize(),
                                                                useMultipart,
                                                                transfer.isAllowResume(),
                                                                transfer.isUploadStartChecksEnabled(),
                                                                transfer.isDeleteBeforeUploadEnabled(),
                                                                StorageMetaData.toMetaData(transfer.getTimeStamps(), transfer.getMetadata()),
                                                                transfer.getTimeStamps(), null,
                                                                transfer.getTransferSection());
            return starter;
        }

        @Override
        protected WriteCall<?> createWriteFileCall(final long pLength) {
            // The whole object goes to the transfer URI with pLength as its size and no ACL. Its
            // metadata is built from the transfer's timestamps and metadata, the same way as in
            // the starter.
            return new UploadFile(getRemoteSession(), getErrorTranslator(), 
                    toSwiftUri(getTransfer()), pLength, 
                    null, 
                    StorageMetaData.toMetaData(getTransfer().getTimeStamps(), getTransfer().getMetadata()));
        }

        @Override
        protected WriteCall<?> createWritePartCall(final int pPartIndex, final long pPartOffset, final long pPartLength) {
            // The part is tied to the resume record so that UploadMultipartPart can add its result
            // to it; pPartIndex is still zero-based here.
            return new UploadMultipartPart(getRemoteSession(),
                    getErrorTranslator(),
                    getResumeInfo(),
                    pPartIndex,
                    pPartLength);
        }

        @Override
        protected AsJob<?> createMultipartFinalizer(final BaseWriteJob<?>[] pJobs) {
            // The finisher gets every part job along with the resume record; the raw array cast
            // lets the generic array through to its constructor.
            return new SwiftUploadFinisher(getRemoteSession(),
                    getResumeInfo(),
                    (BaseWriteJob[]) pJobs);
        }
        
        @Override
        protected void abortMultipartUpload() throws Exception {
            // Delete "partial" object. 
            getRemoteSession().deleteObject(getResumeInfo().getBucket(), getResumeInfo().getPartialKey());
        }
        
        @Override
        protected void cancelUpload() throws Exception {
            // A new helper is created for each cancel; it needs only the session and the resume
            // record.
            SwiftMultiparts mparts = new SwiftMultiparts(getRemoteSession());
            mparts.cancelMultipartUpload(getResumeInfo());
        }        
    }
}
