package solrafen.transfer.proxy;

/**
 * A proxy failure with the error code it is reported under.
 */
public class TrapException extends Exception {

    private static final long serialVersionUID = 1L;

    private final TrapError mError;

    public TrapException(final TrapError pError, final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
        mError = pError;
    }

    public TrapError getError() {
        return mError;
    }
}
