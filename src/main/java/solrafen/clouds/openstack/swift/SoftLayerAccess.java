/*
 * Holds the connection settings for a SoftLayer Swift store: a container name kept in the
 * inherited bucket field and a single credentials type with endpoint, user name and api key.
 * validate checks only the access type, since the credentials' own check accepts any values,
 * including all-null ones. toSafeMap masks the api key in a map form of the settings, and equals
 * and hashCode extend the inherited ones with the credentials.
 */
package solrafen.clouds.openstack.swift;

import solrafen.frameworks.remote.CloudStorageAccess;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class SoftLayerAccess extends CloudStorageAccess {

    /**
     * Only access objects with this type pass validate.
     */
    public static final String ALIAS = "softlayer-swift";

    /**
     * Map key whose value toSafeMap masks.
     */
    static final String API_KEY         = "api_key";

    private SoftLayerCredentials mCredentials;

    /**
     * Renames the inherited bucket field as the container.
     */
    protected String getContainer() {
        return super.mBucket;
    }
    
    protected void setContainer(String pContainer) {
        super.mBucket = pContainer;
    }
    
    public SoftLayerCredentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(SoftLayerCredentials pCredentials) {
        mCredentials = pCredentials;
    }
      
    /**
     * A missing credentials object is replaced by an empty one, which changes this object before
     * equals or hashCode are next used; since the credentials' validate has an empty body, the
     * type check is the only way this method fails.
     */
    protected void validate() throws IllegalStateException {
        if (!ALIAS.equals(getType())) {
            illegal("Illegal type [" + getType() +"]. Expecting [" + ALIAS + "]");
        }
        if (mCredentials == null) {
            mCredentials = new SoftLayerCredentials();
        }
        mCredentials.validate();
    }
    
    /**
     * Edits the given map in place and returns it; only a non-null api_key inside a non-null
     * "credentials" map is masked, and all other entries are left alone.
     */
    protected HashMap<String, Object> toSafeMap(HashMap<String, Object> pMap) {
        if (pMap.get("credentials") != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> creds = (Map<String, Object>) pMap.get("credentials");
            if (creds.get(API_KEY) != null) {                
                creds.put(API_KEY, "xxxxx");
            }
        }
        return pMap;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mCredentials == null) ? 0 : mCredentials.hashCode());
        return result;
    }

    /**
     * Equal only when the inherited fields match, the classes are exactly the same and the
     * credentials are both null or equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SoftLayerAccess other = (SoftLayerAccess) obj;
        if (mCredentials == null) {
            if (other.mCredentials != null) {
                return false;
            }
        } else if (!mCredentials.equals(other.mCredentials)) {
            return false;
        }
        return true;
    }

    public static class SoftLayerCredentials {
        private String mAuthenticationEndpoint;
        private String mUsername;
        private String mApiKey;

        /**
         * Empty body: no field is required here.
         */
        void validate() throws IllegalStateException {
        }

        public String getAuthenticationEndpoint() {
            return mAuthenticationEndpoint;
        }

        public void setAuthenticationEndpoint(String pAuthenticationEndpoint) {
            mAuthenticationEndpoint = pAuthenticationEndpoint;
        }

        public String getUsername() {
            return mUsername;
        }

        public void setUsername(String pUsername) {
            mUsername = pUsername;
        }

        public String getApiKey() {
            return mApiKey;
        }

        public void setApiKey(String pApiKey) {
            mApiKey = pApiKey;
        }

        /**
         * Derived flags for callers; JsonIgnore keeps them out of serialized output.
         */
        @JsonIgnore
        public boolean hasUserName() {
            return !SoftLayerAccess.isEmpty(mUsername);
        }

        @JsonIgnore
        public boolean hasApiKey() {
            return !SoftLayerAccess.isEmpty(mApiKey);
        }
        
        /**
         * Starts from 1 rather than a superclass hash, because the only superclass is Object; null
         * fields contribute 0.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mApiKey == null) ? 0 : mApiKey.hashCode());
            result = prime * result + ((mAuthenticationEndpoint == null) ? 0 : mAuthenticationEndpoint.hashCode());
            result = prime * result + ((mUsername == null) ? 0 : mUsername.hashCode());
            return result;
        }

        /**
         * Null-safe comparison of all three fields after an exact class match.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SoftLayerCredentials other = (SoftLayerCredentials) obj;
            if (mApiKey == null) {
                if (other.mApiKey != null) {
                    return false;
                }
            } else if (!mApiKey.equals(other.mApiKey)) {
                return false;
            }
            if (mAuthenticationEndpoint == null) {
                if (other.mAuthenticationEndpoint != null) {
                    return false;
                }
            } else if (!mAuthenticationEndpoint.equals(other.mAuthenticationEndpoint)) {
                return false;
            }
            if (mUsername == null) {
                if (other.mUsername != null) {
                    return false;
                }
            } else if (!mUsername.equals(other.mUsername)) {
                return false;
            }
            return true;
        }
    }
}
