/*
 * Pairs access-key credentials with a tenant id as an Auth payload. Unlike the other Auth types
 * shown, it has a public no-argument constructor and public setters, so instances stay mutable
 * after creation. Changing a field after the object is placed in a hashed collection changes its
 * hash code, and lookups can then miss it.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v2;

import solrafen.clouds.openstack.swift.cloudfiles.identity.Auth;

public class AuthApiAccessKeyCredentials implements Auth
{
    private ApiAccessKeyCredentials mApiAccessKeyCredentials;
    private String mTenantId;

    public AuthApiAccessKeyCredentials()
    {
        // NOP
    }
    
    /**
     * Leaves the tenant id null; set it afterwards through setTenantId.
     */
    public AuthApiAccessKeyCredentials(ApiAccessKeyCredentials pApiAccessKeyCredentials)
    {
        setApiAccessKeyCredentials(pApiAccessKeyCredentials);
    }

    public ApiAccessKeyCredentials getApiAccessKeyCredentials()
    {
        return mApiAccessKeyCredentials;
    }

    public void setApiAccessKeyCredentials(ApiAccessKeyCredentials pApiAccessKeyCredentials)
    {
        mApiAccessKeyCredentials = pApiAccessKeyCredentials;
    }

    public String getTenantId()
    {
        return mTenantId;
    }

    public void setTenantId(String pTenantId)
    {
        mTenantId = pTenantId;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Relies on the credentials' own hashCode, which covers both access and secret keys; with
        // both fields null the result is 961.
        result = prime * result + ((mApiAccessKeyCredentials == null) ? 0 : mApiAccessKeyCredentials.hashCode());
        result = prime * result + ((mTenantId == null) ? 0 : mTenantId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AuthApiAccessKeyCredentials other = (AuthApiAccessKeyCredentials) obj;
        // Credentials are compared through their own equals, so a different secret key alone makes
        // two instances unequal.
        if (mApiAccessKeyCredentials == null)
        {
            if (other.mApiAccessKeyCredentials != null) return false;
        }
        else if (!mApiAccessKeyCredentials.equals(other.mApiAccessKeyCredentials)) return false;
        if (mTenantId == null)
        {
            if (other.mTenantId != null) return false;
        }
        else if (!mTenantId.equals(other.mTenantId)) return false;
        return true;
    }
}
