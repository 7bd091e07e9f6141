package solrafen.frameworks.remote;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads access settings from an access URI,
 * <code>&lt;type&gt;://&lt;bucket&gt;[/&lt;path&gt;]?&lt;name&gt;=&lt;value&gt;&amp;...</code>.
 * The query parameters (URL-decoded) are the settings' properties in snake_case; a dotted name
 * sets a nested property, so <code>credentials.api_key=k</code> is the JSON
 * <code>{"credentials":{"api_key":"k"}}</code>. Unknown names are rejected.
 */
public class CloudStorageAccessParser<T extends CloudStorageAccess> {
    private final Class<T> mClass;

    public CloudStorageAccessParser(Class<T> pClass) {
        mClass = pClass;
    }

    /**
     * Binds the query, takes type, bucket and path from the URI, then validates the result.
     */
    public T parse(URI pUri) {
        Map<String, Object> tree = new LinkedHashMap<String, Object>();
        Properties options = QueryOptions.withURI(pUri);
        for (String name : options.stringPropertyNames()) {
            put(tree, name, options.getProperty(name));
        }
        T result = CloudStorageAccess.sMapper.convertValue(tree, mClass);
        result.takeValuesFrom(pUri);
        result.validate();
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> pTree, String pName, String pValue) {
        String[] names = pName.split("\\.", -1);
        Map<String, Object> node = pTree;
        for (int i = 0; i < names.length - 1; i++) {
            Object child = node.get(names[i]);
            if (child == null) {
                child = new LinkedHashMap<String, Object>();
                node.put(names[i], child);
            } else if (!(child instanceof Map)) {
                throw new IllegalArgumentException("[" + pName + "] conflicts with another parameter.");
            }
            node = (Map<String, Object>) child;
        }
        String last = names[names.length - 1];
        if (node.get(last) instanceof Map) {
            throw new IllegalArgumentException("[" + pName + "] conflicts with another parameter.");
        }
        node.put(last, pValue);
    }
}
