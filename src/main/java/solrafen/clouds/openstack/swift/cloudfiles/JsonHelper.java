/*
 * Converts objects to and from JSON strings or UTF-8 bytes through two shared JsonProcessor
 * instances that use the same naming strategy, with one of them also indenting its output.
 * Serialization picks the processor by the indent flag, while deserialization always uses the
 * plain one, since indentation only affects output. Null input yields null in every direction, and
 * any failure is rethrown as IllegalStateException carrying the cause.
 */
package solrafen.clouds.openstack.swift.cloudfiles;

import solrafen.frameworks.util.json.JsonProcessor;

import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.SerializationConfig;

public class JsonHelper
{
    private static final JsonProcessor JSON_PROCESSOR_NORMAL = createJsonProcessor();

    private static final JsonProcessor JSON_PROCESSOR_INDENTED = createJsonProcessor();

    static {
        JSON_PROCESSOR_INDENTED.getMapper().configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    }

    private JsonHelper()
    {
    }

    static JsonProcessor createJsonProcessor()
    {
        JsonProcessor proc = new JsonProcessor(false, false);

        // Lower-case the first letter of property names, except for RAX-KSKEY extension keys
        proc.getMapper().setPropertyNamingStrategy(new PropertyNamingStrategy.PropertyNamingStrategyBase() {
            @Override
            public String translate(String pProperty)
            {
                // Only the first character changes, so "ServiceCatalog" becomes "serviceCatalog".
                // Null names, empty names and names starting with RAX-KSKEY are returned
                // unchanged, so extension keys keep their exact case.
                if (pProperty != null && !pProperty.isEmpty() && !pProperty.startsWith("RAX-KSKEY")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Character.toLowerCase(pProperty.charAt(0)));
                    if (pProperty.length() > 1) {
                        sb.append(pProperty.substring(1, pProperty.length()));
                    }
                    return sb.toString();
                }
                return pProperty;
            }
        });

        return proc;
    }

    static JsonProcessor getJsonProcessor(boolean pIndented)
    {
        return pIndented ? JSON_PROCESSOR_INDENTED : JSON_PROCESSOR_NORMAL;
    }

    public static String toJson(Object pRequest)
    {
        return toJson(pRequest, false);
    }

    public static String toJson(Object pRequest, boolean pIndentOut)
    {
        if (pRequest == null) {
            return null;
        }

        JsonProcessor proc = getJsonProcessor(pIndentOut);

        try {
            // The processor yields bytes, which are decoded as UTF-8 to form the returned string.
            return new String(proc.serialize(pRequest), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("Could not serialize to json [" + pRequest + "], error: " + e, e);
        }
    }

    public static <T> T fromJson(String pRequest, Class<T> pClass)
    {
        if (pRequest == null) {
            return null;
        }

        byte[] bytes = null;

        try {
            // Encoding the string to UTF-8 bytes lets both fromJson overloads share the byte-based
            // path below.
            bytes = pRequest.getBytes("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("Could not deserialize from json [" + pRequest + "], error: " + e, e);
        }

        return fromJson(bytes, pClass);
    }

    public static <T> T fromJson(byte[] pRequest, Class<T> pClass)
    {
        if (pRequest == null) {
            return null;
        }

        JsonProcessor proc = getJsonProcessor(false);

        try {
            return proc.deserialize(pRequest, pClass);
        } catch (Exception e) {
            throw new IllegalStateException("Could not deserialize from [" + pRequest + "], error: " + e, e);
        }
    }
}
