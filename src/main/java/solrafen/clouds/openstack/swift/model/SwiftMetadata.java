package solrafen.clouds.openstack.swift.model;

import solrafen.clouds.storage.StorageMetaData;

import java.util.Map;

/**
 * Swift/Openstack specific utilities on Swift metadata
 */
public class SwiftMetadata{

    private SwiftMetadata(){

    }

    /**
     * Ensures the standard generic timestamp meta data contained in this set of metadata
     * use their standard key: a key starting with an upper case is renamed
     * to the standard key (e.g. Atime into atime).
     * @param pMetadata the input metadata
     * @return the same metadata, but with fixed timestamps
     */
    public static Map<String, String> standardizeTimeStamps(Map<String, String> pMetadata){
        if( pMetadata == null )
            return null;
        // Changes the given map in place, so that map must be mutable. If both "Atime" and "atime"
        // are present, the upper case value overwrites the lower case one.
        for(StorageMetaData.StdTimeStamps ts: StorageMetaData.StdTimeStamps.values())
        {
            StringBuilder key = new StringBuilder(ts.getKey());
            key.setCharAt(0, Character.toUpperCase(ts.getKey().charAt(0)));
            String value = pMetadata.remove(key.toString());
            if( value != null )
            {
                pMetadata.put(ts.getKey(), value);
            }
        }

        return pMetadata;
    }

}
