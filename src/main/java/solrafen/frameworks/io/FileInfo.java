package solrafen.frameworks.io;

/**
 * What is known about a stored file: last modification time, length (files only) and the optional
 * stat times read from its metadata.
 */
public interface FileInfo {
    /** Milliseconds since the epoch, 0 when unknown. */
    long getLastModified();

    /** The length in bytes, -1 for a directory. */
    long getLength();

    boolean isDirectory();

    /** The stat times, null when the file carries none. */
    StatTimes getStatTimes();

    /**
     * The plain FileInfo: a directory when built without a length, a file otherwise.
     */
    public static class Default implements FileInfo {
        private final long mLastModified;
        private final long mLength;
        private final boolean mDirectory;
        private StatTimes mStatTimes;

        public Default(long pLastModified) {
            mLastModified = pLastModified;
            mLength = -1L;
            mDirectory = true;
        }

        public Default(long pLastModified, long pLength) {
            mLastModified = pLastModified;
            mLength = pLength;
            mDirectory = false;
        }

        public long getLastModified() {
            return mLastModified;
        }

        public long getLength() {
            return mLength;
        }

        public boolean isDirectory() {
            return mDirectory;
        }

        public StatTimes getStatTimes() {
            return mStatTimes;
        }

        public void setStatTimes(StatTimes pStatTimes) {
            mStatTimes = pStatTimes;
        }

        @Override
        public String toString() {
            return (mDirectory ? "directory" : "file, length [" + mLength + "]")
                    + ", last modified [" + mLastModified + "]"
                    + (mStatTimes != null ? ", " + mStatTimes : "");
        }
    }
}
