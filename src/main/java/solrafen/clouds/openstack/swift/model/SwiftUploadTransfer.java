/*
 * Specializes an upload transfer to Swift types and keeps its metadata map in step with the
 * upload: the upload id is stored when a partial file is given, and the lowest contiguous byte and
 * part count are rewritten after each setParts or setFinalMultipartParts. The bucket, keys and
 * segment prefix all come from the SwiftPartialFile.
 */
package solrafen.clouds.openstack.swift.model;

import solrafen.clouds.openstack.swift.SwiftConstants;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;

import com.rackspacecloud.client.cloudfiles.FilesObject;

import java.util.Map;

public class SwiftUploadTransfer extends UploadTransfer{

    public SwiftUploadTransfer(SwiftPartialFile pPartialFile,
            Map<String, Object> pMetadata, StatTimes pStamps, TransferSection pSection){
        // Starts with no parts and no truncation at the lowest contiguous byte.
        this(pPartialFile, pMetadata, pStamps, pSection, null, false);
    }

    public SwiftUploadTransfer(SwiftPartialFile pPartialFile,
            Map<String, Object> pMetadata, StatTimes pStamps, TransferSection pTransferSection,
            SwiftTransferPart[] pParts, boolean pTruncateAtLcb){
        super(pPartialFile, pMetadata, pStamps, pTransferSection, pParts, pTruncateAtLcb);
        // Stores the transfer id under the key that SwiftPartialFile.isMultipartUpload checks in
        // an object's metadata.
        if( pPartialFile != null )
            getMetadata().put(SwiftConstants.AS_META_MULTIPART_UPLOAD_ID_KEY, pPartialFile.getTransferId());
    }

    @Override
    public SwiftPartialFile getPartialFile(){
        return (SwiftPartialFile) super.getPartialFile();
    }

    @Override
    public FilesObject getPartialObject(){
        return (FilesObject) super.getPartialObject();
    }

    @Override
    protected SwiftTransferPart[] newPartArray(int pSize){
        // getParts casts the base array to SwiftTransferPart[], which works only when that array
        // has this runtime type.
        return new SwiftTransferPart[pSize];
    }

    @Override
    public SwiftTransferPart[] getParts(){
        return (SwiftTransferPart[]) super.getParts();
    }

    private void updateMetadata(){
        // Values are stored as decimal strings, e.g. a lowest contiguous byte of 10485760 is
        // stored as "10485760".
        getMetadata().put(SwiftConstants.AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY, String.valueOf(getLowestContiguousByte()));
        getMetadata().put(SwiftConstants.AS_META_MULTIPART_UPLOAD_SEGMENT_COUNT_KEY, String.valueOf(getPartCount()));
    }

    @Override
    public void setParts(TransferPart[] pParts, boolean pTruncAtContiguousBytes){
        // Metadata is refreshed only after the base class has applied the new parts, so it
        // reflects them.
        super.setParts(pParts, pTruncAtContiguousBytes);
        updateMetadata();
    }

    @Override
    public void setFinalMultipartParts(TransferPart[] pParts){
        super.setFinalMultipartParts(pParts);
        updateMetadata();
    }

    public FilesObject[] getStorageObjectParts(){
        SwiftTransferPart[] parts = getParts();
        // Keeps the order of getParts, one storage object per part.
        FilesObject[] result = new FilesObject[parts.length];
        for(int i = 0; i < parts.length; i++)
        {
            result[i] = parts[i].getStoragePart();
        }
        return result;
    }

    public Map<String, ?> getStringMetadata(){
        return getMetadata();
    }

    public String getBucket(){
        return getPartialFile().getBucket();
    }

    public String getPartialKey(){
        return getPartialFile().getPartialKey();
    }

    public String getTargetKey(){
        return getPartialFile().getTargetKey();
    }

    public String getSegmentsPrefix(){
        return getPartialFile().getSegmentPrefix();
    }

}
