/*
 * Auth payload carrying API key credentials under a JSON property name built from RAX_KSKEY. The
 * Jackson 1.x annotation on the getter sets that name when serialized. The setter is private, so
 * code outside this class fills the credentials through the Builder. Equality and hashing depend
 * only on the credentials.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v2;

import solrafen.clouds.openstack.swift.cloudfiles.identity.Auth;

import org.codehaus.jackson.annotate.JsonProperty;

public class AuthV2Rackspace implements Auth
{
    /**
     * Joined with a colon and the field name on the getter, giving the JSON key
     * RAX-KSKEY:apiKeyCredentials.
     */
    public static final String RAX_KSKEY = "RAX-KSKEY";
    
    private ApiKeyCredentials mApiKeyCredentials;

    @JsonProperty(value=RAX_KSKEY+":"+"apiKeyCredentials")
    public ApiKeyCredentials getApiKeyCredentials()
    {
        return mApiKeyCredentials;
    }

    private void setApiKeyCredentials(ApiKeyCredentials pApiKeyCredentials)
    {
        mApiKeyCredentials = pApiKeyCredentials;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // mApiKeyCredentials
        result = prime * result + ((mApiKeyCredentials == null) ? 0 : mApiKeyCredentials.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AuthV2Rackspace other = (AuthV2Rackspace) obj;
        // mApiKeyCredentials
        if (mApiKeyCredentials == null)
        {
            if (other.mApiKeyCredentials != null) return false;
        }
        else if (!mApiKeyCredentials.equals(other.mApiKeyCredentials)) return false;
        return true;
    }

    public static Builder builder()
    {
        return new Builder();
    }
    
    /**
     * Wraps one fresh instance made through the implicit constructor. build() returns it and nulls
     * the field, so a second build() returns null and a later with-call throws
     * NullPointerException.
     */
    public static class Builder
    {
        private AuthV2Rackspace mDelegate;
        
        private Builder()
        {
            this (new AuthV2Rackspace());
        }
        
        private Builder(AuthV2Rackspace pDelegate)
        {
            mDelegate = pDelegate;
        }
        
        public AuthV2Rackspace build()
        {
            AuthV2Rackspace tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        /**
         * Replaces any credentials set earlier on the same builder; the last call wins.
         */
        public Builder withApiKeyCredentials(ApiKeyCredentials pApiKeyCredentials)
        {
            mDelegate.setApiKeyCredentials(pApiKeyCredentials);
            return this;
        }
    }
}
