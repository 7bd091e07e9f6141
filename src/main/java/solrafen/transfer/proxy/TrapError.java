package solrafen.transfer.proxy;

/**
 * Error codes the proxy reports to its clients, carried by {@link TrapException}.
 */
public enum TrapError {
    SESSION_INIT_FAILURE,
    INVALID_LOGIN_PASSWORD,
    TRANSFER_ERROR,
    TRANSFER_INIT_ERROR,
    GET_FILE_INFO_FAILED
}
