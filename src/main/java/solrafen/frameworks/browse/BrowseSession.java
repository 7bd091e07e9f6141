package solrafen.frameworks.browse;

import solrafen.frameworks.io.StatTimes;

import java.net.URI;
import java.util.List;

/**
 * File operations on a remote storage, addressed by URIs whose first path segment is the bucket
 * (container) and the rest the key. Failures are reported as BrowseException.
 */
public interface BrowseSession {

    /**
     * The operations this session supports, as a colon-separated list (e.g. "as_ls:as_rm").
     */
    String remoteInfo(URI pURI) throws BrowseException;

    /**
     * The buckets at the root, the entries of a directory (one level), or the file itself.
     */
    List<Entry> remoteLs(URI pURI) throws BrowseException;

    /**
     * Removes one file or one empty directory.
     */
    void remoteRm(URI pURI) throws BrowseException;

    /**
     * Removes several files at once.
     */
    void remoteRm(URI[] pURIs) throws BrowseException;

    /**
     * Moves a file. A target that is an existing directory, or ends with '/', receives the file
     * under its own name.
     */
    void remoteMv(URI pSource, URI pTarget) throws BrowseException;

    /**
     * Copies a file. The target is read as for remoteMv.
     */
    void remoteCp(URI pSource, URI pTarget) throws BrowseException;

    /**
     * The bytes stored under the path (a bucket, a directory or a file).
     */
    long remoteDu(URI pURI) throws BrowseException;

    /**
     * Creates a directory, and its missing parents when asked. The time stamps may be null.
     */
    boolean remoteMkdir(URI pURI, boolean pCreateParents, StatTimes pStamps) throws BrowseException;

    String remoteDf(URI pURI) throws BrowseException;

    String remoteMd5sum(URI pURI) throws BrowseException;

    /**
     * One entry of a listing. Directories have size -1 and a name without the trailing '/'.
     */
    class Entry {
        private final String mName;
        private final long mSize;
        private final int mMode;
        private final long mLastModified;
        private final StatTimes mStatTimes;
        private final boolean mDirectory;

        public Entry(String pName, long pSize, int pMode, long pLastModified, StatTimes pStatTimes,
                boolean pDirectory) {
            mName = pName;
            mSize = pSize;
            mMode = pMode;
            mLastModified = pLastModified;
            mStatTimes = pStatTimes;
            mDirectory = pDirectory;
        }

        public String getName() {
            return mName;
        }

        public long getSize() {
            return mSize;
        }

        /**
         * The permission bits, e.g. 0666.
         */
        public int getMode() {
            return mMode;
        }

        /**
         * Milliseconds since the epoch, 0 when unknown.
         */
        public long getLastModified() {
            return mLastModified;
        }

        public StatTimes getStatTimes() {
            return mStatTimes;
        }

        public boolean isDirectory() {
            return mDirectory;
        }
    }
}
