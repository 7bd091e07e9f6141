package solrafen.frameworks.remote;

/**
 * A session with a remote storage; it groups the types that describe such sessions.
 */
public interface RemoteSession {

    /**
     * What a remote session supports; a session hands it out for callers to ask.
     */
    public interface Capabilities {
    }
}
