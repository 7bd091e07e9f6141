/*
 * Holds an access key and secret key pair, checked to be non-empty when constructed and read only
 * through getters afterwards, because both setters are private. Equality and hashing use both
 * keys, and the text form hides the secret.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v3;

public class AccessKey {

    private String mAccessKey;
    private String mSecretKey;

    private AccessKey() {}

    /**
     * Checks the access key first, then the secret. Either one null or empty throws
     * IllegalArgumentException, so an instance built here carries two non-empty strings.
     */
    public AccessKey(final String pAccessKey, final String pSecretKey) {
        this();
        if (pAccessKey == null || pAccessKey.isEmpty()) {
            throw new IllegalArgumentException("Null or empty access key not allowed.");
        }
        if (pSecretKey == null || pSecretKey.isEmpty()) {
            throw new IllegalArgumentException("Null or empty secret key not allowed.");
        }
        setAccessKey(pAccessKey);
        setSecretKey(pSecretKey);
    }

    public String getAccessKey() {
        return mAccessKey;
    }

    private void setAccessKey(final String pAccessKey) {
        mAccessKey = pAccessKey;
    }

    public String getSecretKey() {
        return mSecretKey;
    }

    private void setSecretKey(final String pSecretKey) {
        mSecretKey = pSecretKey;
    }

    /**
     * Folds both key hashes with the usual 31 multiplier, so two objects that equals treats as the
     * same pair produce the same hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAccessKey == null) ? 0 : mAccessKey.hashCode());
        result = prime * result + ((mSecretKey == null) ? 0 : mSecretKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AccessKey other = (AccessKey) obj;
        if (mAccessKey == null) {
            if (other.mAccessKey != null) {
                return false;
            }
        } else if (!mAccessKey.equals(other.mAccessKey)) {
            return false;
        }
        if (mSecretKey == null) {
            if (other.mSecretKey != null) {
                return false;
            }
        } else if (!mSecretKey.equals(other.mSecretKey)) {
            return false;
        }
        return true;
    }

    /**
     * The secret is replaced by a fixed mask, so logging an instance never prints it.
     */
    @Override
    public String toString() {
        return "accessKey [" + mAccessKey + "], secretKey [*****]";
    }

}
