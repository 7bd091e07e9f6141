package solrafen.frameworks.transfer;

import java.io.IOException;
import java.io.InputStream;

/**
 * The source of the bytes of an upload: gives the bytes of any range of the file, so each write
 * job (and each retry of it) reads its own part.
 */
public interface GatheringUpload {

    /**
     * A new stream over the pLength bytes starting at pOffset of the uploaded file. The caller
     * closes it.
     */
    InputStream getStream(long pOffset, long pLength) throws IOException;
}
