package solrafen.frameworks.browse;

/**
 * The kind of failure a BrowseException reports.
 */
public enum BrowseErrCode {
    PATH_ALREADY_EXISTS,
    SESSION_AUTHENTICATION_FAILURE,
    NO_SUCH_FILE_OR_DIRECTORY,
    IO_ERROR,
    DIRECTORY_NOT_EMPTY,
    SESSION_OPERATION_ERROR,
    NO_PARENT_DIRECTORY
}
