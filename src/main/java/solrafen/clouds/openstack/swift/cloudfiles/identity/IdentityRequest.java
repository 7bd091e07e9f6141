/*
 * Wraps one Auth value, so two requests compare and hash by that value alone. Equality also
 * requires the exact same runtime class, so a subclass instance never equals a plain
 * IdentityRequest holding the same Auth.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity;

public class IdentityRequest
{
    private Auth mAuth;

    // NO INSTANTIATION //
    protected IdentityRequest()
    {
        // NOP
    }

    /**
     * Stores pAuth as given, including null; nothing here validates it.
     */
    public IdentityRequest(Auth pAuth)
    {
        setAuth(pAuth);
    }
    
    public Auth getAuth()
    {
        return mAuth;
    }

    protected void setAuth(Auth pAuth)
    {
        mAuth = pAuth;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null Auth contributes 0, so a request without auth hashes to 31*1+0 = 31.
        result = prime * result + ((mAuth == null) ? 0 : mAuth.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        IdentityRequest other = (IdentityRequest) obj;
        if (mAuth == null)
        {
            if (other.mAuth != null) return false;
        }
        else if (!mAuth.equals(other.mAuth)) return false;
        return true;
    }
}
