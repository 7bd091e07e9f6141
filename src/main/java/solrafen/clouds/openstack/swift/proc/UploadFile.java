/*
 * Sends a whole file to Swift as one object. The constructor hands the session, error translator,
 * destination URI and size to UploadFileCall and keeps the ACL and metadata. call() then passes
 * the base class's stream, URI and size, together with those two values, to SwiftSession.upload
 * and returns the FilesObject it gets back.
 */
package solrafen.clouds.openstack.swift.proc;

import solrafen.clouds.openstack.swift.SwiftAcl;
import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.UploadFileCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import com.rackspacecloud.client.cloudfiles.FilesObject;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * Uploads a whole file to Swift as a single object.
 */
public class UploadFile extends UploadFileCall<FilesObject, HttpException>
                        implements  WriteCall<FilesObject> {

    /**
     * Handed to upload unchanged; SwiftProxySession builds this call with null here.
     */
    private final SwiftAcl mSwiftAcl;
    private final Map<String, Object> mMetadata;

    public UploadFile(SwiftSession         pSession,
                      ErrorTranslator      pTranslator,
                      URI                  pDestURI,
                      long                 pSize,
                      SwiftAcl             pSwiftAcl,
                      Map<String, Object>  pMetadata) {
        super(pSession, pTranslator, pDestURI, pSize);
        mSwiftAcl = pSwiftAcl;
        mMetadata = pMetadata;
    }

    @Override
    protected SwiftSession getConnector() {
        return (SwiftSession)super.getConnector();
    }

    /**
     * Execute this request.
     * @return The uploaded file.
     * @throws HttpException
     * @throws IOException
     */
    @Override
    public FilesObject call() throws HttpException, IOException {

            // Exceptions from upload are not caught here, so an HttpException or IOException
            // reaches whoever runs call().
            return getConnector().upload(getStream(),
                                         getUri(),
                                         getSize(),
                                         mSwiftAcl,
                                         mMetadata);
    }


}
