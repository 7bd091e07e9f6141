/*
 * Auth payload pairing password credentials with a tenant name, in the same shape as the tenant-id
 * variant with a name in place of the id. Setters are private, so outside code fills instances
 * through the Builder, which releases its one instance on build(). Because equals checks exact
 * runtime class, an instance never equals a tenant-id payload, even with identical credentials and
 * matching strings.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v2;

import solrafen.clouds.openstack.swift.cloudfiles.identity.Auth;

public class AuthV2WithTenantName implements Auth
{
    private PasswordCredentials mPasswordCredentials;
    private String mTenantName;

    public PasswordCredentials getPasswordCredentials()
    {
        return mPasswordCredentials;
    }

    private void setPasswordCredentials(PasswordCredentials pPasswordCredentials)
    {
        mPasswordCredentials = pPasswordCredentials;
    }

    public String getTenantName()
    {
        return mTenantName;
    }

    private void setTenantName(String pTenantName)
    {
        mTenantName = pTenantName;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // mPasswordCredentials
        result = prime * result + ((mPasswordCredentials == null) ? 0 : mPasswordCredentials.hashCode());
        // mTenantName
        result = prime * result + ((mTenantName == null) ? 0 : mTenantName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AuthV2WithTenantName other = (AuthV2WithTenantName) obj;
        // mPasswordCredentials
        if (mPasswordCredentials == null)
        {
            if (other.mPasswordCredentials != null) return false;
        }
        else if (!mPasswordCredentials.equals(other.mPasswordCredentials)) return false;
        // mTenantName
        if (mTenantName == null)
        {
            if (other.mTenantName != null) return false;
        }
        else if (!mTenantName.equals(other.mTenantName)) return false;
        return true;
    }

    public static Builder builder()
    {
        return new Builder();
    }
    
    /**
     * One-shot builder: build() returns the delegate and clears it, so reuse gives null from
     * build() or a NullPointerException from a with-call.
     */
    public static class Builder
    {
        private AuthV2WithTenantName mDelegate;
        
        private Builder()
        {
            this (new AuthV2WithTenantName());
        }
        
        private Builder(AuthV2WithTenantName pDelegate)
        {
            mDelegate = pDelegate;
        }
        
        public AuthV2WithTenantName build()
        {
            AuthV2WithTenantName tmp = mDelegate;
            // Clearing the reference keeps the built object from being changed later through this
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
         * Replaces any earlier tenant name on the same builder; the last value set is the one
         * built.
         */
        public Builder withTenantName(String pTenantName)
        {
            mDelegate.setTenantName(pTenantName);
            return this;
        }
    }
}
