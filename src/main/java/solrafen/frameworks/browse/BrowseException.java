/*
 * A checked exception that carries a BrowseErrCode with its message and optional cause. Callers
 * can branch on the kind of failure instead of parsing the text.
 */
package solrafen.frameworks.browse;

/**
 * Failure of a browse operation, with a code telling its kind.
 */
public class BrowseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Set by both constructors and never changed. It is null only if a caller passes null.
     */
    private final BrowseErrCode mBrowseErrCode;

    public BrowseException(BrowseErrCode pBrowseErrCode, String pMessage) {
        super(pMessage);
        mBrowseErrCode = pBrowseErrCode;
    }

    public BrowseException(BrowseErrCode pBrowseErrCode, String pMessage, Throwable pCause) {
        super(pMessage, pCause);
        mBrowseErrCode = pBrowseErrCode;
    }

    public BrowseErrCode getBrowseErrCode() {
        return mBrowseErrCode;
    }
}
