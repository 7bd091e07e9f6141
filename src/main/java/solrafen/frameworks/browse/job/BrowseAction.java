package solrafen.frameworks.browse.job;

/**
 * A browse operation run as an action: execute starts it and waits for its end.
 */
public interface BrowseAction<V> {

    /**
     * Runs the action and waits until it has ended. Returns its result, or throws the error it
     * failed with.
     */
    V execute() throws Exception;
}
