package solrafen.frameworks.remote;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the options a URI carries in its query string, such as
 * <code>?solrafen.swift.endpoint.auth-path=/auth/v1.0&amp;solrafen.swift.https-only=false</code>.
 */
public final class QueryOptions {

    private QueryOptions() {
    }

    /**
     * Each query parameter becomes a property, name and value URL-decoded (a "+" is a space, so a
     * "+" in a value is written %2B). A parameter without "=" has an empty value; when a name
     * repeats, the last value wins. Never null: a URI without a query gives empty properties.
     */
    public static Properties withURI(URI pURI) {
        Properties result = new Properties();
        String query = pURI == null ? null : pURI.getRawQuery();
        if (query == null) {
            return result;
        }
        for (String param : query.split("&")) {
            if (param.isEmpty()) {
                continue;
            }
            int eq = param.indexOf('=');
            String name = eq < 0 ? param : param.substring(0, eq);
            String value = eq < 0 ? "" : param.substring(eq + 1);
            result.setProperty(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}
