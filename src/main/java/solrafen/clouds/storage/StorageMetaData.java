package solrafen.clouds.storage;

import solrafen.frameworks.io.StatTimes;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a file's stat times in its object metadata and reads them back: each time is an entry
 * under its standard key (StdTimeStamps), valued with the milliseconds since the epoch as a
 * decimal String.
 */
public class StorageMetaData {
    private static final Logger sLog = LoggerFactory.getLogger(StorageMetaData.class);

    /**
     * The standard metadata keys of the stat times.
     */
    public enum StdTimeStamps {
        /** Creation time. */
        CTIME("ctime"),
        /** Last modification time. */
        MTIME("mtime"),
        /** Last access time. */
        ATIME("atime");

        private final String mKey;

        StdTimeStamps(String pKey) {
            mKey = pKey;
        }

        public String getKey() {
            return mKey;
        }
    }

    private StorageMetaData() {
    }

    /**
     * Reads the stat times from metadata whose time keys are the standard ones. A time that is
     * missing or not a number is unknown (-1).
     *
     * @return the times, or null when the metadata is null or holds none of them
     */
    public static StatTimes fromMetaData(Map<String, ?> pMetaData) {
        if (pMetaData == null) {
            return null;
        }
        long ctime = readTime(pMetaData, StdTimeStamps.CTIME);
        long mtime = readTime(pMetaData, StdTimeStamps.MTIME);
        long atime = readTime(pMetaData, StdTimeStamps.ATIME);
        if (ctime == StatTimes.UNKNOWN && mtime == StatTimes.UNKNOWN && atime == StatTimes.UNKNOWN) {
            return null;
        }
        return new StatTimes(ctime, mtime, atime);
    }

    /**
     * Builds the metadata to store with an object: a new mutable map with the given metadata
     * (values as Strings, null values left out) and the known stat times under their standard
     * keys, replacing entries of the same key.
     *
     * @param pTimes the times, may be null
     * @param pMetaData the other metadata, may be null
     */
    public static Map<String, Object> toMetaData(StatTimes pTimes, Map<String, ?> pMetaData) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (pMetaData != null) {
            for (Map.Entry<String, ?> e : pMetaData.entrySet()) {
                if (e.getValue() != null) {
                    result.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        if (pTimes != null) {
            writeTime(result, StdTimeStamps.CTIME, pTimes.getCreationTime());
            writeTime(result, StdTimeStamps.MTIME, pTimes.getModificationTime());
            writeTime(result, StdTimeStamps.ATIME, pTimes.getAccessTime());
        }
        return result;
    }

    private static long readTime(Map<String, ?> pMetaData, StdTimeStamps pStamp) {
        Object value = pMetaData.get(pStamp.getKey());
        if (value == null) {
            return StatTimes.UNKNOWN;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            sLog.debug("Ignoring " + pStamp.getKey() + " metadata [" + value + "]: not a number.");
            return StatTimes.UNKNOWN;
        }
    }

    private static void writeTime(Map<String, Object> pMetaData, StdTimeStamps pStamp, long pTime) {
        if (pTime >= 0) {
            pMetaData.put(pStamp.getKey(), String.valueOf(pTime));
        }
    }
}
