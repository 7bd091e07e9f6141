/*
 * Holds the JSON reply of an identity v3 token call, where Jackson fills a single Token whose
 * catalog lists Service entries, each with its own Endpoint array. Unlike the v2 reply, each v3
 * endpoint carries one URL plus an interface name. For that reason getObjectStoreEndpoint merges
 * the public and internal entries of a region into one ObjectStoreEndpoint value. The expiry and
 * issue helpers read straight from the token and, like the endpoint lookup, need setToken to have
 * run with a non-null token.
 */
package solrafen.clouds.openstack.swift.cloudfiles;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class IdentityV3Response
{
    private Token mToken;

    /**
     * Returns the raw expires_at string exactly as sent; no parsing into a date happens here.
     */
    @JsonIgnore
    public String getExpiresAt()
    {
        return mToken.getExpiresAt();
    }

    @JsonIgnore
    public String getIssuedAt()
    {
        return mToken.getIssuedAt();
    }

    @JsonIgnore
    ObjectStoreEndpoint getObjectStoreEndpoint(String pRegion)
    {
        // As in the v2 lookup, the scan does not stop, so the last service whose type is
        // object-store, ignoring case, is the one searched.
        Service svc = null;

        for (Service s : mToken.getCatalog()) {
            if (s.getType().equalsIgnoreCase("object-store")) {
                svc = s;
            }
        }

        // Both URLs start null and are filled from matching endpoints; a later endpoint with the
        // same interface overwrites the URL taken from an earlier one.
        String internalUrl = null;
        String publicUrl = null;

        if (svc != null) {
            for (Endpoint ep : svc.getEndpoints()) {
                // Only the region field is compared, not region_id; endpoints whose interface is
                // neither public nor internal, such as admin, are skipped.
                if (ep.getRegion().equalsIgnoreCase(pRegion)) {
                    if (ep.getInterface().equalsIgnoreCase("public")) {
                        publicUrl = ep.getUrl();
                    } else if (ep.getInterface().equalsIgnoreCase("internal")) {
                        internalUrl = ep.getUrl();
                    }
                }
            }
        }

        // A result is built when at least one URL was found, so either URL inside it may still be
        // null. For example, region endpoints public=U1 and internal=U2 give
        // ObjectStoreEndpoint(U1, U2, pRegion), while public=U1 alone leaves the internal URL
        // null. No match at all returns null.
        if (internalUrl != null || publicUrl != null) {
            return new ObjectStoreEndpoint(publicUrl, internalUrl, pRegion);
        }

        return null;
    }

    Token getToken()
    {
        return mToken;
    }

    void setToken(Token pToken)
    {
        mToken = pToken;
    }

    /**
     * Pairs the two URLs found for one region and is built only by getObjectStoreEndpoint; it has
     * no setters. The region stored is the caller's string, not the catalog's spelling.
     */
    static class ObjectStoreEndpoint
    {
        private String mPublicUrl;
        private String mInternalUrl;
        private String mRegion;

        ObjectStoreEndpoint(String pPublicUrl, String pInternalUrl, String pRegion)
        {
            mPublicUrl = pPublicUrl;
            mInternalUrl = pInternalUrl;
            mRegion = pRegion;
        }

        public String getPublicUrl()
        {
            return mPublicUrl;
        }

        public String getInternalUrl()
        {
            return mInternalUrl;
        }

        public String getRegion()
        {
            return mRegion;
        }
    }

    static class Token
    {
        private String[] mMethods;

        /**
         * JsonProperty binds the snake_case key directly, because the naming strategy in
         * JsonHelper only lowercases a first letter and would never produce the underscore.
         */
        @JsonProperty("expires_at")
        private String mExpiresAt;

        @JsonProperty("issued_at")
        private String mIssuedAt;

        private Project mProject;

        private Service[] mCatalog;

        public String[] getMethods()
        {
            return mMethods;
        }

        void setMethods(String[] pMethods)
        {
            mMethods = pMethods;
        }

        public String getExpiresAt()
        {
            return mExpiresAt;
        }

        void setExpiresAt(String pExpiresAt)
        {
            mExpiresAt = pExpiresAt;
        }

        public String getIssuedAt()
        {
            return mIssuedAt;
        }

        void setIssuedAt(String pIssuedAt)
        {
            mIssuedAt = pIssuedAt;
        }


        public Project getProject()
        {
            return mProject;
        }

        void setProject(Project pProject)
        {
            mProject = pProject;
        }


        public Service[] getCatalog()
        {
            return mCatalog;
        }

        void setCatalog(Service[] pCatalog)
        {
            mCatalog = pCatalog;
        }
    }

    static class Project
    {
        private Domain mDomain;

        private String mId;

        private String mName;


        public Domain getDomain()
        {
            return mDomain;
        }

        void setDomain(Domain pDomain)
        {
            mDomain = pDomain;
        }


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

    static class User
    {
        private Domain mDomain;

        private String mId;

        private String mName;


        public Domain getDomain()
        {
            return mDomain;
        }

        void setDomain(Domain pDomain)
        {
            mDomain = pDomain;
        }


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

    static class Domain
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
        private Endpoint[] mEndpoints;

        private String mType;

        private String mId;

        private String mName;


        public Endpoint[] getEndpoints()
        {
            return mEndpoints;
        }

        void setEndpoints(Endpoint[] pEndpoints)
        {
            mEndpoints = pEndpoints;
        }


        public String getType()
        {
            return mType;
        }

        void setType(String pType)
        {
            mType = pType;
        }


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

    static class Endpoint
    {
        /**
         * Bound from the snake_case key region_id; getObjectStoreEndpoint ignores this field and
         * matches on mRegion instead.
         */
        @JsonProperty("region_id")
        private String mRegionId;

        private String mUrl;

        private String mRegion;

        /**
         * Names which interface the URL serves; getObjectStoreEndpoint acts only on the values
         * public and internal, compared ignoring case.
         */
        private String mInterface;

        private String mId;


        public String getRegionId()
        {
            return mRegionId;
        }

        void setRegionId(String pRegionId)
        {
            mRegionId = pRegionId;
        }


        public String getUrl()
        {
            return mUrl;
        }

        void setUrl(String pUrl)
        {
            mUrl = pUrl;
        }


        public String getRegion()
        {
            return mRegion;
        }

        void setRegion(String pRegion)
        {
            mRegion = pRegion;
        }


        public String getInterface()
        {
            return mInterface;
        }

        void setInterface(String pInterface)
        {
            mInterface = pInterface;
        }


        public String getId()
        {
            return mId;
        }

        void setId(String pId)
        {
            mId = pId;
        }

    }
}
