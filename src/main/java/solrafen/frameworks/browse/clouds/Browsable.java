package solrafen.frameworks.browse.clouds;

import solrafen.frameworks.acl.Acl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A storage session whose buckets (B) and objects (O) can be browsed; its client fails with E.
 * These are the calls the browse session makes on it.
 */
public interface Browsable<B, O, E extends Exception> {

    BucketAndKey getBucketAndKey(URI pURI, boolean pAllowEmptyBucket, boolean pAllowEmptyKey)
            throws MalformedInputUriException;

    B[] listBuckets() throws IOException, E;

    /**
     * The object at the key, or null when there is none.
     */
    O getObjectProperties(String pBucket, String pKey) throws IOException, E;

    boolean directoryExists(String pBucket, String pKey) throws IOException, E;

    /**
     * One level under the directory, from the marker on; with pComplete false, one page of at
     * most pMaxKeys entries.
     */
    BrowseResult<O> listDirectory(String pBucket, String pDirPath, boolean pMetadata,
            boolean pPartial, String pMarker, int pMaxKeys, boolean pComplete)
            throws IOException, E;

    /**
     * Every key under the prefix, paged as listDirectory.
     */
    BrowseResult<O> listBucket(String pBucket, String pPrefix, boolean pMetadata,
            boolean pPartial, String pMarker, int pMaxKeys, boolean pComplete)
            throws IOException, E;

    O upload(String pBucket, String pKey, InputStream pInputStream, long pSize, Acl pAcl,
            Map<String, Object> pMetaData) throws IOException, E;

    void deleteObject(String pBucket, String pKey) throws IOException, E;

    /**
     * One page of a listing.
     */
    interface BrowseResult<O> {

        O[] getObjects();

        /**
         * The marker to ask the next page with, or null when there is none.
         */
        String getPriorLastKey();
    }

    /**
     * A bucket name and a key within it; either may be empty, never null.
     */
    class BucketAndKey {
        private final String mBucket;
        private final String mKey;

        BucketAndKey(String pBucket, String pKey) {
            mBucket = pBucket;
            mKey = pKey;
        }

        public String getBucket() {
            return mBucket;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * A URI that does not name the bucket or key required.
     */
    class MalformedInputUriException extends IllegalArgumentException {

        private static final long serialVersionUID = 1L;

        public MalformedInputUriException(String pMessage) {
            super(pMessage);
        }
    }

    /**
     * Reads bucket and key from a URI's decoded path: the first segment is the bucket, the rest
     * the key ("/b/k/e/y" gives "b" and "k/e/y").
     */
    final class Helper {

        private static final Logger sLog = LoggerFactory.getLogger(Helper.class);

        private Helper() {
        }

        public static BucketAndKey getBucketAndKey(URI pURI, boolean pAllowEmptyBucket,
                boolean pAllowEmptyKey) {
            String path = pURI.getPath();
            if (path == null) {
                path = "";
            }
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            int pos = path.indexOf('/');
            String bucket = pos < 0 ? path : path.substring(0, pos);
            String key = pos < 0 ? "" : path.substring(pos + 1);
            if (!pAllowEmptyBucket && bucket.length() == 0) {
                throw new MalformedInputUriException("No container in: " + pURI);
            }
            if (!pAllowEmptyKey && key.length() == 0) {
                throw new MalformedInputUriException("No object name in: " + pURI);
            }
            return new BucketAndKey(bucket, key);
        }

        /**
         * Logs a warning when the key is longer than the maximum; returns its input.
         */
        public static BucketAndKey warnKeyLength(BucketAndKey pBucketAndKey, int pMaxLength) {
            if (pMaxLength > 0 && pBucketAndKey.getKey().length() > pMaxLength) {
                sLog.warn("Key longer than " + pMaxLength + " characters: " + pBucketAndKey.getKey());
            }
            return pBucketAndKey;
        }

        public static String asBucket(URI pURI) {
            return getBucketAndKey(pURI, true, true).getBucket();
        }

        public static String asKey(URI pURI) {
            return getBucketAndKey(pURI, true, true).getKey();
        }
    }
}
