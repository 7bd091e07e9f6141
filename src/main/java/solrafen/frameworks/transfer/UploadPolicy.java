package solrafen.frameworks.transfer;

/**
 * How a file is uploaded.
 */
public enum UploadPolicy {
    /** One object, written in one request. */
    SINGLE,
    /** Parts of the same size (the last one shorter), joined at the end. */
    MULTIPART,
    /** Parts whose sizes may differ, joined at the end. */
    DYNAMIC
}
