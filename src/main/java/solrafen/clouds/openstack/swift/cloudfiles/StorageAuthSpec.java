/*
 * Holds the identity-service URL, storage region and one set of credentials, either identity v2
 * (access key, API key, or password with tenant id or name) or v3 (identity and scope), and turns
 * them into the identity request the client sends. Credentials get in only through Builder and its
 * V2Builder and V3Builder subclasses. Their with* methods check arguments and write into one
 * delegate spec, which build hands over. toIdentityRequest picks one credential kind in a fixed
 * order of precedence, and toRequest serializes that choice as JSON. copy clones a spec into a
 * fresh Builder, so a variant can be made without changing the original.
 */
package solrafen.clouds.openstack.swift.cloudfiles;

import solrafen.clouds.openstack.swift.cloudfiles.identity.IdentityRequest;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.ApiAccessKeyCredentials;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.ApiKeyCredentials;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.AuthApiAccessKeyCredentials;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.AuthV2Rackspace;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.AuthV2WithTenantId;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.AuthV2WithTenantName;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v2.PasswordCredentials;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v3.AuthV3IdentityAndScope;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v3.Identity;
import solrafen.clouds.openstack.swift.cloudfiles.identity.v3.Scope;

/**
 * clone is inherited from Object unchanged, so a copy is field-by-field: the clone shares the same
 * credential, identity and scope objects as its source.
 */
@SuppressWarnings("CloneableImplementsClone")
public class StorageAuthSpec implements Cloneable {

    /**
     * URL and region can come from the public constructor or the public setters, which accept null
     * or empty values; only the builder rejects those.
     */
    private String mIdentityServiceUrl;
    private String mStorageRegion;

    // V2 authentication parameters
    private ApiAccessKeyCredentials mApiAccessKeyCredentials;
    /**
     * May be null even on a built spec, because withApiKeyCredentials does no null check.
     */
    private ApiKeyCredentials mApiKeyCredentials;
    private PasswordCredentials mPasswordCredentials;
    private String mTenantId;
    private String mTenantName;

    // V3 authentication parameters
    private Identity mIdentity;
    private Scope mScope;

    /**
     * Constructor used by the builder.
     */
    private StorageAuthSpec() {
        // All fields start null, so toIdentityRequest returns null until the builder sets some
        // credential.
        super();
    }

    /**
     * Sets only URL and region. The credential setters are private and the Builder with* methods
     * are package-private, so code outside this package cannot add credentials to a spec made
     * here.
     */
    public StorageAuthSpec(String pIdentityServiceUrl, String pStorageRegion) {
        super();
        mIdentityServiceUrl = pIdentityServiceUrl;
        mStorageRegion = pStorageRegion;
    }

    public String getIdentityServiceUrl() {
        return mIdentityServiceUrl;
    }

    public String getStorageRegion() {
        return mStorageRegion;
    }

    public ApiAccessKeyCredentials getApiAccessKeyCredentials() {
        return mApiAccessKeyCredentials;
    }

    public ApiKeyCredentials getApiKeyCredentials() {
        return mApiKeyCredentials;
    }

    public PasswordCredentials getPasswordCredentials() {
        return mPasswordCredentials;
    }

    public String getTenantId() {
        return mTenantId;
    }

