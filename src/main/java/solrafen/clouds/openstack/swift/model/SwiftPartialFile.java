/*
 * Builds and restores the record of a partial Swift upload: the target object, the partial object
 * and the folder prefix where numbered segments are written. The URI-based factory takes the
 * transfer id as given; the FilesObject-based one reads it from the object's multipart upload id
 * metadata and keeps the object as storage object. Both turn paths into absolute "/container/key"
 * strings and URL-encode them into URIs, and the bucket and key getters split those URIs back
 * apart. fromJson rebuilds a record from stored JSON and stamps it with the given last-modified
 * time as initiated date.
 */
package solrafen.clouds.openstack.swift.model;

import solrafen.clouds.openstack.swift.SwiftConstants;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.net.UEncoding;
import solrafen.frameworks.transfer.PartialFile;

import com.rackspacecloud.client.cloudfiles.FilesObject;

import java.io.IOException;
import java.net.URI;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwiftPartialFile extends PartialFile implements SwiftConstants{

    private static final Logger sLog = LoggerFactory.getLogger(SwiftPartialFile.class);

    public static SwiftPartialFile fromJson(byte[] pJson, long lastModified) throws IOException{
        // Empty or null input yields null rather than an exception, just as a decoding failure
        // below does.
        if( pJson == null || pJson.length == 0 ) return null;
        try
        {
            SwiftPartialFile r = PartialFile.fromJson(pJson, SwiftPartialFile.class);
            r.setInitiatedDate(lastModified);
            return r;
        }catch( Exception e )
        {
            // Inputs of 4096 bytes or more are cut to their first 416 bytes plus ".." so the
            // warning stays short; shorter inputs are logged whole.
            String json = (pJson.length < 4096 ) ? new String(pJson, "UTF-8") : new String(pJson, 0, 416, "UTF-8") + "..";
            sLog.warn("Error decoding json [" + json + "]: " + e);
        }
        return null;
    }

    public static SwiftPartialFile createPartialFile(URI pUri,
            String pPartialExt, String pSegmentsDir, long pFinalSize, long pPartSize, String pTransferId){
        Browsable.BucketAndKey bn = Browsable.Helper.getBucketAndKey(pUri, false, false);
        // With bucket "b", key "dir/f.bin" and extension ".part", the partial path is
        // "/b/dir/f.bin.part".
        String partialPath = absolute(bn.getBucket() + "/" + bn.getKey() + pPartialExt);
        // With segments dir "segs", key "dir/f.bin" and transfer id "t1", the prefix is
        // "/b/segs/dir/f.bin/t1/t1-".
        String segmentPrefix = absolute(bn.getBucket() + "/"
                + getSegmentsPrefix(pSegmentsDir, bn.getKey(), pTransferId));
        return new SwiftPartialFile(null, pUri, pFinalSize, pPartSize, createURI(partialPath),
                createURI(segmentPrefix), pTransferId);
    }

    public static SwiftPartialFile createPartialFile(FilesObject pObject,
            String pSegmentDir,
            String pTargetKey,
            String pPartialKey,
            long pFinalSize,
            long pPartSize){
        if( pObject == null )
        {
            throw new IllegalArgumentException("Null FilesObject not allowed.");
        }
        // Target and partial keys are container-relative and are placed under the object's
        // container without any check.
        String absPath = "/" + pObject.getContainer() + "/" + pTargetKey;
        String partialPath = "/" + pObject.getContainer() + "/" + pPartialKey;
        // The transfer id comes from the object's multipart upload id metadata, the same key
        // getSegmentsPrefix(FilesObject, ...) reads.
        return new SwiftPartialFile(pObject, createURI(absPath), pFinalSize, pPartSize, createURI(partialPath),
                createURI("/" + pObject.getContainer() + "/"
                        + getSegmentsPrefix(pObject, pSegmentDir, pTargetKey)),
                getMultipartUploadId(pObject));
    }

    private static String absolute(String pPath){
        if( !pPath.startsWith("/") )
            pPath = "/" + pPath;
        return pPath;
    }

    private static URI createURI(String pPath){
        return URI.create(UEncoding.urlEncode(pPath));
    }

    private static String getMeta(FilesObject pObject, String pKey){
        if( pObject == null || pObject.getMetaData() == null )
            return null;
        return (String) pObject.getMetaData().get(pKey);
    }

    private static String getMultipartUploadId(FilesObject pObject){
        return getMeta(pObject, AS_META_MULTIPART_UPLOAD_ID_KEY);
    }

    public static boolean isMultipartUpload(FilesObject pObject){
        return getMultipartUploadId(pObject) != null;
    }

    /**
     * A null or empty dir gives "key/id/"; otherwise a trailing slash is added, so "segs" with key
     * "k" and id "t1" gives "segs/k/t1/".
     */
    public static String getSegmentsFolder(String pSegmentDir, String pTargetKey, String pTransferId){
        if( pSegmentDir == null ) pSegmentDir = "";
        if( pSegmentDir.length() > 0 && !pSegmentDir.endsWith("/") ) pSegmentDir += "/";
        pSegmentDir += pTargetKey + "/" + pTransferId + "/";
        return pSegmentDir;
    }
    /**
     * Appends "id-" to the folder, so segment names end in "t1-" followed by a number;
     * SwiftTransferPart.getPartId strips this prefix to get the part index.
     */
    public static String getSegmentsPrefix(String pSegmentDir, String pTargetKey, String pTransferId){
        String dir = getSegmentsFolder(pSegmentDir, pTargetKey, pTransferId);
        dir += pTransferId + "-";
        return dir;
    }

    public static String getSegmentsPrefix(FilesObject pUpload, String pSegmentDir, String pTargetKey){
        String uploadId = getMeta(pUpload, AS_META_MULTIPART_UPLOAD_ID_KEY);
        return getSegmentsPrefix(pSegmentDir, pTargetKey, uploadId);
    }

    protected SwiftPartialFile(){}

    SwiftPartialFile(FilesObject pFile,
            URI pTarget,
             long pFinalSize, long pPartSize,
            URI pPartialPath, URI pPartFolder, String pTransferId){
        super(pTarget, pFinalSize, pPartSize, pPartialPath, pPartFolder, pTransferId);
        setTransferId(pTransferId);
        setStorageObject(pFile);
    }

    @Override
    public FilesObject getStorageObject(){
        return (FilesObject) super.getStorageObject();
    }

    /**
     * Fails for records built by the URI factory, which pass a null storage object.
     */
    protected void checkMultipart(){
        if( getStorageObject() == null )
        {
            throw new IllegalStateException("No storage object: [" + getTargetKey() + "] is not a multipart");
        }
    }

    @JsonIgnore
    public String getBucket(){
        return Browsable.Helper.asBucket(getTargetPath());
    }

    @JsonIgnore
    public  String getPartialKey(){
        return Browsable.Helper.asKey(getPartialPath());
    }
    @JsonIgnore
    public String getTargetKey(){
        return Browsable.Helper.asKey(getTargetPath());
    }
    @JsonIgnore
    public String getSegmentPrefix(){
        return Browsable.Helper.asKey(getPartFolder());
    }


}
