package solrafen.frameworks.net;

import java.nio.charset.StandardCharsets;

/**
 * URL encoding of paths.
 */
public final class UEncoding {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UEncoding() {
    }

    /**
     * Percent-encodes the UTF-8 bytes of every character but the unreserved ones (letters, digits,
     * "-", ".", "_", "~") and "/", so a path stays a path: "/b/a b%.partial" gives
     * "/b/a%20b%25.partial", which URI.create accepts and URI.getPath decodes back.
     */
    public static String urlEncode(String pPath) {
        if (pPath == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(pPath.length() + 16);
        for (byte b : pPath.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~' || c == '/') {
                result.append(c);
            } else {
                result.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
            }
        }
        return result.toString();
    }
}
