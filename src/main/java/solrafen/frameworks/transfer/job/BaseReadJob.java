package solrafen.frameworks.transfer.job;

import java.io.IOException;

/**
 * A job that reads from a source. Its errors say that a read may succeed when tried again.
 */
public abstract class BaseReadJob<T> extends BaseTransferJob<T> {

    /**
     * Fewer bytes came than expected.
     */
    public static class IncompleteRead extends IOException {

        public IncompleteRead(final String pMessage) {
            super(pMessage);
        }
    }

    /**
     * What is to be read is not there yet (for instance what another section of the transfer
     * starts).
     */
    public static class SourceNotReady extends IOException {

        public SourceNotReady(final String pMessage) {
            super(pMessage);
        }
    }

    protected BaseReadJob() {
    }
}
