/*
 * Supplies the Swift-specific steps of starting an upload. These are: finding an earlier partial
 * file for the target, deciding whether it can be resumed, removing leftover parts, and creating a
 * new partial. listAllPartial feeds selectPartial, which returns either a resumable
 * SwiftUploadTransfer or null, while createUploadTransfer builds a fresh one. In a sectioned
 * upload, a partial that does not match the current section is deleted only by the first section.
 * A later section that finds the partial but no parts returns null and keeps waiting.
 */
package solrafen.clouds.openstack.swift.job;

import solrafen.clouds.openstack.swift.SwiftMultiparts;
import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.clouds.openstack.swift.model.SwiftPartialFile;
import solrafen.clouds.openstack.swift.model.SwiftTransferPart;
import solrafen.clouds.openstack.swift.model.SwiftUploadTransfer;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.UploadStarter;

import com.rackspacecloud.client.cloudfiles.FilesObject;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwiftUploadStarter extends UploadStarter {

    private final static Logger sLog = LoggerFactory.getLogger(SwiftUploadStarter.class);

    private SwiftMultiparts mMultiparts = null;

    public SwiftUploadStarter(final SwiftSession pConnector,
                              final String pTransferId,
                              final URI pPath,
                              final long pFinalSize,
                              final int pChunkSize,
                              final long pPartSize,
                              final boolean pMultipart,
                              final boolean pAllowResume,
                              final boolean pEnableStartchecks,
                              final boolean pDeleteBeforeUpload,
                              final Map<String, Object> pMetaData,
                              final StatTimes pStamps,
                              final Object pAcl,
                              final TransferSection pSection) {
        super(pConnector,
                pTransferId,
                pPath,
                pFinalSize,
                pChunkSize,
                pPartSize,
                pMultipart,
                pAllowResume,
                pEnableStartchecks,
                pDeleteBeforeUpload,
                pMetaData,
                pStamps,
                pAcl,
                pSection);
    }

    @Override
    protected SwiftSession getConnector() {
        return (SwiftSession) super.getConnector();
    }

    /**
     * Created lazily and then shared by every storage call this starter makes through it.
     */
    SwiftMultiparts getMultiparts() {
        if (mMultiparts == null) {
            mMultiparts = new SwiftMultiparts(getConnector());
        }
        return mMultiparts;
    }

    @Override
    protected boolean directoryExists(final URI pUri) throws IOException, HttpException {
        return getMultiparts().directoryExists(pUri);
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.transfer.job.UploadStarter#deleteFile(java.net.URI)
     */
    @Override
    protected void deleteFile(final URI pUri) throws IOException, HttpException {
        getMultiparts().deleteFile(pUri);
    }

    /**
     * Looks up the single partial for the target using the final size and the part size. The
     * result is either a one-element array, or null when no partial is found.
     */
    @Override
    protected PartialFile[] listAllPartial(final URI pUri) throws IOException, HttpException {
        final SwiftPartialFile result = getMultiparts().getPartialFile(pUri,
                getFinalSize(),
                getPartSize());
        return result == null ? null : new SwiftPartialFile[] { result };
    }

    // Deletes the existing parts of this section that are not among the selected ones
    void deleteUnselectedParts(final SwiftPartialFile pPartial, final SwiftTransferPart[] pExisting, final SwiftTransferPart[] pSelected) throws IOException, HttpException {
        // When no parts were listed there is nothing to remove. Otherwise pSelected must be
        // non-null, since its length is logged and its items are copied.
        if (pExisting == null) {
            return;
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Deleting unselected parts. Selected [" + pSelected.length + "] / existing [" + pExisting.length + "] parts for " + "section [" + getTransferSection() + "]");
        }
        final FilesObject upload = pPartial.getStorageObject();
        // The HashSet lookup relies on SwiftTransferPart equality, so a selected part matches an
        // existing one by equals, not by identity.
        final HashSet<SwiftTransferPart> selected = new HashSet<SwiftTransferPart>();
        selected.addAll(Arrays.asList(pSelected));
        for (final SwiftTransferPart p : pExisting) { // NOPMD
            if (!selected.contains(p)) {
                // With no section, every unselected part is deleted. With a section, only parts
                // inside that section are deleted and parts of other sections are left in place.
                if (getTransferSection() == null || p.inSection(getTransferSection())) {
                    getConnector().deleteObject(upload.getContainer(), p.getPartName(), false);
                }
            }
        }
    }

    /**
     * Deletes the partial's own object from its container. pDeleteParts is passed through, so the
     * caller decides whether the parts are deleted as well.
     */
    void deletePartial(final SwiftPartialFile pPartial, final boolean pDeleteParts) throws IOException, HttpException {
        final FilesObject upload = pPartial.getStorageObject();
        getConnector().deleteObject(upload.getContainer(), upload.getName(), pDeleteParts);
    }

    @Override
    protected UploadTransfer selectPartial(final PartialFile[] pPartials) throws IOException, HttpException {
        // No earlier partial means there is nothing to resume.
        if (pPartials == null || pPartials.length == 0) {
            if (sLog.isDebugEnabled()) {
                sLog.debug("No partial to select");
            }
            return null;
        }

        // Only a single partial is supported; receiving more throws IllegalArgumentException.
        if (pPartials.length > 1) {
            throw new IllegalArgumentException("Only one partial file is possible, not [" + pPartials.length + "]");
        }

        final SwiftPartialFile partial = (SwiftPartialFile) pPartials[0];

        if (sLog.isDebugEnabled()) {
            sLog.debug("Selected partial [" + partial + "]");
        }

        // A partial that does not match this section is never resumed. Only the first section
        // deletes it together with its parts; other sections just return null.
        if (getTransferSection() != null) {
            if (!sectionMatches(partial)) {
                if (getTransferSection().isFirst()) {
                    deletePartial(partial, true);
                }
                return null;
            }
        }

        final SwiftTransferPart[] parts = getMultiparts().listParts(partial);
        if (sLog.isDebugEnabled()) {
            final int len = parts == null ? 0 : parts.length;
            sLog.debug("select-partial retrieved [" + len + "] parts");
        }

        // A later section that may resume but finds the partial with zero parts returns null
        // instead of building a transfer. For example, a non-first section that lists no parts
        // logs that it is still waiting.
        if (getTransferSection() != null && !getTransferSection().isFirst() && isAllowResume() && (parts == null || parts.length == 0)) {
            if (sLog.isDebugEnabled()) {
                sLog.debug("Partial found but no part found, still waiting (section [" + getTransferSection() + "]).");
            }
            return null;
        }

        // Existing parts are handed to the transfer only when resuming is allowed, and the last
        // argument is true exactly when there is no section. After this, any existing parts the
        // transfer did not keep are deleted.
        final SwiftUploadTransfer result = new SwiftUploadTransfer(partial, getMetaData(), getTimeStamps(), getTransferSection(), isAllowResume() ? parts : null, getTransferSection() == null);
        if (isAllowResume() && sLog.isDebugEnabled()) {
            sLog.debug("Resume at [" + result.getLowestContiguousByte() + "] with [" + result.getPartCount() + "] parts.");
        }

        // Section resume: take only the one from this section
        deleteUnselectedParts(partial, parts, result.getParts());

        return result;
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.transfer.job.UploadStarter#abortTransfer(solrafen.frameworks.transfer.UploadTransfer)
     */
    @Override
    protected void abortTransfer(final UploadTransfer pTransfer) throws IOException, HttpException {
        // Aborting removes the partial together with its parts in one call.
        deletePartial(((SwiftUploadTransfer) pTransfer).getPartialFile(), true);
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.transfer.job.UploadStarter#createUploadTransfer(java.net.URI, java.util.Map, java.lang.Object, solrafen.frameworks.transfer.TransferSection)
     */
    @Override
    protected SwiftUploadTransfer createUploadTransfer(final URI pUri,
                                                       final Map<String, Object> pMetadata,
                                                       final Object pAcl,
                                                       final TransferSection pSection) throws IOException, HttpException {
        // For a multipart upload, the helper starts it using the transfer id and the starter's own
        // transfer section. Otherwise a partial file is created from the session's partial
        // extension and segments directory. Both paths use the final size and the part size.
        final SwiftPartialFile partial = isMultipart() ? getMultiparts().startMultipartUpload(pUri, null, pMetadata, getFinalSize(),
                getPartSize(),
                getTransferId(),
                getTransferSection())
                : SwiftPartialFile.createPartialFile(pUri,
                getConnector().getPartialExt(),
                getConnector().getSegmentsDirectory(),
                getFinalSize(),
                getPartSize(),
                getTransferId());
        // Built with the four-argument constructor, without the part list and section flag that
        // selectPartial passes when resuming.
        return new SwiftUploadTransfer(partial, pMetadata, getTimeStamps(), getTransferSection());
    }

    @Override
    public SwiftUploadTransfer getResult() {
        return (SwiftUploadTransfer) super.getResult();
    }

}
