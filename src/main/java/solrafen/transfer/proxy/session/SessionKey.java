package solrafen.transfer.proxy.session;

import java.net.URI;

/**
 * Identifies a proxy session: the remote URI and the credentials it is opened with.
 */
public class SessionKey {

    private final URI mUri;
    private final String mAccessId;
    private final String mSecretKey;

    public SessionKey(final URI pUri, final String pAccessId, final String pSecretKey) {
        mUri = pUri;
        mAccessId = pAccessId;
        mSecretKey = pSecretKey;
    }

    public URI getURI() {
        return mUri;
    }

    String getAccessId() {
        return mAccessId;
    }

    String getSecretKey() {
        return mSecretKey;
    }
}
