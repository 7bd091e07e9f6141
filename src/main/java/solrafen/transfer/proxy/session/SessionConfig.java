package solrafen.transfer.proxy.session;

/**
 * The settings of one proxy session: how many threads run its transfers' jobs.
 */
public class SessionConfig {

    private final int mTransferThreads;

    public SessionConfig(final int pTransferThreads) {
        mTransferThreads = pTransferThreads;
    }

    public int getTransferThreads() {
        return mTransferThreads;
    }

    @Override
    public String toString() {
        return "transfer-threads=" + mTransferThreads;
    }
}
