package solrafen.frameworks.net.util;

/**
 * Helpers for HTTP header values.
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * The complete length from a Content-Range value: 1000 for "bytes 0-99/1000" or
     * "bytes *&#47;1000". Null when the length is unknown ("bytes 0-99/*") or the value has
     * another form.
     */
    public static Long totalSizeFromContentRange(String pHeaderValue) {
        if (pHeaderValue == null) {
            return null;
        }
        String v = pHeaderValue.trim();
        int slash = v.lastIndexOf('/');
        if (!v.regionMatches(true, 0, "bytes ", 0, 6) || slash < 0) {
            return null;
        }
        try {
            long result = Long.parseLong(v.substring(slash + 1).trim());
            return result < 0 ? null : result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
