package solrafen.transfer.proxy.session;

/**
 * The user a session key signs in as: the access id, and the secret key when asked for.
 */
public class UserNfo {

    private final String mAccessId;
    private final String mSecretKey;

    /**
     * @param pKey - the session key holding the credentials
     * @param pWithSecret - true to take the secret key too, false to leave it null
     */
    public UserNfo(final SessionKey pKey, final boolean pWithSecret) {
        mAccessId = pKey.getAccessId();
        mSecretKey = pWithSecret ? pKey.getSecretKey() : null;
    }

    public String getAccessId() {
        return mAccessId;
    }

    public String getSecretKey() {
        return mSecretKey;
    }
}
