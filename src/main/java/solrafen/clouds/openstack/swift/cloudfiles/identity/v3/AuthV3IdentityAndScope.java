/*
 * Pairs a v3 identity with the scope asked for, both nullable and set only while the Builder still
 * holds the instance. equals and hashCode compare both fields, treating two nulls as equal, so
 * instances with the same identity and scope are interchangeable as keys.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v3;

import solrafen.clouds.openstack.swift.cloudfiles.identity.Auth;

/**
 * Auth pairing a v3 identity with the scope the token is asked for. The fields are set only
 * through the Builder; either may be left null.
 */
public class AuthV3IdentityAndScope implements Auth {

    private Identity mIdentity;
    private Scope mScope;

    private AuthV3IdentityAndScope() {}

    public Identity getIdentity() {
        return mIdentity;
    }

    private void setIdentity(final Identity pIdentity) {
        mIdentity = pIdentity;
    }

    public Scope getScope() {
        return mScope;
    }

    private void setScope(final Scope pScope) {
        mScope = pScope;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0. With both null, the result is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((mIdentity == null) ? 0 : mIdentity.hashCode());
        result = prime * result + ((mScope == null) ? 0 : mScope.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AuthV3IdentityAndScope other = (AuthV3IdentityAndScope) obj;
        // A null identity equals only another null identity. This matches hashCode, which maps
        // null to 0.
        if (mIdentity == null) {
            if (other.mIdentity != null) {
                return false;
            }
        } else if (!mIdentity.equals(other.mIdentity)) {
            return false;
        }
        if (mScope == null) {
            if (other.mScope != null) {
                return false;
            }
        } else if (!mScope.equals(other.mScope)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Identity prints through its own toString, which leaves out the secrets.
        return "identity [" + mIdentity + "], scope [" + mScope + "]";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private AuthV3IdentityAndScope mDelegate;

        private Builder() {
            this(new AuthV3IdentityAndScope());
        }

        private Builder(final AuthV3IdentityAndScope pDelegate) {
            mDelegate = pDelegate;
        }

        public AuthV3IdentityAndScope build() {
            // build hands over the delegate and forgets it. A second build returns null, and a
            // with* call after build throws NullPointerException. The built instance cannot be
            // changed through this builder.
            final AuthV3IdentityAndScope tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        /**
         * with* calls may come in any order and be repeated. The last value given wins, and null
         * is accepted.
         */
        public Builder withIdentity(final Identity pIdentity) {
            mDelegate.setIdentity(pIdentity);
            return this;
        }

        public Builder withScope(final Scope pScope) {
            mDelegate.setScope(pScope);
            return this;
        }

    }

}
