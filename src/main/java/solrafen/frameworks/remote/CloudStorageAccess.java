package solrafen.frameworks.remote;

import java.net.URI;
import java.util.HashMap;
import java.util.Objects;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

/**
 * Access settings for a cloud storage, read from an access URI by CloudStorageAccessParser: the
 * type is the URI's scheme, the bucket its authority and the path its path; subclasses add the
 * properties the query carries (such as credentials), bound as JSON with snake_case names.
 */
public abstract class CloudStorageAccess {

    /**
     * Binds subclass properties with snake_case names: a setApiKey setter reads "api_key".
     */
    static final ObjectMapper sMapper = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);

    private static final TypeReference<HashMap<String, Object>> MAP_TYPE =
            new TypeReference<HashMap<String, Object>>() {};

    private String mType;
    protected String mBucket;
    private String mPath = "";

    public String getType() {
        return mType;
    }

    public String getPath() {
        return mPath;
    }

    protected void setPath(String pPath) {
        mPath = pPath;
    }

    /**
     * Takes the type, bucket and path from the URI. The path is decoded, and empty when the URI
     * has none.
     */
    protected void takeValuesFrom(URI pUri) {
        mType = pUri.getScheme();
        mBucket = pUri.getAuthority();
        mPath = pUri.getPath() == null ? "" : pUri.getPath();
    }

    /**
     * Checks the settings, and fills in what may be left out; throws if they cannot be used.
     */
    protected abstract void validate() throws IllegalStateException;

    protected void illegal(String pMessage) {
        throw new IllegalStateException(pMessage);
    }

    protected static boolean isEmpty(String pValue) {
        return pValue == null || pValue.isEmpty();
    }

    /**
     * Masks the secrets in the map form of these settings, used by toString.
     */
    protected HashMap<String, Object> toSafeMap(HashMap<String, Object> pMap) {
        return pMap;
    }

    /**
     * The settings as JSON, with secrets masked by toSafeMap.
     */
    @Override
    public String toString() {
        HashMap<String, Object> map = sMapper.convertValue(this, MAP_TYPE);
        map.put("bucket", mBucket);
        try {
            return getClass().getSimpleName() + sMapper.writeValueAsString(toSafeMap(map));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mBucket, mPath);
    }

    @Override
    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }
        if (pObj == null || getClass() != pObj.getClass()) {
            return false;
        }
        CloudStorageAccess other = (CloudStorageAccess) pObj;
        return Objects.equals(mType, other.mType)
                && Objects.equals(mBucket, other.mBucket)
                && Objects.equals(mPath, other.mPath);
    }
}
