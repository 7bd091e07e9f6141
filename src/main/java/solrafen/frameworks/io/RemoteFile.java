package solrafen.frameworks.io;

import java.net.URI;

/**
 * A file on a remote storage, known by its URI.
 */
public interface RemoteFile {
    URI getURI();
}
