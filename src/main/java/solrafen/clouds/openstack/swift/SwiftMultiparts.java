/*
 * Drives segmented uploads to OpenStack Swift through a SwiftSession. startMultipartUpload writes
 * a JSON partial file at the target key plus the session's partial extension, and
 * uploadMultipartPart stores each part as its own object under the upload's segment prefix.
 * finalizeMultipartUpload then joins the parts into a dynamic manifest or a static one, nesting
 * intermediate "slo-" manifests when the segment count exceeds the limit, and removes the partial
 * file. getPartialFile and getMultipartUploadLength rebuild upload state from storage, while
 * deletion lists the segment prefix and removes objects in parallel jobs, manifests first.
 */
package solrafen.clouds.openstack.swift;

import solrafen.clouds.openstack.swift.model.MultipartReferences;
import solrafen.clouds.openstack.swift.model.SwiftPartialFile;
import solrafen.clouds.openstack.swift.model.SwiftTransferPart;
import solrafen.clouds.openstack.swift.model.SwiftUploadTransfer;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.entity.MimeTypes;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import com.rackspacecloud.client.cloudfiles.FilesClient;
import com.rackspacecloud.client.cloudfiles.FilesObject;
import com.rackspacecloud.client.cloudfiles.MultipartSegment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwiftMultiparts implements SwiftConstants {
    static final Logger sLog = LoggerFactory.getLogger(SwiftMultiparts.class);
    /**
     * Read once at class load from the system property; the default -1, or any value of zero or
     * below, makes getMaxSegments4SLO use the server settings instead.
     */
    private static final int MAX_SEGMENTS_FOR_STATIC_LARGE_OBJECTS = ConfigProps.getIntProperty(System.getProperties(), "solrafen.swiftsession.slo-max-segments", -1);

    private final SwiftSession mConnector;
    /**
     * When true, finalizing writes a dynamic manifest that points at the segment prefix; otherwise
     * it writes a static manifest listing the segments.
     */
    private final boolean mDynamicLargeObjects;

    private static String getSegmentsPrefix(SwiftUploadTransfer pUpload) {
        return pUpload.getPartialFile().getSegmentPrefix();
    }

    /**
     * Intermediate static manifests are stored under the upload's own segment prefix, so any
     * listing of that prefix also returns them; multipartDeleteParts relies on this.
     */
    private static String getSloPrefix(SwiftUploadTransfer pUpload) {
        return getSegmentsPrefix(pUpload) + "slo-";
    }

    /**
     * Only the part of the name after the prefix is checked, so the prefix itself may contain
     * "slo-": with prefix "segs/a/", "segs/a/slo-1" counts as a manifest and "segs/a/1" does not.
     * The name must be at least as long as the prefix.
     */
    private static boolean isSloManifest(String pSegmentPrefix, String pName) {
        return pName.substring(pSegmentPrefix.length()).indexOf("slo-") >= 0;
    }

    /**
     * Produces "bucket/segmentPrefix", which finalizeDynamicLargeObject splits on "/" to find the
     * bucket holding the segments.
     */
    private static String getManifest(SwiftUploadTransfer pUpload) {
        return pUpload.getBucket() + "/" + getSegmentsPrefix(pUpload);
    }

    public SwiftMultiparts(SwiftSession pSession) {
        this(pSession, false);
    }

    public SwiftMultiparts(SwiftSession pSession, boolean pDynamicLargeObjects) {
        if (pSession == null) {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        mConnector = pSession;
        mDynamicLargeObjects = pDynamicLargeObjects;
    }

    private static Browsable.BucketAndKey getBucketAndKey(URI pUri) {
        return Browsable.Helper.getBucketAndKey(pUri, false, false);
    }

    public boolean directoryExists(URI pUri) throws IOException, HttpException {
        Browsable.BucketAndKey bn = getBucketAndKey(pUri);
        return mConnector.directoryExists(bn.getBucket(), bn.getKey());
    }

    public void deleteFile(URI pUri) throws IOException, HttpException {
        Browsable.BucketAndKey bn = getBucketAndKey(pUri);
        mConnector.deleteObject(bn.getBucket(), bn.getKey());
    }

    public boolean fileExists(URI pUri) throws IOException, HttpException {
        Browsable.BucketAndKey bn = getBucketAndKey(pUri);
        return mConnector.getObjectProperties(bn.getBucket(), bn.getKey()) != null;
    }

    /**
     * Looks at the object stored at the key plus the partial extension and returns null when it is
     * absent or not flagged as a multipart upload. Its content, read up to the configured
     * auxiliary size, is parsed as JSON. If the read fails (logged, not thrown) or yields nothing,
     * the state is rebuilt from the object's properties with the given final and part sizes. In
     * both cases the stored object is attached so later listings know its container.
     */
    public SwiftPartialFile getPartialFile(URI pUri, long pFinalSize, long pPartSize) throws IOException, HttpException {
        Browsable.BucketAndKey bn = getBucketAndKey(pUri);
        FilesObject partial = mConnector.getObjectProperties(bn.getBucket(), bn.getKey() + mConnector.getPartialExt());
        if ((partial != null) && SwiftPartialFile.isMultipartUpload(partial)) {
            long lastMod = partial.getLastModified();
            byte[] data = null;
            try {
                data = mConnector.getFilesClient().getObject(partial.getContainer(), partial.getName(), true,
                        mConnector.getServiceConfig().getAuxiliaryFilesMaxSize());
            } catch (Throwable t) {
                String msg = "Error reading partial file [" + partial.getContainer() + "], [" + partial.getName() + "]: " + t.getMessage();
                sLog.warn(msg);
                if (sLog.isDebugEnabled()) { sLog.debug("Stack trace for " + msg, t); }
            }
            SwiftPartialFile json = null;
            if ((data != null) && (data.length > 0)) {
                json = SwiftPartialFile.fromJson(data, lastMod);
            }
            SwiftPartialFile result = (json != null) ? json : 
                SwiftPartialFile.createPartialFile(partial, mConnector.getSegmentsDirectory(),
                                                   bn.getKey(), partial.getName(), pFinalSize, pPartSize);
            result.setStorageObject(partial);
            return result;
        }
        if ((partial != null) && sLog.isTraceEnabled()) {
            sLog.trace("getPartialFile meta data: " + partial.getMetaData());
        }
        return null;
    }

    /**
     * Lists the partial's container for objects whose names start with the segment prefix; the
     * target key does not change the query.
     */
    private FilesObject[] listStorageParts(FilesObject pPartial, String pTargetKey, String pSegmentPrefix) throws IOException, HttpException {
        SwiftSession.SwiftBrowseResult br = mConnector.listContainerContent(pPartial.getContainer(), pSegmentPrefix, false, false, false);
        return br.getObjects();
    }

    /**
     * The container comes from the storage object attached by getPartialFile or
     * startMultipartUpload.
     */
    public FilesObject[] listStorageParts(SwiftPartialFile pPartial) throws IOException, HttpException {
        if (pPartial == null) {
            throw new IllegalArgumentException("Null multipart not allowed.");
        }
        FilesObject upload = pPartial.getStorageObject();
        return listStorageParts(upload, pPartial.getTargetKey(), pPartial.getSegmentPrefix());
    }

    public SwiftTransferPart[] listParts(SwiftPartialFile pPartial) throws IOException, HttpException {
        return SwiftTransferPart.toTransferParts(pPartial.getSegmentPrefix(), listStorageParts(pPartial));
    }

    /**
     * Returns 0 for a null or non-multipart object, or when no segments are listed. Otherwise it
     * builds a throwaway SwiftUploadTransfer from the listed parts, with -1 for final and part
     * sizes, and returns the lowest contiguous byte that transfer computes from them.
     */
    public long getMultipartUploadLength(FilesObject pFile, String pTargetKey) throws IOException, HttpException {
        if ((pFile == null) || !SwiftPartialFile.isMultipartUpload(pFile)) {
            return 0;
        }
        String segmentPrefix = SwiftPartialFile.getSegmentsPrefix(pFile, mConnector.getSegmentsDirectory(), pTargetKey);
        FilesObject[] parts = listStorageParts(pFile, pTargetKey, segmentPrefix);
        if (parts.length == 0) {
            return 0;
        }
        SwiftUploadTransfer transfer = new SwiftUploadTransfer(
                SwiftPartialFile.createPartialFile(pFile, mConnector.getSegmentsDirectory(),
                                                   pTargetKey, pTargetKey + mConnector.getPartialExt(), -1, -1),
                null, null, null, SwiftTransferPart.toTransferParts(segmentPrefix, parts), true);
        return transfer.getLowestContiguousByte();
    }

    /**
     * Must run before any part is uploaded, because it creates the SwiftPartialFile whose segment
     * prefix the later calls use. A non-null metadata map is modified in place with the lowest
     * contiguous byte "0" and the transfer id; a null map is replaced by a new one.
     */
    public SwiftPartialFile startMultipartUpload(URI pUri, SwiftAcl pAcl, Map<String, Object> pMetadata,
            long pFinalSize, long pPartSize, String pTransferId, TransferSection pSection)
                    throws IOException, HttpException {

        if (sLog.isDebugEnabled()) {
            sLog.debug("Starting multi-part upload, to [" + pUri.getPath() + "]");
        }
        String partialExt = mConnector.getPartialExt();
        Map<String, Object> metadata = pMetadata;
        if (metadata == null) {
            metadata = new HashMap<String, Object>();
        }
        metadata.put(AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY, "0");
        metadata.put(AS_META_MULTIPART_UPLOAD_ID_KEY, pTransferId);
        final SwiftPartialFile partial = SwiftPartialFile.createPartialFile(pUri, mConnector.getPartialExt(),
                mConnector.getSegmentsDirectory(), pFinalSize, pPartSize, pTransferId);
        // Only the first section of a transfer records the transfer's unique id.
        if ((pSection != null) && pSection.isFirst()) {
            partial.setTransferUniqueId(pSection.getTransferUniqueId());
        }
        byte[] bytes = partial.toJsonBytes();
        InputStream bais = new ByteArrayInputStream(bytes);
        int len = bytes.length;
        Browsable.BucketAndKey bn = getBucketAndKey(pUri);
        // The partial state is stored as JSON at the target key plus the partial extension,
        // carrying the caller's ACL and metadata; getPartialFile reads it back.
        FilesObject fo = mConnector.upload(bn.getBucket(), bn.getKey() + partialExt, bais, len, pAcl, metadata);
        partial.setStorageObject(fo);
        if (sLog.isInfoEnabled()) {
            sLog.info("Multi-part upload successfully started to [" + partial + "]");
        }
        return partial;
    }

    /**
     * Each part goes to the segment prefix plus the block id for its number, so uploading the same
     * part number again writes the same key. Numbers start at 1 and null is rejected; segments get
     * no ACL or metadata.
     */
    public SwiftTransferPart uploadMultipartPart(SwiftUploadTransfer pUpload, Integer pPartNum, InputStream pInputStream, long pSize)
            throws IOException, HttpException {

        if ((pPartNum == null) || (pPartNum < 1)) { throw new IllegalArgumentException("Part number must be >= 1"); }
        if (sLog.isInfoEnabled()) {
            sLog.info("Starting upload part " + pPartNum + " with size: " + pSize + " for upload: " + pUpload);
        }
        final String prefix = getSegmentsPrefix(pUpload);
        final String dest = prefix + SwiftSession.generateBlockId(pPartNum);
        return SwiftTransferPart.toTransferPart(prefix, 
                mConnector.upload(pUpload.getBucket(), dest, pInputStream, pSize, null, null));
    }

    /**
     * Makes no storage calls; it only logs, and does nothing at all for a null upload.
     */
    public void cancelMultipartUpload(SwiftUploadTransfer pUpload) throws IOException, HttpException {
        if (pUpload == null) {
            return;
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Canceling multi-part upload " + pUpload);
        }
    }

    /**
     * The segment prefix is derived from the partial object's properties, and its metadata is
     * passed on so the deletion can compare against the expected segment count.
     */
    public void deleteMultipartUpload(FilesObject pPartial, String pSegmentsDir, String pTargetKey) throws IOException, HttpException {
        if (pPartial == null) {
            return;
        }
        multipartDeleteParts(pPartial.getContainer(), 
                SwiftPartialFile.getSegmentsPrefix(pPartial, pSegmentsDir, pTargetKey), pPartial.getMetaData());
    }

    /**
     * Repeats listing and deleting until a round finds no intermediate manifests. A listing that
     * fails with a recoverable HttpException is retried, and one with fewer objects than the
     * metadata's segment count is listed again until the session's job retry count runs out. When
     * "slo-" manifests are listed, only they are deleted in that round and the prefix is listed
     * again, so the remaining segments are deleted in a later round.
     */
    @SuppressWarnings("hiding")
    void multipartDeleteParts(final String pBucket, final String pSegmentsPrefix, Map<String, ?> pMeta) throws IOException, HttpException {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Deleting multi-part upload: " + SwiftSession.format(pBucket, pSegmentsPrefix) + ", with meta: " + pMeta);
        }
        boolean retrying = true;
        int count = 0, expectedPartsNumber;
        FilesObject[] files = null;
        while (retrying) {
            count++;
            if (files == null) {
                try {
                    SwiftSession.SwiftBrowseResult br = mConnector.listContainerContent(pBucket, pSegmentsPrefix, false, false, false);
                    files = br.getObjects();
                } catch (HttpException se) {
                    sLog.warn("Received exception during multipartDeleteUpload: " + se);
                    // Retried only while count is below the limit; a non-recoverable error or the
                    // last attempt rethrows it.
                    if ((count < mConnector.getJobsMaxRetryCount()) && SwiftErrors.isRecoverable(se)) continue;
                    throw se;
                }
            }
            if (files == null) continue;
            if (sLog.isDebugEnabled()) {
                sLog.debug("For multi-part upload delete of: " + SwiftSession.format(pBucket, pSegmentsPrefix) + ", list returned: " + files.length + " parts.");
            }
            expectedPartsNumber = -1;
            boolean gotAll = true;
            if (pMeta != null) {
                // A missing or unparsable count leaves gotAll true, so the listing is treated as
                // complete.
                String s = (String)pMeta.get(AS_META_MULTIPART_UPLOAD_SEGMENT_COUNT_KEY);
                if (s != null) {
                    try {
                        expectedPartsNumber = Integer.parseInt(s);
                        gotAll = files.length >= expectedPartsNumber; // in case of partially successful SLO, the slo- segments may be returned as well
                        if (sLog.isTraceEnabled()) { sLog.trace("Parts to delete - expected: " + expectedPartsNumber + ", actual: " + files.length + " (might include partial slos)"); }
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
            if (!gotAll) {
                sLog.warn("Could not list all part for multi-part upload: " + SwiftSession.format(pBucket, pSegmentsPrefix) + ", expected parts: " + expectedPartsNumber + ", but found: " + files.length);
                // Once the retries are used up, the incomplete listing is deleted anyway instead
                // of failing.
                if (count >= mConnector.getJobsMaxRetryCount()) {
                    sLog.warn("Already attempted: " + count + " times, continuing.");
                    gotAll = true;
                }
                if (!gotAll) {
                    files = null;
                }
            }
            if (gotAll) {
                JobExecutor exec = mConnector.getOrCreateBrowseExecutor();
                List<BaseTransferJob<Void>> dels = new ArrayList<BaseTransferJob<Void>>(files.length);
                boolean hadSlos = false;
                List<FilesObject> slos = new ArrayList<FilesObject>();
                // Manifests are picked out first; when any exist, this round deletes only them.
                for (FilesObject f : files) {
                    if (isSloManifest(pSegmentsPrefix, f.getName())) {
                        slos.add(f);
                    }
                }
                if (slos.size() > 0) {
                    hadSlos = true;
                    files = slos.toArray(new FilesObject[slos.size()]);
                }
                for (final FilesObject f : files) {
                    BaseTransferJob<Void> del = new BaseTransferJob<Void>() {
                        @Override
                        protected void initializeTransfer() throws Exception {
                            SwiftErrors.setRetryHandlerTo(mConnector, this);
                        }
                        @Override
                        protected void runImpl() throws Throwable {
                            if (isSloManifest(pSegmentsPrefix, f.getName())) { 
                                mConnector.getFilesClient().deleteObject(f.getContainer(), f.getName(), true);
                            } else {
                                // regular part delete
                                mConnector.deleteObject(f.getContainer(), f.getName(), false);
                            }
                        }

                        @Override
                        public Void getResult() {
                            return null;
                        }};
                        dels.add(del);
                        exec.submit(del);
                }
                // Blocks until every submitted job ends. The reported error is rethrown as is when
                // it is an IOException or HttpException, and otherwise wrapped in an IOException
                // with it as the cause.
                WaitForAll wfa = new WaitForAll(dels.toArray(new BaseTransferJob[0]));
                wfa.run();
                if (wfa.getError() != null) {
                    if (wfa.getError() instanceof IOException) {
                        throw (IOException)wfa.getError();
                    }
                    if (wfa.getError() instanceof HttpException) {
                        throw (HttpException)wfa.getError();
                    }
                    IOException io = new IOException("Failed deleting parts: " + wfa.getError());
                    io.initCause(wfa.getError());
                    throw io;
                }
                // ensure we don't have any slos left
                retrying = hadSlos;
                if (retrying) {
                    // list again to pick up the remaining parts
                    files = null;
                }
                // The attempt counter restarts after each successful round, so the relisting that
                // follows manifest deletion gets the full retry count again.
                count = 0;
                if (!retrying && sLog.isInfoEnabled()) {
                    sLog.info("Deleted multi-part upload: " + SwiftSession.format(pBucket, pSegmentsPrefix));
                }
            }
        }
    }

    /**
     * With no parts it only warns and leaves the completed mark unset. The manifest is written
     * before the partial file is deleted, so if writing fails the partial file stays in place; the
     * completed mark is set only after both steps succeed.
     */
    public void finalizeMultipartUpload(final SwiftUploadTransfer pUpload)  throws IOException, HttpException {
        SwiftTransferPart[] parts = pUpload.getParts();
        if (parts.length == 0) {
            sLog.warn("No parts provided to finalize upload: " + pUpload);
            return;
        }
        if (mDynamicLargeObjects) {
            finalizeDynamicLargeObject(pUpload, getManifest(pUpload));
        } else {
            finalizeStaticLargeObject(pUpload, parts);
        }

        // With an empty extension, startMultipartUpload wrote the partial file at the target key
        // itself, where the manifest has just replaced it, so there is no separate object to
        // delete.
        if (mConnector.getPartialExt().length() > 0) {
            Callable<Void> del = new Callable<Void>() {
                @Override
                public Void call() throws Exception{
                    // final object created => delete partial file
                    mConnector.deleteObject(pUpload.getBucket(), pUpload.getPartialKey(), false);
                    return null;
                }};
            mConnector.executeWithRetry(del);
        }
        pUpload.setCompletedMark(String.valueOf(Boolean.TRUE));
    }

    /**
     * Content type comes from the destination's file extension unless metadata carries a
     * content-type header. Segments beyond the per-manifest limit are first folded into
     * intermediate manifests. The final manifest is then written at the destination, and the
     * session records a reference from the upload's segments folder to the destination path.
     */
    void finalizeStaticLargeObject(SwiftUploadTransfer pUpload, SwiftTransferPart[] pParts) throws IOException, HttpException {
        final String bucket = pUpload.getBucket();
        final String destination = pUpload.getTargetKey();
        final Map<String, ?> metaData = pUpload.getMetadata(); 
        mConnector.ensureBucket(bucket);
        String contentType = MimeTypes.getInstance().getMimetype(destination);
        if ((metaData != null) && (metaData.get(METADATA_HEADER_CONTENT_TYPE) != null)) {
            contentType = String.valueOf(metaData.get(METADATA_HEADER_CONTENT_TYPE));
        }
        FilesClient client = mConnector.getFilesClient();
        if (client == null) throw new IOException("Rackspace client has been shutdown.");
        MultipartSegment[] segments = SwiftTransferPart.toMultipartSegments(pParts);
        int segLen = segments.length;
        if (sLog.isDebugEnabled()) {
            sLog.debug("Creating SLO parts - bucket: " + bucket + ", slo prefix: " + getSloPrefix(pUpload) + ", with " + segLen + " original segments.");
        }
        segments = createSloParts(bucket, getSloPrefix(pUpload), 1, segments);
        if (sLog.isInfoEnabled()) {
            sLog.info(new StringBuilder().append("Creating static manifest - bucket: ").append(bucket).append(", destination: ").append(destination).
                    append(", with ").append(segLen).append(" original segments").append(", and ").append(segments.length).append(" slo parts").
                    append(", content-type: ").append(contentType).toString());
        }
        client.createStaticManifestObject(bucket, destination, segments, contentType, mConnector.prepareMetaData(metaData), null);
        mConnector.addReference(bucket, SwiftPartialFile.getSegmentsFolder(mConnector.getSegmentsDirectory(), pUpload.getTargetKey(), pUpload.getPartialFile().getTransferId()),
                MultipartReferences.getReferencePath(bucket, destination));
    }

    /**
     * A positive system property takes precedence; otherwise the limit comes from the server
     * settings reported by the client.
     */
    private int getMaxSegments4SLO() {
        if (MAX_SEGMENTS_FOR_STATIC_LARGE_OBJECTS > 0) return MAX_SEGMENTS_FOR_STATIC_LARGE_OBJECTS;
        return mConnector.getFilesClient().getServerSettings().getSloMaxManifestSegments();
    }

    /**
     * Recursively folds segments into groups no larger than the limit until one manifest can list
     * them all. Each group of two or more becomes an intermediate manifest named sloPrefix plus
     * the block id of pCount, which keeps increasing across groups and levels; a single leftover
     * segment is carried up unchanged. With a limit of 1000, 2500 segments give groups of 1000,
     * 1000 and 500, so the next call gets three manifests and returns them. With 2001 segments the
     * result is two manifests plus the last original segment. The limit must be positive for
     * groupEnd to advance.
     */
    MultipartSegment[] createSloParts(String pBucket, String pSloPrefix, int pCount, MultipartSegment[] pSegments) throws IOException, HttpException {
        int maxSegments4SLO = getMaxSegments4SLO();
        if (pSegments.length <= maxSegments4SLO) return pSegments; 
        int groupStart = 0, groupEnd = 0;
        // Capacity is the rounded-up group count, for example (2500 + 999) / 1000 = 3.
        List<MultipartSegment> temps = new ArrayList<MultipartSegment>((pSegments.length + maxSegments4SLO - 1) / maxSegments4SLO);
        while (groupEnd < pSegments.length) {
            groupEnd += maxSegments4SLO;
            if (groupEnd > pSegments.length) {
                groupEnd = pSegments.length;
            }
            MultipartSegment composite = null;
            if ((groupEnd - groupStart) > 1) {
                final String key = pSloPrefix + SwiftSession.generateBlockId(pCount++);
                FilesClient client = mConnector.getFilesClient();
                if (client == null) throw new IOException("Rackspace client has been shutdown.");
                MultipartSegment[] segments = Arrays.asList(pSegments).subList(groupStart, groupEnd).toArray(new MultipartSegment[groupEnd - groupStart]);
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Creating intermediate SLO manifest - bucket: " + pBucket + ", key: " + key + ", with " + segments.length + " segments.");
                }
                // Intermediate manifests get MIMETYPE_OCTET_STREAM and no metadata; only the final
                // manifest carries the upload's metadata.
                composite = client.createStaticManifestObject(pBucket, key, segments, MIMETYPE_OCTET_STREAM, null, null);
            } else {
                composite = pSegments[groupStart];
            }
            temps.add(composite);
            groupStart = groupEnd;
        }
        // Recursing on the composites covers the case where even the number of groups exceeds the
        // limit.
        return createSloParts(pBucket, pSloPrefix, pCount, temps.toArray(new MultipartSegment[temps.size()]));
    }

    /**
     * The manifest must have the form "bucket/prefix". Its first piece names the bucket holding
     * the segments, which is ensured along with the target bucket. Because split drops trailing
     * empty strings, an empty segment prefix gives "photos/", which splits into one piece and is
     * rejected.
     */
    void finalizeDynamicLargeObject(SwiftUploadTransfer pUpload, String pManifest) throws IOException, HttpException {
        if (pManifest == null) {
            throw new IllegalArgumentException("Null manifest not allowed.");
        }
        final String bucket = pUpload.getBucket();
        final String destination = pUpload.getTargetKey();
        final Map<String, ?> metaData = pUpload.getMetadata();
        final String[] manifestParts = pManifest.split("/");
        if (manifestParts.length < 2) {
            throw new IllegalArgumentException("Invalid manifest: " + pManifest);
        }
        mConnector.ensureBucket(bucket);
        mConnector.ensureBucket(manifestParts[0]);
        String contentType = MimeTypes.getInstance().getMimetype(destination);
        if ((metaData != null) && (metaData.get(METADATA_HEADER_CONTENT_TYPE) != null)) {
            contentType = String.valueOf(metaData.get(METADATA_HEADER_CONTENT_TYPE));
        }
        if (sLog.isInfoEnabled()) {
            sLog.info("Creating dynamic manifest - bucket: " + bucket + ", destination: " + destination + 
                    ", manifest: " + pManifest + ", content-type: " + contentType);
        }
        FilesClient client = mConnector.getFilesClient();
        if (client == null) throw new IOException("Rackspace client has been shutdown.");
        client.createManifestObject(bucket, contentType, destination, pManifest, mConnector.prepareMetaData(metaData), null);
    }
}
