package solrafen.frameworks.transfer.proc;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;

/**
 * One write to the storage, run by a write job: the job hands it the stream of the bytes to write,
 * then calls it; a retry hands it a new stream and calls it again.
 */
public interface WriteCall<T> {

    /**
     * Sets the stream call() writes from.
     */
    void setStream(InputStream pStream);

    /**
     * Writes the bytes of the stream and returns what was written.
     */
    T call() throws HttpException, IOException;

    /**
     * The error to report for a failure of this call (null for null).
     */
    Throwable translate(Throwable pError);
}
