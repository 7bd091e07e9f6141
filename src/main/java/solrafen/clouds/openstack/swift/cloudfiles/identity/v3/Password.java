package solrafen.clouds.openstack.swift.cloudfiles.identity.v3;

/**
 * The password method of a v3 identity: wraps the user that signs in. The public constructor
 * rejects a null user.
 */
public class Password {

    private User mUser;

    private Password() {}

    public Password(final User pUser) {
        this();
        if (pUser == null) {
            throw new IllegalArgumentException("Null user not allowed.");
        }
        setUser(pUser);
    }

    public User getUser() {
        return mUser;
    }

    private void setUser(final User pUser) {
        mUser = pUser;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mUser == null) ? 0 : mUser.hashCode());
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
        final Password other = (Password) obj;
        if (mUser == null) {
            if (other.mUser != null) {
                return false;
            }
        } else if (!mUser.equals(other.mUser)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The user prints through its own toString, which masks the password.
        return "user [" + mUser + "]";
    }

}
