package solrafen.clouds.openstack.swift.model;

import com.rackspacecloud.client.cloudfiles.MultipartSegment;

/**
 * This class is a wrap around a MultipartSegment[] so that the primary 
 * use of it ("Rackspace segments") is retained, and adds parsing of the
 * container and pseudo directory where the segments are stored.
 */
public class ManifestFile{

    private final MultipartSegment[] mSegments;

    private String mContainer;

    private String mFolderKey;

    /**
     * Create a ManifestFile
     * @param pSegments The segmentArray from the storage array (as is)
     */
    public ManifestFile(MultipartSegment[] pSegments){
        if( pSegments == null || pSegments.length == 0 )
        {
            throw new IllegalArgumentException("No segment provided.");
        }

        mSegments = pSegments;
        // Container and folder key come from the first segment alone; the paths of the other
        // segments are never checked.
        parseContainerAndFolderKey(mSegments[0].getPath());
    }

    /**
     * Gets the segments, as they were given at construction.
     * @return segments (as is)
     */
    public MultipartSegment[] getSegments()
    {
        return mSegments;
    }

    /**
     * Gets the container where this folder is located.
     * @return container where manifest file is stored
     */
    public String getContainer()
    {
        return mContainer;
    }

    /**
     * Gets the folder key, which is the key of the folder holding the segments.
     * @return folder key, ending with a '/'
     */
    public String getFolderPath()
    {
        return mFolderKey;
    }

    /**
     * Parses the container and the folder path from the path passed in.
     * @param pFullPath the path to parse
     * @throws IllegalArgumentException if the path cannot be parsed into a container and a folder path
     */
    void parseContainerAndFolderKey(String pFullPath){
        if( pFullPath == null || pFullPath.length() == 0 )
        {
            throw new IllegalArgumentException("Null or empty path not allowed.");
        }

        String path = pFullPath;
        // A leading slash is optional, so "/c/dir/seg" and "c/dir/seg" parse the same.
        if( path.charAt(0) == '/' )
        {
            path = path.substring(1);
        }

        int pos = path.indexOf('/');
        // A result of 0 or less means either no slash at all or an empty container name.
        if( pos <= 0 )
        {
            throw new IllegalArgumentException("Invalid path in manifest [" + pFullPath + "]");
        }
        mContainer = path.substring(0, pos);
        int lpos = path.lastIndexOf('/');
        // Rejects a segment sitting directly under the container ("c/seg") and an empty folder
        // ("c//seg").
        if( lpos <= pos + 1 )
        {
            throw new IllegalArgumentException("Invalid path in manifest [" + pFullPath + "]");
        }
        // For "c/dir/seg": pos=1 and lpos=5, so the container is "c" and the folder key is "dir/",
        // keeping the trailing slash.
        mFolderKey = path.substring(pos+1, lpos + 1);
    }
}
