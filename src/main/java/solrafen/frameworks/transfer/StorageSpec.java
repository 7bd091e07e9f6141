package solrafen.frameworks.transfer;

/**
 * The limits of a storage that decide how a file is uploaded: as one object or in parts, and the
 * sizes allowed for each.
 */
public interface StorageSpec {

    boolean hasMultipartSupport();

    /**
     * Whether parts may have different sizes.
     */
    boolean isDynamicPartAllowed();

    long getMinimumPartSize();

    long getMaximumPutSize();

    long getMaximumPartSize();

    int getMaximumPartCount();

    long getMaximumFileSize();
}
