package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadPolicy;

import java.net.URI;
import java.util.Map;

/**
 * One transfer as the proxy received it: where it goes, how much, in which parts, and the
 * options the upload runs with.
 */
public class TrapTransfer {

    private final String mId;
    private final URI mUri;
    private final UploadPolicy mUploadPolicy;
    private final long mSizeToTransfer;
    private final int mChunkSize;
    private final long mPartSize;
    private final boolean mAllowResume;
    private final boolean mUploadStartChecksEnabled;
    private final boolean mDeleteBeforeUploadEnabled;
    private final StatTimes mTimeStamps;
    private final Map<String, String> mMetadata;
    private final TransferSection mTransferSection;

    /**
     * @param pId - the transfer id
     * @param pUri - the target
     * @param pUploadPolicy - MULTIPART or DYNAMIC upload in parts, any other policy as one object
     * @param pSizeToTransfer - the number of bytes to upload
     * @param pChunkSize - the chunk size of the starter
     * @param pPartSize - the size of every part but the last
     * @param pAllowResume - true to resume from the parts already stored
     * @param pUploadStartChecksEnabled - true to check the target before starting
     * @param pDeleteBeforeUploadEnabled - true to delete the target before starting
     * @param pTimeStamps - the time stamps to store, may be null
     * @param pMetadata - the metadata to store, may be null
     * @param pTransferSection - the section of the file this transfer uploads, null for all of it
     */
    public TrapTransfer(final String pId,
                        final URI pUri,
                        final UploadPolicy pUploadPolicy,
                        final long pSizeToTransfer,
                        final int pChunkSize,
                        final long pPartSize,
                        final boolean pAllowResume,
                        final boolean pUploadStartChecksEnabled,
                        final boolean pDeleteBeforeUploadEnabled,
                        final StatTimes pTimeStamps,
                        final Map<String, String> pMetadata,
                        final TransferSection pTransferSection) {
        mId = pId;
        mUri = pUri;
        mUploadPolicy = pUploadPolicy;
        mSizeToTransfer = pSizeToTransfer;
        mChunkSize = pChunkSize;
        mPartSize = pPartSize;
        mAllowResume = pAllowResume;
        mUploadStartChecksEnabled = pUploadStartChecksEnabled;
        mDeleteBeforeUploadEnabled = pDeleteBeforeUploadEnabled;
        mTimeStamps = pTimeStamps;
        mMetadata = pMetadata;
        mTransferSection = pTransferSection;
    }

    public String getId() {
        return mId;
    }

    public URI getURI() {
        return mUri;
    }

    public UploadPolicy getUploadPolicy() {
        return mUploadPolicy;
    }

    public long getSizeToTransfer() {
        return mSizeToTransfer;
    }

    public int getChunkSize() {
        return mChunkSize;
    }

    public long getPartSize() {
        return mPartSize;
    }

    public boolean isAllowResume() {
        return mAllowResume;
    }

    public boolean isUploadStartChecksEnabled() {
        return mUploadStartChecksEnabled;
    }

    public boolean isDeleteBeforeUploadEnabled() {
        return mDeleteBeforeUploadEnabled;
    }

    public StatTimes getTimeStamps() {
        return mTimeStamps;
    }

    public Map<String, String> getMetadata() {
        return mMetadata;
    }

    public TransferSection getTransferSection() {
        return mTransferSection;
    }
}
