package solrafen.frameworks.job;

/**
 * Turns an error of a storage call into the error reported to the client of a transfer.
 */
public interface ErrorTranslator {

    /**
     * Returns the error to report for pError, which may be pError itself.
     */
    Throwable translate(Throwable pError);
}
