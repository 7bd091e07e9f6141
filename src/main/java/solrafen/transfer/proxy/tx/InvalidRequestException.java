package solrafen.transfer.proxy.tx;

import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

/**
 * A request the proxy cannot serve: the session could not be set up, or the remote refused it.
 */
public class InvalidRequestException extends TrapException {

    private static final long serialVersionUID = 1L;

    public InvalidRequestException(final TrapError pError, final String pMessage, final Throwable pCause) {
        super(pError, pMessage, pCause);
    }
}
