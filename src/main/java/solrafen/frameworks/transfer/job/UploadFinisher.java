package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.UploadTransfer;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finishes a multipart upload: waits for the part jobs and fails with the error of the first one
 * that failed; otherwise adds to the transfer the stored parts it does not track yet (listed from
 * its partial file, as the parts of other sections), deletes an object already at the target, and
 * consolidates the parts into the final object through consolidateParts.
 */
public abstract class UploadFinisher extends BaseTransferJob<Void> {

    private static final Logger sLog = LoggerFactory.getLogger(UploadFinisher.class);

    private final AbstractConnector<?, ?> mConnector;
    private final UploadTransfer mUpload;
    private final BaseWriteJob<?>[] mParts;

    /**
     * @param pParts the jobs writing the parts, submitted or not
     */
    protected UploadFinisher(final AbstractConnector<?, ?> pConnector, final UploadTransfer pUpload, final BaseWriteJob<?>[] pParts) {
        mConnector = pConnector;
        mUpload = pUpload;
        mParts = pParts;
    }

    protected AbstractConnector<?, ?> getConnector() {
        return mConnector;
    }

    public UploadTransfer getUploadTransfer() {
        return mUpload;
    }

    protected abstract boolean fileExists(URI pUri) throws IOException, HttpException;

    protected abstract void deleteFile(URI pUri) throws IOException, HttpException;

    /**
     * The parts stored for the partial file.
     */
    protected abstract TransferPart[] listTransferParts(PartialFile pPartial) throws IOException, HttpException;

    /**
     * Makes the final object of the transfer's parts.
     */
    protected abstract void consolidateParts() throws Exception;

    @Override
    protected void runImpl() throws Throwable {
        final WaitForAll parts = new WaitForAll(mParts);
        parts.run();
        if (parts.getError() != null) {
            throw parts.getError();
        }
        final UploadTransfer upload = getUploadTransfer();
        final PartialFile partial = upload.getPartialFile();
        final TransferPart[] listed = listTransferParts(partial);
        if (listed != null && listed.length > 0) {
            final List<TransferPart> all = new ArrayList<TransferPart>();
            final Set<Integer> known = new HashSet<Integer>();
            for (final TransferPart p : upload.getParts()) {
                all.add(p);
                known.add(p.getIndex());
            }
            for (final TransferPart p : listed) {
                if (known.add(p.getIndex())) {
                    all.add(p);
                }
            }
            if (all.size() > upload.getPartCount()) {
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Adding " + (all.size() - upload.getPartCount()) + " listed parts to " + upload);
                }
                upload.setParts(all.toArray(new TransferPart[all.size()]), false);
            }
        }
        // An object already at the target is deleted first, so that the storage can drop what it
        // referred to; not when the partial file itself is at the target path.
        final URI target = partial.getTargetPath();
        if (!target.getPath().equals(partial.getPartialPath().getPath()) && fileExists(target)) {
            if (sLog.isDebugEnabled()) {
                sLog.debug("Deleting the object at [" + target + "] before consolidating " + upload);
            }
            deleteFile(target);
        }
        consolidateParts();
    }

    @Override
    public Void getResult() {
        return null;
    }
}
