package solrafen.frameworks.io;

/**
 * The time stamps of a file: creation, last modification and last access, in milliseconds since
 * the epoch; -1 when a time is not known.
 */
public class StatTimes {
    public static final long UNKNOWN = -1L;

    private final long mCreationTime;
    private final long mModificationTime;
    private final long mAccessTime;

    public StatTimes(long pCreationTime, long pModificationTime, long pAccessTime) {
        mCreationTime = pCreationTime;
        mModificationTime = pModificationTime;
        mAccessTime = pAccessTime;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public long getModificationTime() {
        return mModificationTime;
    }

    public long getAccessTime() {
        return mAccessTime;
    }

    @Override
    public String toString() {
        return "ctime [" + mCreationTime + "], mtime [" + mModificationTime + "], atime ["
                + mAccessTime + "]";
    }
}
