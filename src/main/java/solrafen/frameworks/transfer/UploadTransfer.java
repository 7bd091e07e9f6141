package solrafen.frameworks.transfer;

import solrafen.frameworks.io.StatTimes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A multipart upload under way: its partial file, the metadata of the final object and the parts
 * stored so far, in part number order. Part numbers are the TransferPart indexes and start at 1;
 * the lowest contiguous byte is the length of the parts 1, 2, 3... up to the first missing
 * number. Every parts array is made by newPartArray, and every change of the parts goes through
 * setParts or setFinalMultipartParts.
 */
public class UploadTransfer {

    /**
     * The number of the first part.
     */
    private static final int FIRST_PART = 1;

    private static final Comparator<TransferPart> BY_INDEX = new Comparator<TransferPart>() {
        @Override
        public int compare(final TransferPart pA, final TransferPart pB) {
            return Integer.compare(pA.getIndex(), pB.getIndex());
        }
    };

    private final PartialFile mPartialFile;
    private final Map<String, Object> mMetadata;
    private final TransferSection mSection;
    private volatile TransferPart[] mParts;
    private volatile long mLowestContiguousByte;
    private volatile String mCompletedMark;

    /**
     * @param pMetadata the metadata of the final object, kept and changed in place; null for a new
     *            map
     * @param pStamps the time stamps of the file; they travel in the metadata, the transfer does
     *            not keep them
     * @param pSection the section this transfer uploads, or null; with one, only the parts of the
     *            section are kept
     * @param pParts the parts already stored, in any order, or null
     * @param pTruncateAtLcb whether to keep only the parts up to the lowest contiguous byte
     */
    protected UploadTransfer(final PartialFile pPartialFile,
                             final Map<String, Object> pMetadata,
                             final StatTimes pStamps,
                             final TransferSection pSection,
                             final TransferPart[] pParts,
                             final boolean pTruncateAtLcb) {
        mPartialFile = pPartialFile;
        mMetadata = pMetadata == null ? new HashMap<String, Object>() : pMetadata;
        mSection = pSection;
        mParts = newPartArray(0);
        final List<TransferPart> parts = new ArrayList<TransferPart>();
        if (pParts != null) {
            for (final TransferPart p : pParts) {
                if (pSection == null || p.inSection(pSection)) {
                    parts.add(p);
                }
            }
        }
        setParts(parts.toArray(newPartArray(parts.size())), pTruncateAtLcb);
    }

    /**
     * The metadata of the final object: the map itself, not a copy.
     */
    public Map<String, Object> getMetadata() {
        return mMetadata;
    }

    public PartialFile getPartialFile() {
        return mPartialFile;
    }

    /**
     * The storage's object for the partial file, when known.
     */
    public Object getPartialObject() {
        return mPartialFile == null ? null : mPartialFile.getStorageObject();
    }

    /**
     * Makes the arrays of parts this transfer keeps and returns.
     */
    protected TransferPart[] newPartArray(final int pSize) {
        return new TransferPart[pSize];
    }

    /**
     * The parts, in part number order; never null.
     */
    public TransferPart[] getParts() {
        return mParts;
    }

    /**
     * Replaces the parts.
     * @param pTruncAtContiguousBytes whether to drop the parts after the first missing part number
     */
    public synchronized void setParts(final TransferPart[] pParts, final boolean pTruncAtContiguousBytes) {
        store(pParts, pTruncAtContiguousBytes);
    }

    /**
     * Sets the parts the final object is made of.
     */
    public synchronized void setFinalMultipartParts(final TransferPart[] pParts) {
        store(pParts, false);
    }

    /**
     * Adds a stored part, replacing a part of the same number. Safe to call from several threads.
     */
    public synchronized void addPart(final TransferPart pPart) {
        final List<TransferPart> parts = new ArrayList<TransferPart>(mParts.length + 1);
        for (final TransferPart p : mParts) {
            if (p.getIndex() != pPart.getIndex()) {
                parts.add(p);
            }
        }
        parts.add(pPart);
        setParts(parts.toArray(newPartArray(parts.size())), false);
    }

    private void store(final TransferPart[] pParts, final boolean pTruncate) {
        final TransferPart[] sorted = newPartArray(pParts == null ? 0 : pParts.length);
        if (pParts != null) {
            System.arraycopy(pParts, 0, sorted, 0, pParts.length);
        }
        Arrays.sort(sorted, BY_INDEX);
        long lcb = 0;
        int contiguous = 0;
        for (final TransferPart p : sorted) {
            if (p.getIndex() != FIRST_PART + contiguous) {
                break;
            }
            lcb += p.getLength();
            contiguous++;
        }
        if (pTruncate && contiguous < sorted.length) {
            final TransferPart[] kept = newPartArray(contiguous);
            System.arraycopy(sorted, 0, kept, 0, contiguous);
            mParts = kept;
        } else {
            mParts = sorted;
        }
        mLowestContiguousByte = lcb;
    }

    /**
     * How many bytes from the start of the file the parts cover without a gap.
     */
    public long getLowestContiguousByte() {
        return mLowestContiguousByte;
    }

    public int getPartCount() {
        return mParts.length;
    }

    /**
     * Marks the upload as completed (or not), once its final object is written.
     */
    public void setCompletedMark(final String pMark) {
        mCompletedMark = pMark;
    }

    @Override
    public String toString() {
        return "upload of " + mPartialFile + (mSection == null ? "" : ", " + mSection) + ", " + mParts.length
                + " parts, lowest contiguous byte " + mLowestContiguousByte + (mCompletedMark == null ? "" : ", completed " + mCompletedMark);
    }
}
