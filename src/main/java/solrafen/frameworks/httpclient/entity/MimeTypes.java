package solrafen.frameworks.httpclient.entity;

import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * Mime types by file name extension, from the Java runtime's table (the file
 * content-types.properties of the JDK).
 */
public final class MimeTypes {
    private static final MimeTypes sInstance = new MimeTypes();

    private final FileNameMap mMap = URLConnection.getFileNameMap();

    private MimeTypes() {
    }

    public static MimeTypes getInstance() {
        return sInstance;
    }

    /**
     * The mime type of the name's extension, in any case: "text/plain" for "a/b.TXT";
     * "application/octet-stream" for an unknown extension or none.
     */
    public String getMimetype(String pFileName) {
        String result = pFileName == null ? null : mMap.getContentTypeFor(pFileName);
        return result != null ? result : "application/octet-stream";
    }
}
