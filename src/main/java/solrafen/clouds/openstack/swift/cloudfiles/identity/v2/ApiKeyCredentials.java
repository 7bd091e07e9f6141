/*
 * Holds a username and API key pair that callers cannot change once built, because both setters
 * are private. Instances come from the two-argument constructor or from the Builder, which fills
 * one private empty instance and releases it once. Equality and hashing cover both fields;
 * toString hides the key.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v2;

public class ApiKeyCredentials
{
    private String mUsername;
    private String mApiKey;
    
    // NO INSTANTIATION //
    private ApiKeyCredentials()
    {
        // NOP
    }
    
    public ApiKeyCredentials(String pUsername, String pApiKey)
    {
        setUsername(pUsername);
        setApiKey(pApiKey);
    }
    
    public String getUsername()
    {
        return mUsername;
    }

    private void setUsername(String pUsername)
    {
        mUsername = pUsername;
    }

    public String getApiKey()
    {
        return mApiKey;
    }

    private void setApiKey(String pApiKey)
    {
        mApiKey = pApiKey;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The API key is folded in before the username, the reverse of field order; with both null
        // the result is 31*31 = 961.
        result = prime * result + ((mApiKey == null) ? 0 : mApiKey.hashCode());
        result = prime * result + ((mUsername == null) ? 0 : mUsername.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ApiKeyCredentials other = (ApiKeyCredentials) obj;
        // Null-aware comparison: two nulls match, null against non-null does not; the username is
        // then checked the same way.
        if (mApiKey == null)
        {
            if (other.mApiKey != null) return false;
        }
        else if (!mApiKey.equals(other.mApiKey)) return false;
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
        // The API key is masked so printing the object exposes only the username.
        return "userName [" + mUsername + "], apiKey [" + "*****" + "]";
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Single-use: build() hands over the delegate and nulls the field, so a second build() returns
     * null and a later with-call throws NullPointerException.
     */
    public static class Builder
    {
        private ApiKeyCredentials mDelegate;

        private Builder()
        {
            this(new ApiKeyCredentials());
        }
        
        private Builder(ApiKeyCredentials pDelegate)
        {
            mDelegate = pDelegate;
        }

        public ApiKeyCredentials build()
        {
            ApiKeyCredentials tmp = mDelegate;
            // Dropping the reference keeps the returned instance from being changed through this
            // builder.
            mDelegate = null;
            return tmp;
        }

        public Builder withUsername(String pUsername)
        {
            mDelegate.setUsername(pUsername);
            return this;
        }

        public Builder withApiKey(String pApiKey)
        {
            mDelegate.setApiKey(pApiKey);
            return this;
        }
    }
}
