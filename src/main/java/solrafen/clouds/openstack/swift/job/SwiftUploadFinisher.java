/*
 * Supplies the Swift side of finishing an upload. The generic finisher calls back here to check,
 * list and delete stored objects and to consolidate the uploaded parts. Each of these steps goes
 * through one SwiftMultiparts helper, created lazily and bound to the session passed to the
 * constructor.
 */
package solrafen.clouds.openstack.swift.job;

import solrafen.clouds.openstack.swift.SwiftMultiparts;
import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.clouds.openstack.swift.model.SwiftPartialFile;
import solrafen.clouds.openstack.swift.model.SwiftTransferPart;
import solrafen.clouds.openstack.swift.model.SwiftUploadTransfer;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.UploadFinisher;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpException;

public class SwiftUploadFinisher extends UploadFinisher {

    private SwiftMultiparts mMultiparts;

    public SwiftUploadFinisher(final SwiftSession pConnector,
                               final SwiftUploadTransfer pUpload,
                               final BaseWriteJob<TransferPart>[] pParts) {
        super(pConnector, pUpload, pParts);
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.transfer.job.UploadFinisher#getConnector()
     */
    @Override
    protected SwiftSession getConnector() {
        // The cast holds because the constructor only accepts a SwiftSession.
        return (SwiftSession) super.getConnector();
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.transfer.job.UploadFinisher#getUploadTransfer()
     */
    @Override
    public SwiftUploadTransfer getUploadTransfer() {
        // Narrows in the same way, to the SwiftUploadTransfer type that the constructor requires.
        return (SwiftUploadTransfer) super.getUploadTransfer();
    }

    /**
     * Created on first use and reused afterwards, so every callback shares one helper.
     */
    SwiftMultiparts getMultiparts() {
        if (mMultiparts == null) {
            mMultiparts = new SwiftMultiparts(getConnector());
        }
        return mMultiparts;
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.transfer.job.UploadFinisher#deleteFile(java.net.URI)
     */
    @Override
    protected void deleteFile(final URI pUri) throws IOException, HttpException {
        getMultiparts().deleteFile(pUri);
    }

    @Override
    protected boolean fileExists(final URI pUri) throws IOException, HttpException {
        return getMultiparts().fileExists(pUri);
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.transfer.job.UploadFinisher#listTransferParts(solrafen.frameworks.transfer.PartialFile)
     */
    @Override
    protected SwiftTransferPart[] listTransferParts(final PartialFile pPartial) throws IOException, HttpException {
        // The cast expects partial files of the Swift type.
        return getMultiparts().listParts((SwiftPartialFile) pPartial);
    }

    @Override
    protected void consolidateParts() throws Exception {
        final SwiftUploadTransfer upload = getUploadTransfer();
        upload.setFinalMultipartParts(upload.getParts());
        getMultiparts().finalizeMultipartUpload(upload);
    }

}
