/*
 * Holds a user id and password that are checked once in the public constructor and then fixed by
 * private setters. equals and hashCode use both fields, so two users with the same id but
 * different passwords differ.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v3;

/**
 * Immutable pair of user id and password. Both must be non-null and non-empty, which the public
 * constructor checks before storing either.
 */
public class User {

    private String mId;
    private String mPassword;

    /**
     * Only reached through this() in the public constructor, so every instance passes its checks.
     */
    private User() {}

    public User(final String pId, final String pPassword) {
        this();
        // The id is checked before the password. If both are bad, the message names the id.
        if (pId == null || pId.isEmpty()) {
            throw new IllegalArgumentException("Null or empty user id not allowed.");
        }
        if (pPassword == null || pPassword.isEmpty()) {
            throw new IllegalArgumentException("Null or empty password not allowed.");
        }
        setId(pId);
        setPassword(pPassword);
    }

    public String getId() {
        return mId;
    }

    private void setId(final String pId) {
        mId = pId;
    }

    public String getPassword() {
        return mPassword;
    }

    private void setPassword(final String pPassword) {
        mPassword = pPassword;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        // Hashes id then password, the same fields equals compares.
        result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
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
        // Exact class comparison: a subclass instance never equals a User.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final User other = (User) obj;
        if (mId == null) {
            if (other.mId != null) {
                return false;
            }
        } else if (!mId.equals(other.mId)) {
            return false;
        }
        if (mPassword == null) {
            if (other.mPassword != null) {
                return false;
            }
        } else if (!mPassword.equals(other.mPassword)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The password is masked so this can be logged.
        return "id [" + mId + "], password [*****]";
    }

}
