/*
 * Auth payload pairing password credentials with a tenant id. Both setters are private, so outside
 * this class values are set only through the Builder, which fills one instance and then gives up
 * its reference to it. Equality uses exact runtime class and both fields, so this type never
 * equals the tenant-name variant even when it holds the same credentials.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v2;

import solrafen.clouds.openstack.swift.cloudfiles.identity.Auth;

public class AuthV2WithTenantId implements Auth
{
    private PasswordCredentials mPasswordCredentials;
    private String mTenantId;

    public PasswordCredentials getPasswordCredentials()
    {
        return mPasswordCredentials;
    }

    private void setPasswordCredentials(PasswordCredentials pPasswordCredentials)
    {
        mPasswordCredentials = pPasswordCredentials;
    }

    public String getTenantId()
    {
        return mTenantId;
    }

    private void setTenantId(String pTenantId)
    {
        mTenantId = pTenantId;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // mPasswordCredentials
        result = prime * result + ((mPasswordCredentials == null) ? 0 : mPasswordCredentials.hashCode());
        // mTenantId
        result = prime * result + ((mTenantId == null) ? 0 : mTenantId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AuthV2WithTenantId other = (AuthV2WithTenantId) obj;
        // mPasswordCredentials
        if (mPasswordCredentials == null)
        {
            if (other.mPasswordCredentials != null) return false;
        }
        else if (!mPasswordCredentials.equals(other.mPasswordCredentials)) return false;
        // mTenantId
        if (mTenantId == null)
        {
            if (other.mTenantId != null) return false;
        }
        else if (!mTenantId.equals(other.mTenantId)) return false;
        return true;
    }

    public static Builder builder()
    {
        return new Builder();
    }
    
    /**
     * Single-use builder around one instance made by the implicit constructor; after build(), a
     * second build() returns null and any with-call throws NullPointerException.
     */
    public static class Builder
    {
        private AuthV2WithTenantId mDelegate;
        
        private Builder()
        {
            this (new AuthV2WithTenantId());
        }
        
        private Builder(AuthV2WithTenantId pDelegate)
        {
            mDelegate = pDelegate;
        }
        
        public AuthV2WithTenantId build()
        {
            AuthV2WithTenantId tmp = mDelegate;
            // Nulling the field means the returned object cannot be changed later through this
            // builder.
            mDelegate = null;
            return tmp;
        }

        public Builder withPasswordCredentials(PasswordCredentials pPasswordCredentials)
        {
            mDelegate.setPasswordCredentials(pPasswordCredentials);
            return this;
        }

        /**
         * Overwrites any tenant id set earlier on this builder; null is stored as given.
         */
        public Builder withTenantId(String pTenantId)
        {
            mDelegate.setTenantId(pTenantId);
            return this;
        }
    }
}
