/*
 * Uploads one part of a multipart Swift upload. The constructor passes the session, translator,
 * upload record, block index and part length to UploadPartCall. call() builds a SwiftMultiparts
 * helper over the session, sends the stream as one part, and then records the returned
 * SwiftTransferPart on the same SwiftUploadTransfer that the caller supplied as the upload.
 */
package solrafen.clouds.openstack.swift.proc;

import solrafen.clouds.openstack.swift.SwiftMultiparts;
import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.clouds.openstack.swift.model.SwiftTransferPart;
import solrafen.clouds.openstack.swift.model.SwiftUploadTransfer;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.UploadPartCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import com.rackspacecloud.client.cloudfiles.FilesObject;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Uploads one part of a multipart Swift upload and records it on the upload.
 */
public class UploadMultipartPart extends UploadPartCall<FilesObject,HttpException>
                                 implements  WriteCall<SwiftTransferPart> {

    /**
     * pDestBlock is zero-based, so call() sends block 0 as part 1.
     */
    public UploadMultipartPart(final SwiftSession pSession,
                               final ErrorTranslator pTranslator,
                               final SwiftUploadTransfer pUpload,
                               final int pDestBlock,
                               final long pSize) {
        super(pSession, pTranslator, pUpload, pDestBlock, pSize);
    }

    @Override
    protected SwiftSession getConnector() {
        return (SwiftSession)super.getConnector();
    }

    @Override
    protected SwiftUploadTransfer getUpload() {
        return (SwiftUploadTransfer)super.getUpload();
    }

    @Override
    public SwiftTransferPart call() throws HttpException, IOException {
        final SwiftMultiparts mparts = new SwiftMultiparts(getConnector());
        // Part numbers are 1-based
        SwiftTransferPart result = mparts.uploadMultipartPart(getUpload(),
                                                                 getPartIndex() + 1,
                                                                 getStream(),
                                                                 getSize());
        // The part is added only after its upload returns, so a part whose upload throws is never
        // recorded on the upload.
        getUpload().addPart(result);
        return result;
    }
}
