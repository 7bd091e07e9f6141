/*
 * Represents one uploaded Swift segment as a TransferPart whose index is parsed from the number
 * after the segment prefix in the object name. Arrays of objects are turned into parts, dropping
 * those whose names don't parse, and parts or objects are turned into MultipartSegment entries
 * with path "/container/name", the MD5 as etag and the size, the form a manifest lists.
 */
package solrafen.clouds.openstack.swift.model;

import solrafen.frameworks.transfer.TransferPart;

import com.rackspacecloud.client.cloudfiles.FilesObject;
import com.rackspacecloud.client.cloudfiles.MultipartSegment;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support for swift/openstack
 *
 */
public class SwiftTransferPart extends TransferPart{

    private static final Logger sLog = LoggerFactory.getLogger(SwiftTransferPart.class);

    public static final FilesObject[] NO_STORAGE_PART = new FilesObject[0];

    public static final SwiftTransferPart[] NO_PART = new SwiftTransferPart[0];

    private final FilesObject mPart;

    /**
     * Gets the id of a part form the name of the object (the part suffix).
     * @param pPrefix the prefix that defines this transfer (parts). removed to get the part-id
     * @param pPart the part
     * @return the id
     * @throws IllegalArgumentException if something fails to parse into an int
     */
    static int getPartId(String pPrefix, FilesObject pPart)
            throws IllegalArgumentException{
        // Only the prefix length is used: its characters are not compared with the name.
        String name = pPart.getName();
        if( name.length() < pPrefix.length() )
        {
            throw new IllegalArgumentException("Unexpected upload part name [" + name + "]");
        }
        try
        {
            // With prefix "segs/k/t1/t1-" and name "segs/k/t1/t1-7" the id is 7; a name exactly as
            // long as the prefix leaves an empty string, which fails to parse and is rethrown as
            // IllegalArgumentException.
            return Integer.parseInt(name.substring(pPrefix.length()));
        }catch( Exception e )
        {
            throw new IllegalArgumentException("Upload part id is not parseable from [" + name + "]", e);
        }
    }

    public static SwiftTransferPart toTransferPart(String pPrefix, FilesObject pPart)
            throws IllegalArgumentException{
        return new SwiftTransferPart(getPartId(pPrefix, pPart), pPart.getSize(), pPart.getName(), pPart);
    }

    /**
     * Parts whose names fail to parse are logged and skipped, so the result can be shorter than
     * the input while keeping its order.
     */
    public static SwiftTransferPart[] toTransferParts(String pPrefix, FilesObject[] pParts){
        if( pParts == null || pParts.length == 0 )
            return NO_PART;
        ArrayList<SwiftTransferPart> result = new ArrayList<SwiftTransferPart>(pParts.length);
        for(int i = 0; i < pParts.length; i++)
        {
            try
            {
                result.add(toTransferPart(pPrefix, pParts[i]));
            }catch( IllegalArgumentException e )
            {
                sLog.warn("Failed to create a part form [" + pParts[i] + "]");
            }
        }
        return result.toArray(new SwiftTransferPart[result.size()]);
    }

    /**
     * A null file gives a null segment; failures reading the MD5 or size are rethrown as
     * IllegalStateException.
     */
    public static MultipartSegment toMultipartSegment(FilesObject pFile){
        if( pFile != null )
        {
            String etag = null;
            Long size = null;
            try
            {
                etag = pFile.getMd5sum();
                size = pFile.getSize();
            }catch( Exception e )
            {
                throw new IllegalStateException("MultipartPart expects a file that already has meta-data.", e);
            }
            return new MultipartSegment("/" + pFile.getContainer() + "/"
                    + pFile.getName(), etag, size);
        }
        return null;
    }

    public static MultipartSegment[] toMultipartSegments(FilesObject[] pFiles){
        // A null array gives an empty array; null elements give null entries at the same index.
        int len = (pFiles == null) ? 0 : pFiles.length;
        MultipartSegment[] result = new MultipartSegment[len];
        if( pFiles != null )
            for(int i = 0; i < len; i++)
            {
                result[i] = toMultipartSegment(pFiles[i]);
            }
        return result;
    }

    public static MultipartSegment[] toMultipartSegments(SwiftTransferPart[] pParts){
        int len = (pParts == null) ? 0 : pParts.length;
        MultipartSegment[] result = new MultipartSegment[len];
        if( pParts != null )
            for(int i = 0; i < len; i++)
            {
                // Each part converts its own storage object through the static toMultipartSegment.
                result[i] = pParts[i].toMultipartSegment();
            }
        return result;
    }

    public SwiftTransferPart(int pIndex, long pLength, String pName, FilesObject pPart){
        super(pIndex, pLength, pName);
        this.mPart = pPart;
    }

    public FilesObject getStoragePart(){
        return mPart;
    }

    public MultipartSegment toMultipartSegment(){
        return toMultipartSegment(this.mPart);
    }
}
