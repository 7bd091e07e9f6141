package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts an upload, or resumes it, through the hooks of the storage: with start checks, the parent
 * directory must exist; with delete before upload, the target is deleted; then the partial files
 * of the target are listed and one is selected. A selected partial is resumed when resume is
 * allowed and aborted otherwise (a section other than the first uses it as it is); without one,
 * the first section (or an upload without sections) creates the transfer, and the other sections
 * wait for it, by failing with BaseReadJob.SourceNotReady, which the retry handler retries. The
 * upload transfer is the result.
 */
public abstract class UploadStarter extends BaseTransferJob<UploadTransfer> {

    private static final Logger sLog = LoggerFactory.getLogger(UploadStarter.class);

    private final AbstractConnector<?, ?> mConnector;
    private final String mTransferId;
    private final URI mPath;
    private final long mFinalSize;
    private final long mPartSize;
    private final boolean mMultipart;
    private final boolean mAllowResume;
    private final boolean mEnableStartChecks;
    private final boolean mDeleteBeforeUpload;
    private final Map<String, Object> mMetaData;
    private final StatTimes mTimeStamps;
    private final Object mAcl;
    private final TransferSection mSection;
    private volatile UploadTransfer mResult;

    /**
     * @param pChunkSize the size of the writes of the transfer; the starter does not use it
     * @param pMultipart whether the file is uploaded in parts
     * @param pAcl the access control of the target, passed to createUploadTransfer
     * @param pSection the section of the transfer, or null
     */
    protected UploadStarter(final AbstractConnector<?, ?> pConnector,
                            final String pTransferId,
                            final URI pPath,
                            final long pFinalSize,
                            final int pChunkSize,
                            final long pPartSize,
                            final boolean pMultipart,
                            final boolean pAllowResume,
                            final boolean pEnableStartChecks,
                            final boolean pDeleteBeforeUpload,
                            final Map<String, Object> pMetaData,
                            final StatTimes pStamps,
                            final Object pAcl,
                            final TransferSection pSection) {
        mConnector = pConnector;
        mTransferId = pTransferId;
        mPath = pPath;
        mFinalSize = pFinalSize;
        mPartSize = pPartSize;
        mMultipart = pMultipart;
        mAllowResume = pAllowResume;
        mEnableStartChecks = pEnableStartChecks;
        mDeleteBeforeUpload = pDeleteBeforeUpload;
        mMetaData = pMetaData;
        mTimeStamps = pStamps;
        mAcl = pAcl;
        mSection = pSection;
    }

    protected AbstractConnector<?, ?> getConnector() {
        return mConnector;
    }

    protected String getTransferId() {
        return mTransferId;
    }

    protected long getFinalSize() {
        return mFinalSize;
    }

    protected long getPartSize() {
        return mPartSize;
    }

    protected boolean isMultipart() {
        return mMultipart;
    }

    protected boolean isAllowResume() {
        return mAllowResume;
    }

    protected Map<String, Object> getMetaData() {
        return mMetaData;
    }

    protected StatTimes getTimeStamps() {
        return mTimeStamps;
    }

    protected TransferSection getTransferSection() {
        return mSection;
    }

    /**
     * Whether the partial file was started by this transfer's sections: same transfer unique id.
     * Always true without a section.
     */
    protected boolean sectionMatches(final PartialFile pPartial) {
        return mSection == null || Objects.equals(mSection.getTransferUniqueId(), pPartial.getTransferUniqueId());
    }

    protected abstract boolean directoryExists(URI pUri) throws IOException, HttpException;

    protected abstract void deleteFile(URI pUri) throws IOException, HttpException;

    /**
     * The partial files of the target, or null when there is none.
     */
    protected abstract PartialFile[] listAllPartial(URI pUri) throws IOException, HttpException;

    /**
     * Picks the partial file to go on with (pPartials may be null), or returns null for none.
     */
    protected abstract UploadTransfer selectPartial(PartialFile[] pPartials) throws IOException, HttpException;

    /**
     * Removes the partial file of the transfer and its parts.
     */
    protected abstract void abortTransfer(UploadTransfer pTransfer) throws IOException, HttpException;

    protected abstract UploadTransfer createUploadTransfer(URI pUri,
                                                           Map<String, Object> pMetadata,
                                                           Object pAcl,
                                                           TransferSection pSection) throws IOException, HttpException;

    @Override
    protected void runImpl() throws Throwable {
        if (mEnableStartChecks) {
            checkParentDirectory();
        }
        if (mDeleteBeforeUpload) {
            deleteFile(mPath);
        }
        final boolean starts = mSection == null || mSection.isFirst();
        UploadTransfer transfer = selectPartial(listAllPartial(mPath));
        if (transfer != null && !mAllowResume && starts) {
            if (sLog.isDebugEnabled()) {
                sLog.debug("Resume not allowed, aborting " + transfer);
            }
            abortTransfer(transfer);
            transfer = null;
        }
        if (transfer == null) {
            if (!starts) {
                throw new BaseReadJob.SourceNotReady("Upload of [" + mPath + "] not started yet by its first section (" + mSection + ")");
            }
            transfer = createUploadTransfer(mPath, mMetaData, mAcl, mSection);
        }
        mResult = transfer;
    }

    /**
     * The target's directory must exist, unless the target is at the top (its parent is the root
     * of the storage or a bucket, /bucket/).
     */
    private void checkParentDirectory() throws IOException, HttpException {
        final URI parent = mPath.resolve(".");
        int depth = 0;
        for (final String s : parent.getPath().split("/")) {
            if (s.length() > 0) {
                depth++;
            }
        }
        if (depth > 1 && !directoryExists(parent)) {
            throw new FileNotFoundException("No directory [" + parent.getPath() + "] to upload [" + mPath.getPath() + "] to");
        }
    }

    /**
     * The upload transfer created or resumed.
     */
    @Override
    public UploadTransfer getResult() {
        return mResult;
    }
}
