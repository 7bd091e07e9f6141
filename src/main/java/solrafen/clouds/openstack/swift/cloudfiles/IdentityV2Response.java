/*
 * Holds the JSON reply of an identity v2 authentication call as a tree of nested value classes
 * that Jackson fills through the package-private setters. Access carries the Token and an array of
 * Service entries, and each Service carries its own Endpoint array. The JSON-ignored helpers read
 * that tree after it is filled: they return the token id and expiry string, or pick the
 * object-store endpoint for one region. Every helper dereferences mAccess, so setAccess must have
 * run with a non-null value first.
 */
package solrafen.clouds.openstack.swift.cloudfiles;

import org.codehaus.jackson.annotate.JsonIgnore;

public class IdentityV2Response
{
    private Access mAccess;

    /**
     * JsonIgnore keeps these derived values out of the Jackson property set, so they are neither
     * written nor expected when the object is mapped.
     */
    @JsonIgnore
    String getTokenId()
    {
        return mAccess.getToken().getId();
    }

    @JsonIgnore
    String getExpires()
    {
        return mAccess.getToken().getExpires();
    }

    @JsonIgnore
    Endpoint getObjectStoreEndpoint(String pRegion)
    {
        // The scan does not stop at a match, so if several services have type object-store, the
        // last one in the catalog wins; the type comparison ignores case.
        Service svc = null;

        for (Service s : mAccess.getServiceCatalog()) {
            if (s.getType().equalsIgnoreCase("object-store")) {
                svc = s;
            }
        }

        // Within that service the first endpoint whose region equals pRegion, ignoring case, is
        // returned. No object-store service, no region match or a null pRegion all give null. For
        // example, endpoints in RegionA then RegionB, with pRegion "regionb", return the second
        // endpoint.
        if (svc != null) {
            for (Endpoint ep : svc.getEndpoints()) {
                if (ep.getRegion().equalsIgnoreCase(pRegion)) {
                    return ep;
                }
            }
        }
        return null;
    }

    Access getAccess()
    {
        return mAccess;
    }

    void setAccess(Access pAccess)
    {
        mAccess = pAccess;
    }

    /**
     * Root of the reply body; the token and the catalog are set independently by Jackson, and
     * either may be null if absent from the JSON.
     */
    static class Access
    {
        private Token mToken;

        private Service[] mServiceCatalog;

        public Token getToken()
        {
            return mToken;
        }

        void setToken(Token pToken)
        {
            mToken = pToken;
        }

        public Service[] getServiceCatalog()
        {
            return mServiceCatalog;
        }

        void setServiceCatalog(Service[] pServiceCatalog)
        {
            mServiceCatalog = pServiceCatalog;
        }
    }

    static class Token
    {
        private String mId;

        private String mExpires;

        private Tenant mTenant;

        public String getId()
        {
            return mId;
        }

        void setId(String pId)
        {
            mId = pId;
        }

        public String getExpires()
        {
            return mExpires;
        }

        void setExpires(String pExpires)
        {
            mExpires = pExpires;
        }

        public Tenant getTenant()
        {
            return mTenant;
        }

        void setTenant(Tenant pTenant)
        {
            mTenant = pTenant;
        }
    }

    static class Tenant
    {
        private String mId;

        private String mName;

        public String getId()
        {
            return mId;
        }

        void setId(String pId)
        {
            mId = pId;
        }

        public String getName()
        {
            return mName;
        }

        void setName(String pName)
        {
            mName = pName;
        }
    }

    static class Service
    {
        private String mName;
        private String mType;
        private Endpoint[] mEndpoints;

        public String getName()
        {
            return mName;
        }

        void setName(String pName)
        {
            mName = pName;
        }

        public String getType()
        {
            return mType;
        }

        void setType(String pType)
        {
            mType = pType;
        }

        public Endpoint[] getEndpoints()
        {
            return mEndpoints;
        }

        void setEndpoints(Endpoint[] pEndpoints)
        {
            mEndpoints = pEndpoints;
        }
    }

    /**
     * Keeps both the public and the internal URL for one region, so a caller of
     * getObjectStoreEndpoint chooses which address to use.
     */
    static class Endpoint
    {
        private String mRegion;
        private String mTenantId;
        private String mPublicURL;
        private String mInternalURL;

        public String getRegion()
        {
            return mRegion;
        }

        void setRegion(String pRegion)
        {
            mRegion = pRegion;
        }

        public String getTenantId()
        {
            return mTenantId;
        }

        void setTenantId(String pTenantId)
        {
            mTenantId = pTenantId;
        }

        public String getPublicURL()
        {
            return mPublicURL;
        }

        void setPublicURL(String pPublicURL)
        {
            mPublicURL = pPublicURL;
        }

        public String getInternalURL()
        {
            return mInternalURL;
        }

        void setInternalURL(String pInternalURL)
        {
            mInternalURL = pInternalURL;
        }
    }
}
