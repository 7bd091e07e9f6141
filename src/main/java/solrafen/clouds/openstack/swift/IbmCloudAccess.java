/*
 * Holds the connection settings for an IBM Cloud Swift store: a container name kept in the
 * inherited bucket field and one of two credential kinds, chosen during JSON binding by a "type"
 * property. validate checks the access type, falls back to SimpleAuth credentials when none were
 * given and then lets the credential object check its own required fields. toSafeMap masks secret
 * values in a map form of the settings, and equals and hashCode extend the inherited ones with the
 * credentials.
 */
package solrafen.clouds.openstack.swift;

import solrafen.frameworks.remote.CloudStorageAccess;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class IbmCloudAccess extends CloudStorageAccess {

    /**
     * Only access objects whose type equals this value pass validate.
     */
    public static final String ALIAS = "ibm-swift";
    public static final String  V3_ENDPOINT = "/v3/auth/tokens";

    /**
     * Names matched against the credentials' "type" property to pick the subclass in the
     * JsonSubTypes mapping below.
     */
    static final String TYPE_V1        = "v1";
    static final String TYPE_KEYSTONE_V3 = "keystone_v3";
    /**
     * Map keys whose values toSafeMap masks.
     */
    static final String API_KEY         = "api_key";
    static final String PASSWORD        = "password";

    /**
     * Null until set or until validate installs a default SimpleAuth.
     */
    private IbmCloudCredentials mCredentials;

    
    /**
     * The container is stored in the inherited bucket field; these accessors only rename it.
     */
    String getBucket() {
        return super.mBucket;
    }
    
    void setBucket(String pContainer) {
        super.mBucket = pContainer;
    }

    public IbmCloudCredentials getCredentials() {
        return mCredentials;
    }

    void setCredentials(IbmCloudCredentials pCredentials) {
        mCredentials = pCredentials;
    }
      
    /**
     * After the inherited parsing, a non-null container is put in front of the path, e.g.
     * container "docs" and path "/a/b" give "/docs/a/b".
     */
    @Override
    protected void takeValuesFrom(URI pUri) {
        super.takeValuesFrom(pUri);
                
        if (mBucket != null) {
            //Append the container name to the path
            setPath("/" + mBucket + getPath());
        }
    }

    /**
     * Throws IllegalStateException, via illegal or from the credentials, on the first problem
     * found: a wrong type first, then any field the credential kind requires. Filling in a default
     * SimpleAuth changes this object, so a later equals or hashCode sees those credentials.
     */
    protected void validate() throws IllegalStateException {
        if (!ALIAS.equals(getType())) {
            illegal("Illegal type [" + getType() +"]. Expecting [" + ALIAS + "]");
        }
        if (mCredentials == null) {           
            mCredentials = new SimpleAuth();
        }
        mCredentials.validate();
    }
    
    /**
     * Edits the given map in place and returns it: inside a non-null "credentials" map, non-null
     * api_key and password values are replaced by a fixed mask, while absent or null ones stay as
     * they are, so no key is added.
     */
    protected HashMap<String, Object> toSafeMap(HashMap<String, Object> pMap) {
        if (pMap.get("credentials") != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> creds = (Map<String, Object>) pMap.get("credentials");
            if (creds.get(API_KEY) != null) {                
                creds.put(API_KEY, "xxxxx");
            }
            if (creds.get(PASSWORD) != null) {
                creds.put(PASSWORD, "xxxxx");
            }            
        }
        return pMap;
    }
    
    /**
     * Combines the inherited hash with the credentials' hash using the usual 31 multiplier; null
     * credentials contribute 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mCredentials == null) ? 0 : mCredentials.hashCode());
        return result;
    }

    /**
     * Equal only when the inherited fields match, both objects have exactly the same class and the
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
        IbmCloudAccess other = (IbmCloudAccess) obj;
        if (mCredentials == null) {
            if (other.mCredentials != null) {
                return false;
            }
        } else if (!mCredentials.equals(other.mCredentials)) {
            return false;
        }
        return true;
    }

    /**
     * Jackson reads the "type" property to pick SimpleAuth for "v1" or KeystoneV3 for
     * "keystone_v3"; visible = true keeps that property available for binding into the type field
     * as well. Credential equality starts from the type value, and each subclass then adds its own
     * fields.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
    @JsonSubTypes({ 
        @JsonSubTypes.Type(value = SimpleAuth.class, name = TYPE_V1),
        @JsonSubTypes.Type(value = KeystoneV3.class, name = TYPE_KEYSTONE_V3) })
    public static abstract class IbmCloudCredentials {
        private String mType;

        // Throws IllegalStateException naming the first missing required field.
        abstract void validate();

        String getType() {
            return mType;
        }

        void setType(String pType) {
            mType = pType;
        }
        
        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + ((mType == null) ? 0 : mType.hashCode());
            return result;
        }
    
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison keeps a SimpleAuth and a KeystoneV3 from ever being equal.
            if (getClass() != obj.getClass())
                return false;
            IbmCloudCredentials other = (IbmCloudCredentials) obj;
            if (mType == null) {
                if (other.mType != null)
                    return false;
            } else if (!mType.equals(other.mType))
                return false;
            return true;
        }
    }
    
    /**
     * Simple Auth credentials
     */
    public static class SimpleAuth extends IbmCloudCredentials {
        /**
         * Unlike KeystoneV3, every field of this kind is required by validate.
         */
        private String mAuthenticationEndpoint;
        private String mUsername;
        private String mApiKey;

        public String getAuthenticationEndpoint() {
            return mAuthenticationEndpoint;
        }

        void setAuthenticationEndpoint(String pAuthenticationEndpoint) {
            mAuthenticationEndpoint = pAuthenticationEndpoint;
        }

        public String getUsername() {
            return mUsername;
        }

        void setUsername(String pUsername) {
            mUsername = pUsername;
        }

        public String getApiKey() {
            return mApiKey;
        }

        void setApiKey(String pApiKey) {
            mApiKey = pApiKey;
        }

        /**
         * Checks in a fixed order, user name then api key then endpoint, so with several fields
         * missing only the first is reported.
         */
        @Override
        void validate() {
            if (IbmCloudAccess.isEmpty(mUsername)) {
                throw new IllegalStateException("Missing user name");
            }
            if (IbmCloudAccess.isEmpty(mApiKey)) {
                throw new IllegalStateException("Missing api key");
            }
            if (IbmCloudAccess.isEmpty(mAuthenticationEndpoint)) {
                throw new IllegalStateException("Missing authentication end point");
            }
        }

        /**
         * Includes the api key, so two otherwise identical credentials with different keys hash
         * apart.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((mApiKey == null) ? 0 : mApiKey.hashCode());
            result = prime * result + ((mAuthenticationEndpoint == null) ? 0 : mAuthenticationEndpoint.hashCode());
            result = prime * result + ((mUsername == null) ? 0 : mUsername.hashCode());
            return result;
        }

        /**
         * Null-safe field-by-field comparison after the superclass has matched the type and the
         * exact class.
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
            SimpleAuth other = (SimpleAuth) obj;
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
    
    public static class KeystoneV3 extends IbmCloudCredentials {
        
        /**
         * Project id and region are carried but not checked by validate, so either may be null.
         */
        private String mAuthenticationEndpoint;
        private String mProjectId;
        private String mRegion;
        private String mUserId;
        private String mPassword;

        /**
         * Requires user id, password and endpoint, in that order; the first missing one is
         * reported.
         */
        @Override
        void validate() throws IllegalStateException {
            if (!hasUserId()) {
                throw new IllegalStateException("Missing user id");
            }
            if (!hasPassword()) {
                throw new IllegalStateException("Missing password");
            }
            if (IbmCloudAccess.isEmpty(mAuthenticationEndpoint)) {
                throw new IllegalStateException("Missing authentication end point");
            }
        }
        
        /**
         * JsonIgnore keeps these derived flags out of serialized output and out of JSON binding.
         */
        @JsonIgnore
        public boolean hasUserId() {
            return !IbmCloudAccess.isEmpty(mUserId);
        }
        
        @JsonIgnore
        public boolean hasPassword() {
            return !IbmCloudAccess.isEmpty(mPassword);
        }

        public String getAuthenticationEndpoint() {
            return mAuthenticationEndpoint;
        }

        public void setAuthenticationEndpoint(String pAuthUrl) {
            mAuthenticationEndpoint = pAuthUrl; 
        }

        public String getProjectId() {
            return mProjectId;
        }

        public void setProjectId(String pProjectId) {
            mProjectId = pProjectId;
        }

        public String getRegion() {
            return mRegion;
        }

        public void setRegion(String pRegion) {
            mRegion = pRegion;
        }

        public String getUserId() {
            return mUserId;
        }

        public void setUserId(String pUserId) {
            mUserId = pUserId;
        }

        public String getPassword() {
            return mPassword;
        }

        public void setPassword(String pPassword) {
            mPassword = pPassword;
        }
        
        /**
         * Covers every field including the password; null fields contribute 0.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((mAuthenticationEndpoint == null) ? 0 : mAuthenticationEndpoint.hashCode());
            result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
            result = prime * result + ((mProjectId == null) ? 0 : mProjectId.hashCode());
            result = prime * result + ((mRegion == null) ? 0 : mRegion.hashCode());
            result = prime * result + ((mUserId == null) ? 0 : mUserId.hashCode());
            return result;
        }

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
            KeystoneV3 other = (KeystoneV3) obj;
            if (mAuthenticationEndpoint == null) {
                if (other.mAuthenticationEndpoint != null) {
                    return false;
                }
            } else if (!mAuthenticationEndpoint.equals(other.mAuthenticationEndpoint)) {
                return false;
            }
            if (mPassword == null) {
                if (other.mPassword != null) {
                    return false;
                }
            } else if (!mPassword.equals(other.mPassword)) {
                return false;
            }
            if (mProjectId == null) {
                if (other.mProjectId != null) {
                    return false;
                }
            } else if (!mProjectId.equals(other.mProjectId)) {
                return false;
            }
            if (mRegion == null) {
                if (other.mRegion != null) {
                    return false;
                }
            } else if (!mRegion.equals(other.mRegion)) {
                return false;
            }
            if (mUserId == null) {
                if (other.mUserId != null) {
                    return false;
                }
            } else if (!mUserId.equals(other.mUserId)) {
                return false;
            }
            return true;
        }
    }
}
