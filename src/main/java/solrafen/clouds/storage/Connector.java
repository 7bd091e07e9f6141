package solrafen.clouds.storage;

import solrafen.frameworks.job.JobRetryHandler;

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

    /**
     * The retry handler of the jobs run for this connection.
     */
    JobRetryHandler getJobRetryHandler();
}
