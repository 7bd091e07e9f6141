package solrafen.frameworks.transfer.job;

import solrafen.frameworks.job.BaseJob;

/**
 * A job of a transfer: initializeTransfer once (where the job sets its retry handler), then runImpl,
 * run again while the retry handler says so.
 */
public abstract class BaseTransferJob<T> extends BaseJob<T> {

    protected BaseTransferJob() {
    }

    @Override
    protected final void initialize() throws Exception {
        initializeTransfer();
    }

    /**
     * Called once, before the first execution. Does nothing by default.
     */
    protected void initializeTransfer() throws Exception {
    }
}
