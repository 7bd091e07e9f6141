package solrafen.transfer.proxy.session;

import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.transfer.proxy.tx.TrapTransfer;

/**
 * An upload request as the host hands it to a session: the transfer and the source of its bytes.
 */
public class ConfiguredUpload {

    private final TrapTransfer mTransfer;
    private final GatheringUpload mGatheringUpload;

    public ConfiguredUpload(final TrapTransfer pTransfer, final GatheringUpload pGatheringUpload) {
        mTransfer = pTransfer;
        mGatheringUpload = pGatheringUpload;
    }

    public TrapTransfer getTransfer() {
        return mTransfer;
    }

    public GatheringUpload getGatheringUpload() {
        return mGatheringUpload;
    }
}
