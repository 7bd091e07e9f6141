/*
 * Holds a username and password that are set once, through the public constructor or a single-use
 * Builder. The setters are private, so nothing outside changes a built instance. Equality and
 * hashing use both fields, with null matching null, and toString masks the password.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v2;

/**
 * Username and password pair, set only through the constructor or the Builder.
 */
public class PasswordCredentials
{
    private String mUsername;
    private String mPassword;
    
    // NO INSTANTIATION //
    private PasswordCredentials()
    {
        // NOP
    }
    
    /**
     * No checks: null or empty values are stored as given.
     */
    public PasswordCredentials(String pUsername, String pPassword)
    {
        setUsername(pUsername);
        setPassword(pPassword);
    }
    
    public String getUsername()
    {
        return mUsername;
    }

    private void setUsername(String pUsername)
    {
        mUsername = pUsername;
    }

    public String getPassword()
    {
        return mPassword;
    }

    private void setPassword(String pPassword)
    {
        mPassword = pPassword;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Mixes password then username, the same two fields equals compares, so equal objects hash
        // alike.
        result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
        result = prime * result + ((mUsername == null) ? 0 : mUsername.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // Compares exact classes, so an instance of a subclass never equals a plain
        // PasswordCredentials.
        if (getClass() != obj.getClass()) return false;
        PasswordCredentials other = (PasswordCredentials) obj;
        if (mPassword == null)
        {
            if (other.mPassword != null) return false;
        }
        else if (!mPassword.equals(other.mPassword)) return false;
        if (mUsername == null)
        {
            if (other.mUsername != null) return false;
        }
        else if (!mUsername.equals(other.mUsername)) return false;
        return true;
    }

    @Override
    public String toString()
    {
        // The password is masked so it is never printed. A null username shows as "null".
        return "username [" + mUsername + "], password [" + "*****" + "]";
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * The instance being filled. Each with... call writes into it directly.
         */
        private PasswordCredentials mDelegate;

        /**
         * Private, so a Builder is only obtained through builder().
         */
        private Builder()
        {
            this(new PasswordCredentials());
        }
        
        private Builder(PasswordCredentials pDelegate)
        {
            mDelegate = pDelegate;
        }

        public PasswordCredentials build()
        {
            PasswordCredentials tmp = mDelegate;
            // Single-use builder. After build() with... calls throw NullPointerException and a
            // second build() returns null.
            mDelegate = null;
            return tmp;
        }

        public Builder withUsername(String pUsername)
        {
            mDelegate.setUsername(pUsername);
            return this;
        }

        public Builder withPassword(String pPassword)
        {
            mDelegate.setPassword(pPassword);
            return this;
        }
    }
}
