/*
 * Holds an access key and secret key pair that callers cannot change once built, because both
 * setters are private. Values come from the two-argument constructor or from the Builder, which
 * fills one private empty instance and hands it out. Equality and hashing cover both keys, while
 * toString hides the secret.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v2;

public class ApiAccessKeyCredentials
{
    private String mAccessKey;
    private String mSecretKey;
    
    // NO INSTANTIATION //
    private ApiAccessKeyCredentials()
    {
        // NOP
    }
    
    public ApiAccessKeyCredentials(String pAccessKey, String pSecretKey)
    {
        setAccessKey(pAccessKey);
        setSecretKey(pSecretKey);
    }
    
    public String getAccessKey()
    {
        return mAccessKey;
    }

    private void setAccessKey(String pAccessKey)
    {
        mAccessKey = pAccessKey;
    }

    public String getSecretKey()
    {
        return mSecretKey;
    }

    private void setSecretKey(String pSecretKey)
    {
        mSecretKey = pSecretKey;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Access key is mixed in first, then secret key, and each null field counts as 0; with
        // both null the result is 31*31 = 961.
        result = prime * result + ((mAccessKey == null) ? 0 : mAccessKey.hashCode());
        result = prime * result + ((mSecretKey == null) ? 0 : mSecretKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ApiAccessKeyCredentials other = (ApiAccessKeyCredentials) obj;
        // Null-aware comparison: two null keys match, a null and a non-null key do not.
        if (mAccessKey == null)
        {
            if (other.mAccessKey != null) return false;
        }
        else if (!mAccessKey.equals(other.mAccessKey)) return false;
        if (mSecretKey == null)
        {
            if (other.mSecretKey != null) return false;
        }
        else if (!mSecretKey.equals(other.mSecretKey)) return false;
        return true;
    }

    @Override
    public String toString()
    {
        // The secret is replaced by a fixed mask, so printing or logging the object shows only the
        // access key verbatim.
        return "accessKey [" + mAccessKey + "], secretKey [" + "*****" + "]";
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Mutates a single delegate in place and is meant for one use: after build(), a second build()
     * returns null and any with-call throws NullPointerException.
     */
    public static class Builder
    {
        private ApiAccessKeyCredentials mDelegate;

        private Builder()
        {
            this(new ApiAccessKeyCredentials());
        }
        
        private Builder(ApiAccessKeyCredentials pDelegate)
        {
            mDelegate = pDelegate;
        }

        public ApiAccessKeyCredentials build()
        {
            ApiAccessKeyCredentials tmp = mDelegate;
            // Clearing the field stops this builder from altering an instance that has already
            // been returned.
            mDelegate = null;
            return tmp;
        }

        public Builder withAccessKey(String pAccessKey)
        {
            mDelegate.setAccessKey(pAccessKey);
            return this;
        }

        public Builder withSecretKey(String pSecretKey)
        {
            mDelegate.setSecretKey(pSecretKey);
            return this;
        }
    }
}
