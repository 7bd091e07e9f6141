package solrafen.frameworks.transfer;

import java.io.IOException;
import java.net.URI;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The state of an unfinished multipart upload, kept on the storage as JSON so that a later
 * transfer can resume it: target, sizes, where the partial object and the parts are, and the
 * transfer's ids. Only the fields marked for JSON are written; the storage object it was read
 * from and the initiated date are not.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class PartialFile {

    private static final ObjectMapper sMapper = new ObjectMapper();

    @JsonProperty("targetPath")
    private URI mTargetPath;
    @JsonProperty("finalSize")
    private long mFinalSize;
    @JsonProperty("partSize")
    private long mPartSize;
    @JsonProperty("partialPath")
    private URI mPartialPath;
    @JsonProperty("partFolder")
    private URI mPartFolder;
    @JsonProperty("transferId")
    private String mTransferId;
    @JsonProperty("transferUniqueId")
    private String mTransferUniqueId;

    private long mInitiatedDate;
    private Object mStorageObject;

    /**
     * Reads a partial file of class pClass from its JSON.
     */
    protected static <T extends PartialFile> T fromJson(final byte[] pJson, final Class<T> pClass) throws IOException {
        return sMapper.readValue(pJson, pClass);
    }

    /**
     * For reading from JSON.
     */
    protected PartialFile() {
    }

    protected PartialFile(final URI pTarget,
                          final long pFinalSize,
                          final long pPartSize,
                          final URI pPartialPath,
                          final URI pPartFolder,
                          final String pTransferId) {
        mTargetPath = pTarget;
        mFinalSize = pFinalSize;
        mPartSize = pPartSize;
        mPartialPath = pPartialPath;
        mPartFolder = pPartFolder;
        mTransferId = pTransferId;
    }

    public byte[] toJsonBytes() throws IOException {
        return sMapper.writeValueAsBytes(this);
    }

    public URI getTargetPath() {
        return mTargetPath;
    }

    public URI getPartialPath() {
        return mPartialPath;
    }

    protected URI getPartFolder() {
        return mPartFolder;
    }

    public String getTransferId() {
        return mTransferId;
    }

    protected void setTransferId(final String pTransferId) {
        mTransferId = pTransferId;
    }

    /**
     * The id shared by the sections of the transfer that started this upload, or null.
     */
    public String getTransferUniqueId() {
        return mTransferUniqueId;
    }

    public void setTransferUniqueId(final String pTransferUniqueId) {
        mTransferUniqueId = pTransferUniqueId;
    }

    /**
     * When the upload was started, as given by the storage (not from the JSON).
     */
    protected void setInitiatedDate(final long pInitiatedDate) {
        mInitiatedDate = pInitiatedDate;
    }

    /**
     * The storage's object for the partial file, when known.
     */
    protected Object getStorageObject() {
        return mStorageObject;
    }

    public void setStorageObject(final Object pStorageObject) {
        mStorageObject = pStorageObject;
    }

    @Override
    public String toString() {
        return "partial [" + mPartialPath + "] of [" + mTargetPath + "], transfer [" + mTransferId + "], size " + mFinalSize
                + ", part size " + mPartSize + ", parts [" + mPartFolder + "], initiated " + mInitiatedDate;
    }
}
