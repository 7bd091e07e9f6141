package solrafen.clouds.openstack.swift.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Support of multipart references in the multipart folder.
 * There is at most one .solrafen-references file in any solrafen-manifest folder.
 * This class manages the references held in this .solrafen-references file.
 */
public class MultipartReferences{

    public static final String SOLRAFEN_REFERENCES_FILE_NAME = ".solrafen-references";

    /**
     * Use a LinkedHashMap keyed by path so that we keep all references
     * without duplicate, and so that the order is maintained.
     */
    private final Map<String, Reference> mReferences = Collections.synchronizedMap(new LinkedHashMap<String, Reference>());

    public MultipartReferences(){
        super();
    }

    /**
     * Creates the multipart references based on the references passed.
     * @param pReferences all known references as of now.
     */
    public MultipartReferences(Reference[] pReferences){
        this();
        // fromJSon passes Gson's result straight here, so a JSON null ends up as this exception.
        if( pReferences == null )
        {
            throw new IllegalArgumentException("Null references array not allowed.");
        }
        for(Reference r: pReferences)
        {
            // If two references share a path, the later one replaces the earlier one but keeps the
            // first one's position in the order.
            mReferences.put(r.getPath(), r);
        }
    }

    @Override
    public int hashCode(){
        final int prime = 31;
        int result = 1;
        // The hash covers only the map, to match equals.
        result = prime * result + ((mReferences == null) ? 0 : mReferences.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj){
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        MultipartReferences other = (MultipartReferences) obj;
        if( mReferences == null )
        {
            if( other.mReferences != null )
            {
                return false;
            }
        }else if( !mReferences.equals(other.mReferences) )
        {
            return false;
        }
        return true;
    }

    public Reference[] getReferences(){
        // Returns a new array in insertion order; changing it does not change this object.
        return mReferences.values().toArray(new Reference[0]);
    }

    /**
     * Adds a reference into this external references file
     * @param pPath the new references
     * @return true  if it was added
     */
    public boolean addReference(String pPath){
        // Keyed by path: a duplicate path returns false and leaves the existing reference in
        // place.
        if( mReferences.get(pPath) == null )
        {
            mReferences.put(pPath, new Reference(pPath));
            return true;
        }
        return false;
    }

    /**
     * Removes a reference from this external references file
     * @param pPath the reference to remove
     * @return true  if it was removed succesfully
     */
    public boolean removeReference(String pPath){
        Reference r = mReferences.remove(pPath);
        return (r != null);
    }
    
    public boolean isEmpty()
    {
        return mReferences.isEmpty();
    }

    /**
     * Details of a single reference
     */
    public static class Reference{

        /** Path of folder, absolute */
        @SerializedName("path") private final String mPath;

        Reference(String pPath){
            mPath = pPath;
        }

        public String getPath()
        {
            return mPath;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            Reference other = (Reference) obj;
            if( mPath == null )
            {
                if( other.mPath != null )
                {
                    return false;
                }
            }else if( !mPath.equals(other.mPath) )
            {
                return false;
            }
            return true;
        }

    }

    /**
     * Gets the path of a key in a container.
     * @param pContainer source container
     * @param pKey the key
     * @return reference for that key
     */
    public static String getReferencePath(String pContainer, String pKey){
        if( pContainer == null || pContainer.isEmpty() )
        {
            throw new IllegalArgumentException("Null or empty container not allowed");
        }
        if( pKey == null || pKey.isEmpty() )
        {
            throw new IllegalArgumentException("Null or empty key not allowed");
        }
        // For example ("bucket", "dir/file") gives "/bucket/dir/file".
        return "/" + pContainer + "/" + pKey;
    }

    /**
     * A null or empty folder key gives ".solrafen-references" at the container root, and "a/b" gives
     * "a/b/.solrafen-references".
     */
    public static String getReferenceFileKey(String pFolderKey){
        if( pFolderKey == null )
        {
            pFolderKey = "";
        }
        if( pFolderKey.length() > 0 && !pFolderKey.endsWith("/") )
            pFolderKey += "/";
        pFolderKey += SOLRAFEN_REFERENCES_FILE_NAME;
        return pFolderKey;
    }

    /**
     * Creates a multipart references based on a JsonArray of multipart references.
     * @param pJson json to turn into a MultipartReferences
     * @return the references
     */
    public static MultipartReferences fromJsonBytes(byte[] pJson){
        try
        {
            return fromJSon(new String(pJson, "UTF-8"));
        }catch( UnsupportedEncodingException e )
        {
            // Every JVM must support UTF-8, so this exception is treated as an Error rather than a
            // checked failure.
            throw new Error("UTF-8 is a required encoding.", e);
        }
    }

    public static MultipartReferences fromJSon(String pJson){
        Gson gson = new GsonBuilder().create();
        return new MultipartReferences(gson.fromJson(pJson, Reference[].class));
    }

    public static String toJSon(MultipartReferences pReferences){
        if( pReferences == null )
            throw new IllegalArgumentException("Null array of multipart references not allowed.");
        Gson gson = new GsonBuilder().create();
        // Only the values are written, as a JSON array of references in insertion order.
        return gson.toJson(pReferences.getReferences());
    }

    public static byte[] toJSonBytes(MultipartReferences pReferences){
        try
        {
            return toJSon(pReferences).getBytes("UTF-8");
        }catch( UnsupportedEncodingException e )
        {
            throw new Error("UTF-8 is a required encoding.", e);
        }
    }
}
