package solrafen.frameworks.transfer;

/**
 * One stored part of a multipart upload: its part number (the index, 1 for the first part), its
 * length and its name on the storage. Parts are equal when all three are.
 */
public class TransferPart {

    private final int mIndex;
    private final long mLength;
    private final String mName;

    protected TransferPart(final int pIndex, final long pLength, final String pName) {
        mIndex = pIndex;
        mLength = pLength;
        mName = pName;
    }

    public int getIndex() {
        return mIndex;
    }

    long getLength() {
        return mLength;
    }

    public String getPartName() {
        return mName;
    }

    /**
     * Whether this part's number is in the section's range.
     */
    public boolean inSection(final TransferSection pSection) {
        return mIndex >= pSection.getFirstPart() && mIndex <= pSection.getLastPart();
    }

    @Override
    public boolean equals(final Object pOther) {
        if (this == pOther) {
            return true;
        }
        if (pOther == null || pOther.getClass() != getClass()) {
            return false;
        }
        final TransferPart o = (TransferPart) pOther;
        return mIndex == o.mIndex && mLength == o.mLength && (mName == null ? o.mName == null : mName.equals(o.mName));
    }

    @Override
    public int hashCode() {
        return 31 * (31 * mIndex + Long.hashCode(mLength)) + (mName == null ? 0 : mName.hashCode());
    }

    @Override
    public String toString() {
        return "part " + mIndex + " [" + mName + "], " + mLength + " bytes";
    }
}
