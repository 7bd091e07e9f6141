package solrafen.frameworks.transfer;

/**
 * A section of a transfer uploaded in several sections: the range of part numbers it sends
 * (part numbers as TransferPart indexes, the first part being 1), and the id shared by all the
 * sections of the transfer.
 */
public class TransferSection {

    private final String mTransferUniqueId;
    private final int mFirstPart;
    private final int mLastPart;

    /**
     * @param pFirstPart the first part number of this section, 1 for the first section
     * @param pLastPart the last part number of this section, included
     */
    public TransferSection(final String pTransferUniqueId, final int pFirstPart, final int pLastPart) {
        mTransferUniqueId = pTransferUniqueId;
        mFirstPart = pFirstPart;
        mLastPart = pLastPart;
    }

    public String getTransferUniqueId() {
        return mTransferUniqueId;
    }

    int getFirstPart() {
        return mFirstPart;
    }

    int getLastPart() {
        return mLastPart;
    }

    /**
     * The first section starts the transfer: it holds part 1.
     */
    public boolean isFirst() {
        return mFirstPart <= 1;
    }

    @Override
    public String toString() {
        return "section " + mTransferUniqueId + " [" + mFirstPart + ".." + mLastPart + "]";
    }
}