    public String getTenantName() {
        return mTenantName;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public Scope getScope() {
        return mScope;
    }

    public void setIdentityServiceUrl(String pIdentityServiceUrl) {
        mIdentityServiceUrl = pIdentityServiceUrl;
    }

    public void setStorageRegion(String pStorageRegion) {
        mStorageRegion = pStorageRegion;
    }

    /**
     * Private, so credentials are written only from inside this class, which includes the nested
     * builders.
     */
    private void setApiAccessKeyCredentials(ApiAccessKeyCredentials pApiAccessKeyCredentials) {
        mApiAccessKeyCredentials = pApiAccessKeyCredentials;
    }

    private void setApiKeyCredentials(ApiKeyCredentials pApiKeyCredentials) {
        mApiKeyCredentials = pApiKeyCredentials;
    }

    private void setPasswordCredentials(PasswordCredentials pPasswordCredentials) {
        mPasswordCredentials = pPasswordCredentials;
    }

    private void setTenantId(String pTenantId) {
        mTenantId = pTenantId;
    }

    private void setTenantName(String pTenantName) {
        mTenantName = pTenantName;
    }

    private void setIdentity(Identity pIdentity) {
        mIdentity = pIdentity;
    }

    private void setScope(Scope pScope) {
        mScope = pScope;
    }

    @Override
    public int hashCode() {
        // Combines all nine fields with the multiply-by-31 scheme, counting null as 0. These are
        // the same fields equals compares, so equal specs hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + (mApiAccessKeyCredentials == null ? 0 : mApiAccessKeyCredentials.hashCode());
        result = prime * result + (mApiKeyCredentials == null ? 0 : mApiKeyCredentials.hashCode());
        result = prime * result + (mIdentity == null ? 0 : mIdentity.hashCode());
        result = prime * result + (mIdentityServiceUrl == null ? 0 : mIdentityServiceUrl.hashCode());
        result = prime * result + (mPasswordCredentials == null ? 0 : mPasswordCredentials.hashCode());
        result = prime * result + (mScope == null ? 0 : mScope.hashCode());
        result = prime * result + (mStorageRegion == null ? 0 : mStorageRegion.hashCode());
        result = prime * result + (mTenantId == null ? 0 : mTenantId.hashCode());
        result = prime * result + (mTenantName == null ? 0 : mTenantName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact runtime classes, so a spec is never equal to an instance of a subclass.
        if (getClass() != obj.getClass()) {
            return false;
        }
        StorageAuthSpec other = (StorageAuthSpec) obj;
        // Each field is compared null-safely: two nulls count as equal, and a null against a
        // non-null does not.
        if (mApiAccessKeyCredentials == null) {
            if (other.mApiAccessKeyCredentials != null) {
                return false;
            }
        } else if (!mApiAccessKeyCredentials.equals(other.mApiAccessKeyCredentials)) {
            return false;
        }
        if (mApiKeyCredentials == null) {
            if (other.mApiKeyCredentials != null) {
                return false;
            }
        } else if (!mApiKeyCredentials.equals(other.mApiKeyCredentials)) {
            return false;
        }
        if (mIdentity == null) {
            if (other.mIdentity != null) {
                return false;
            }
        } else if (!mIdentity.equals(other.mIdentity)) {
            return false;
        }
        if (mIdentityServiceUrl == null) {
            if (other.mIdentityServiceUrl != null) {
                return false;
            }
        } else if (!mIdentityServiceUrl.equals(other.mIdentityServiceUrl)) {
            return false;
        }
        if (mPasswordCredentials == null) {
            if (other.mPasswordCredentials != null) {
                return false;
            }
        } else if (!mPasswordCredentials.equals(other.mPasswordCredentials)) {
            return false;
        }
        if (mScope == null) {
            if (other.mScope != null) {
                return false;
            }
        } else if (!mScope.equals(other.mScope)) {
            return false;
        }
        if (mStorageRegion == null) {
            if (other.mStorageRegion != null) {
                return false;
            }
        } else if (!mStorageRegion.equals(other.mStorageRegion)) {
            return false;
        }
        if (mTenantId == null) {
            if (other.mTenantId != null) {
                return false;
            }
        } else if (!mTenantId.equals(other.mTenantId)) {
            return false;
        }
        if (mTenantName == null) {
            if (other.mTenantName != null) {
                return false;
            }
        } else if (!mTenantName.equals(other.mTenantName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // URL and region are always printed, even when null, while the optional fields appear only
        // when non-null; a spec holding just URL u and region r prints "identityServiceUrl [u],
        // storageRegion [r]".
        sb.append("identityServiceUrl [").append(mIdentityServiceUrl).append("]");
        sb.append(", storageRegion [").append(mStorageRegion).append("]");
        if (mApiAccessKeyCredentials != null) {
            sb.append(", apiAccessKeyCredentials [").append(mApiAccessKeyCredentials).append("]");
        }
        if (mApiKeyCredentials != null) {
            sb.append(", apiKeyCredentials [").append(mApiKeyCredentials).append("]");
        }
        if (mPasswordCredentials != null) {
            sb.append(", passwordCredentials [").append(mPasswordCredentials).append("]");
        }
        if (mTenantId != null) {
            sb.append(", tenantId [").append(mTenantId).append("]");
        }
        if (mTenantName != null) {
            sb.append(", tenantName [").append(mTenantName).append("]");
        }
        if (mIdentity != null) {
            sb.append(", identity [").append(mIdentity).append("]");
        }
        if (mScope != null) {
            sb.append(", scope [").append(mScope).append("]");
        }
        return sb.toString();
    }

    /**
     * The first non-null credential wins in this order: access key, API key, password, identity.
     * The others are ignored. For example, a V2Builder given both withApiKeyCredentials and
     * withPasswordCredentialsAndTenantId yields an AuthV2Rackspace request, and the password and
     * tenant are left out.
     */
    IdentityRequest toIdentityRequest() {
        IdentityRequest result = null;

        // The tenant id is attached only when set, and the tenant name is never used on this path.
        if (mApiAccessKeyCredentials != null) {
            AuthApiAccessKeyCredentials creds = new AuthApiAccessKeyCredentials(mApiAccessKeyCredentials);
            if (mTenantId != null) {
                creds.setTenantId(mTenantId);
            }
            result = new IdentityRequest(creds);
        } else if (mApiKeyCredentials != null) {
            // Only the API key goes into the request; any tenant id or tenant name on the spec is
            // dropped.
            result = new IdentityRequest(
                    AuthV2Rackspace.builder()
                            .withApiKeyCredentials(mApiKeyCredentials)
                            .build()
            );
        } else if (mPasswordCredentials != null) {
            // Tenant id takes precedence over tenant name. If neither is set, result stays null
            // even though password credentials are present.
            if (mTenantId != null) {
                result = new IdentityRequest(
                        AuthV2WithTenantId.builder()
                                .withPasswordCredentials(mPasswordCredentials)
                                .withTenantId(mTenantId)
                                .build()
                );
            } else if (mTenantName != null) {
                result = new IdentityRequest(
                        AuthV2WithTenantName.builder()
                                .withPasswordCredentials(mPasswordCredentials)
                                .withTenantName(mTenantName)
                                .build()
                );
            }
        } else if (mIdentity != null) {
            // Scope is null here if only the base Builder's withIdentity was called;
            // V3Builder.withIdentity always stores both identity and scope.
            result = new IdentityRequest(
                    AuthV3IdentityAndScope.builder()
                            .withIdentity(mIdentity)
                            .withScope(mScope)
                            .build()
            );
        }

        // Null when no credential field is set or when the password path lacks a tenant.
        return result;
    }

    String toRequest() {
        return JsonHelper.toJson(toIdentityRequest());
    }

    /**
     * Package-private; callers outside the package start from v2Builder or v3Builder instead.
     */
    static Builder builder() {
        return new Builder();
    }

    public static V2Builder v2Builder() {
        return new V2Builder();
    }

    public static V3Builder v3Builder() {
        return new V3Builder();
    }

    /**
     * clone cannot throw here because the class implements Cloneable. The returned builder edits
     * the clone, so field changes made through it leave this spec as it was.
     */
    public Builder copy() {
        try {
            return new Builder((StorageAuthSpec) clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex); // should never happen.
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    public static class Builder {
        /**
         * The spec being filled in; it is set to null once build hands it over.
         */
        private StorageAuthSpec mDelegate;

        private Builder() {
            this(new StorageAuthSpec());
        }

        private Builder(StorageAuthSpec pDelegate) {
            mDelegate = pDelegate;
        }

        /**
         * Hands over the one spec this builder owns and drops its own reference. After that, any
         * with* call throws NullPointerException, and a second build returns null.
         */
        public StorageAuthSpec build() {
            final StorageAuthSpec tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        Builder withIdentityServiceUrl(String pIdentityServiceUrl) {
            // Checking before writing means a rejected call leaves the spec unchanged.
            if (pIdentityServiceUrl == null || pIdentityServiceUrl.isEmpty()) {
                throw new IllegalArgumentException("Null or empty 'identity service url' not allowed");
            }
            mDelegate.setIdentityServiceUrl(pIdentityServiceUrl);
            return this;
        }

        Builder withStorageRegion(String pStorageRegion) {
            if (pStorageRegion == null || pStorageRegion.isEmpty()) {
                throw new IllegalArgumentException("Null or empty storage region not allowed");
            }
            mDelegate.setStorageRegion(pStorageRegion);
            return this;
        }

        Builder withApiAccessKeyCredentials(ApiAccessKeyCredentials pApiAccessKeyCredentials) {
            if (pApiAccessKeyCredentials == null) {
                throw new IllegalArgumentException("Null ApiAccessKeyCredentials not allowed.");
            }
            mDelegate.setApiAccessKeyCredentials(pApiAccessKeyCredentials);
            return this;
        }

        Builder withApiKeyCredentials(ApiKeyCredentials pApiKeyCredentials) {
            // apiKeyCredentials can be blank as this indicates a password credential.
            mDelegate.setApiKeyCredentials(pApiKeyCredentials);
            return this;
        }

        Builder withPasswordCredentials(PasswordCredentials pPasswordCredentials) {
            // pPasswordCredentials can be null: see withApiKeyCredentials for details.
            mDelegate.setPasswordCredentials(pPasswordCredentials);
            return this;
        }

        /**
         * The tenant id is used by both the access-key and the password-with-tenant-id paths of
         * toIdentityRequest.
         */
        Builder withTenantId(String pTenantId) {
            if (pTenantId == null || pTenantId.isEmpty()) {
                throw new IllegalArgumentException("Null or empty tenant id not allowed.");
            }
            mDelegate.setTenantId(pTenantId);
            return this;
        }

        Builder withTenantName(String pTenantName) {
            if (pTenantName == null || pTenantName.isEmpty()) {
                throw new IllegalArgumentException("Null or empty tenant name not allowed.");
            }
            mDelegate.setTenantName(pTenantName);
            return this;
        }

        Builder withIdentity(Identity pIdentity) {
            if (pIdentity == null) {
                throw new IllegalArgumentException("Null identity not allowed.");
            }
            mDelegate.setIdentity(pIdentity);
            return this;
        }

        Builder withScope(Scope pScope) {
            if (pScope == null) {
                throw new IllegalArgumentException("Null scope not allowed.");
            }
            mDelegate.setScope(pScope);
            return this;
        }
    }

    /**
     * Makes the v2 setters public and narrows their return type to V2Builder so chains keep the
     * subclass methods. It pairs each credential with its tenant so both are set in one call.
     */
    public static class V2Builder extends Builder {
        public V2Builder() {
            super();
        }

        @Override
        public V2Builder withIdentityServiceUrl(String pIdentityServiceUrl) {
            super.withIdentityServiceUrl(pIdentityServiceUrl);
            return this;
        }

        @Override
        public V2Builder withStorageRegion(String pStorageRegion) {
            super.withStorageRegion(pStorageRegion);
            return this;
        }

        public V2Builder withApiAccessKeyCredentials(ApiAccessKeyCredentials pApiAccessKeyCredentials, String pTenantId) {
            // Credentials are stored before the tenant id is checked, so a null or empty tenant id
            // throws after the credentials have already been written.
            super.withApiAccessKeyCredentials(pApiAccessKeyCredentials).withTenantId(pTenantId);
            return this;
        }

        @Override
        public V2Builder withApiKeyCredentials(ApiKeyCredentials pApiKeyCredentials) {
            super.withApiKeyCredentials(pApiKeyCredentials);
            return this;
        }

        public V2Builder withPasswordCredentialsAndTenantId(PasswordCredentials pPasswordCredentials, String pTenantId) {
            // Only the tenant id is validated here; the password credentials may be null, and in
            // that case toIdentityRequest skips the password path.
            super.withPasswordCredentials(pPasswordCredentials).withTenantId(pTenantId);
            return this;
        }

        public V2Builder withPasswordCredentialsAndTenantName(PasswordCredentials pPasswordCredentials, String pTenantName) {
            super.withPasswordCredentials(pPasswordCredentials).withTenantName(pTenantName);
            return this;
        }
    }

    /**
     * Offers only the v3 identity-and-scope combination on top of URL and region.
     */
    public static class V3Builder extends Builder {
        public V3Builder() {
            super();
        }

        @Override
        public V3Builder withIdentityServiceUrl(String pIdentityServiceUrl) {
            super.withIdentityServiceUrl(pIdentityServiceUrl);
            return this;
        }

        @Override
        public V3Builder withStorageRegion(String pStorageRegion) {
            super.withStorageRegion(pStorageRegion);
            return this;
        }

        public V3Builder withIdentity(Identity pIdentity, Scope pScope) {
            // Both must be non-null. The identity is stored before the scope is checked.
            super.withIdentity(pIdentity).withScope(pScope);
            return this;
        }
    }
}
