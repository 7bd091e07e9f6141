package solrafen.clouds.storage;

/**
 * A connection to a storage service: connected before use, disconnected when done.
 */
public interface Connector {
    /**
     * Opens the connection (logs in).
     */
    void connect() throws Exception;

    /**
     * Closes the connection and releases what it holds.
     *
     * @return true when disconnected
     */
    boolean disconnect();
}
