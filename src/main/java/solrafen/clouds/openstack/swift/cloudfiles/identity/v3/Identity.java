/*
 * Describes how a client proves its identity: a list of method names plus an access key pair, a
 * password, or both. Instances come either from the public constructor or from the nested builder.
 * The constructor builds the access key and keeps the methods exactly as given. The builder fills
 * one hidden instance and hands it over on build. Equality and hashing compare the methods by
 * array content, together with the key and the password.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v3;

import java.util.Arrays;

public class Identity {

    private String[] mMethods;
    private AccessKey mAccessKey;
    private Password mPassword;

    private Identity() {}

    /**
     * The methods array is stored as passed, with no default value, and no password is set. The
     * AccessKey constructor throws if either key is null or empty.
     */
    public Identity(final String pAccessKey, final String pSecretKey, final String... pMethods) {
        setAccessKey(new AccessKey(pAccessKey, pSecretKey));
        setMethods(pMethods);
    }

    public String[] getMethods() {
        return mMethods;
    }

    private void setMethods(final String[] pMethods) {
        mMethods = pMethods;
    }

    public AccessKey getAccessKey() {
        return mAccessKey;
    }

    private void setAccessKey(final AccessKey pAccessKey) {
        mAccessKey = pAccessKey;
    }

    public Password getPassword() {
        return mPassword;
    }

    private void setPassword(final Password pPassword) {
        mPassword = pPassword;
    }

    /**
     * Arrays.hashCode hashes the methods by content, which keeps it in step with the Arrays.equals
     * check in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAccessKey == null) ? 0 : mAccessKey.hashCode());
        result = prime * result + Arrays.hashCode(mMethods);
        result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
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
        final Identity other = (Identity) obj;
        if (mAccessKey == null) {
            if (other.mAccessKey != null) {
                return false;
            }
        } else if (!mAccessKey.equals(other.mAccessKey)) {
            return false;
        }
        if (!Arrays.equals(mMethods, other.mMethods)) {
            return false;
        }
        if (mPassword == null) {
            if (other.mPassword != null) {
                return false;
            }
        } else if (!mPassword.equals(other.mPassword)) {
            return false;
        }
        return true;
    }

    /**
     * Only the methods and the access key are printed, and the password is left out. AccessKey
     * itself masks its secret.
     */
    @Override
    public String toString() {
        return "methods " + Arrays.toString(mMethods) + ", acessKey [" + mAccessKey + "]";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Works on one Identity through its private setters. build hands that instance over and drops
     * the reference. After that, a second build returns null and any with call throws
     * NullPointerException.
     */
    public static class Builder {

        private Identity mDelegate;

        private Builder() {
            this(new Identity());
        }

        private Builder(final Identity pDelegate) {
            mDelegate = pDelegate;
        }

        public Identity build() {
            final Identity tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        public Builder withMethods(final String... pMethods) {
            mDelegate.setMethods(pMethods);
            return this;
        }

        /**
         * Replaces the method list with just "accessKey", overwriting any earlier withMethods
         * call. If both withAccessKey and withPassword are used, both credentials stay set, but
         * the last one called decides the single listed method.
         */
        public Builder withAccessKey(final AccessKey pAccessKey) {
            mDelegate.setAccessKey(pAccessKey);
            return withMethods("accessKey");
        }

        public Builder withPassword(final Password pPassword) {
            mDelegate.setPassword(pPassword);
            return withMethods("password");
        }
    }

}
