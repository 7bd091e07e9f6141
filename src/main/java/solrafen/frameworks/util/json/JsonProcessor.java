package solrafen.frameworks.util.json;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Turns objects into JSON bytes (UTF-8) and back with its own Jackson mapper. The mapper can be
 * configured further through getMapper() before first use; it is safe to share between threads
 * afterwards.
 */
public class JsonProcessor {
    private final ObjectMapper mMapper;

    /**
     * @param pFailOnUnknownProperties false to ignore JSON properties the target class does not
     *        have (for example the fields of a server answer that are not modelled)
     * @param pWriteNullProperties false to leave null properties out of the output
     */
    public JsonProcessor(boolean pFailOnUnknownProperties, boolean pWriteNullProperties) {
        mMapper = new ObjectMapper();
        mMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                pFailOnUnknownProperties);
        mMapper.setSerializationInclusion(pWriteNullProperties ? JsonSerialize.Inclusion.ALWAYS
                : JsonSerialize.Inclusion.NON_NULL);
    }

    public ObjectMapper getMapper() {
        return mMapper;
    }

    public byte[] serialize(Object pObject) throws IOException {
        return mMapper.writeValueAsBytes(pObject);
    }

    public <T> T deserialize(byte[] pJson, Class<T> pClass) throws IOException {
        return mMapper.readValue(pJson, pClass);
    }
}
