/*
 * Static helpers for the identity service: extracting the project name from a storage URI path,
 * signing a string with HMAC-SHA1 and Base64 encoding the result, and reading and writing RFC 822
 * and ISO 8601 dates in GMT. The two date formatters are single shared instances, and
 * SimpleDateFormat keeps parse state internally, so every method that uses one holds that
 * formatter's lock for the whole call.
 */
package solrafen.clouds.openstack.swift.cloudfiles;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Some utilities for the identity service
 *
 */
public class IdServiceUtils {

    public static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    public static final String DEFAULT_ENCODING = "UTF-8";

    protected static final SimpleDateFormat rfc822DateParser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
            Locale.US);
    protected static final SimpleDateFormat iso8601DateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US);

    static {
        // The ISO pattern quotes 'Z' as a literal, so without an explicit zone those strings would
        // be read in the JVM's default zone; both formatters are pinned to GMT.
        rfc822DateParser.setTimeZone(new SimpleTimeZone(0, "GMT"));
        iso8601DateParser.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }

    private IdServiceUtils() {
    }

    /**
     * Extracts the project from a path of the form /&lt;api-version&gt;/project-name/...
     */
    static String projectFromStoragePath(URI pURI) throws FilesAuthorizationException {
        String result = pURI.getPath();
        // Requiring index 0 rejects paths where the version segment is missing and paths where it
        // appears further down. Example: "/<ver>/proj/cont/obj" gives pos 0.
        int pos = result.indexOf("/" + StorageFilesClient.STORAGE_API_VERSION + "/");
        if (pos != 0) {
            throw new FilesAuthorizationException("Invalid request. URI path [" + result + "] does not start with /"
                    + StorageFilesClient.STORAGE_API_VERSION, null);
        }
        // Drops the leading slash, the version and the slash after it (hence +2), so
        // "/<ver>/proj/cont/obj" becomes "proj/cont/obj".
        result = result.substring(StorageFilesClient.STORAGE_API_VERSION.length() + 2);
        pos = result.indexOf("/");
        // Without a further slash the whole remainder is the project, so "/<ver>/proj" yields
        // "proj" and "/<ver>/" yields an empty string.
        if (pos < 0) {
            pos = result.length();
        }
        return result.substring(0, pos);
    }

    /**
     * Use HMAC/SHA1 to sign a string with a key and return the base64 encoding.
     *
     * @param pSecretKey - secret key
     * @param pCanonical - input string to encode
     *
     * @return base64 hmac/sha1 encoded signature
     */
    public static String signWithHmacSha1(String pSecretKey, String pCanonical) throws GeneralSecurityException {
        // A null key yields a null signature instead of an exception; callers get no signature
        // rather than a failure.
        if (pSecretKey == null) {
            return null;
        }
        SecretKeySpec signingKey = null;
        try {
            signingKey = new SecretKeySpec(pSecretKey.getBytes(DEFAULT_ENCODING), HMAC_SHA1_ALGORITHM);
        } catch (UnsupportedEncodingException e) {
            throw new Error("UTF-8 is a required encoding!", e);
        }
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(signingKey);
        try {
            byte[] b64 = Base64.encodeBase64(mac.doFinal(pCanonical.getBytes(DEFAULT_ENCODING)));
            // Base64 output contains only ASCII characters, so decoding it as US-ASCII is
            // lossless.
            return new String(b64, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new Error("UTF-8 is a required encoding!!", e);
        }
    }

    public static Date parseRfc822Date(String pDateStr) throws ParseException {
        synchronized (rfc822DateParser) {
            return rfc822DateParser.parse(pDateStr);
        }
    }

    public static String formatRfc822Date(Date pDate) {
        synchronized (rfc822DateParser) {
            return rfc822DateParser.format(pDate);
        }
    }

    /**
     * Parses an ISO 8601 date with a trailing Z, accepting milliseconds, microseconds or no fraction.
     */
    public static Date parseIso8601Date(String pDateStr) throws ParseException {

        synchronized (iso8601DateParser) {
            String dateStr = pDateStr;
            int posDot = pDateStr.lastIndexOf('.');
            int posZ = pDateStr.lastIndexOf('Z');
            // Three cases by the distance from the last dot to the Z. For "...ss.123456Z" the
            // distance is 7 and the last three digits are cut, giving "...ss.123Z". For
            // "...ss.12345Z" the distance is 6 and a ParseException is thrown. A fraction of one
            // to three digits, with a distance of 2 to 4, passes through unchanged.
            if (posDot > 0 && (posZ - posDot) > 4) {
                if ((posZ - posDot) != 7) {
                    throw new ParseException("Invalid Iso8601 date: " + pDateStr, posDot + 4);
                }
                // Truncates the microseconds rather than rounding them, so ".123999Z" becomes
                // ".123Z".
                dateStr = pDateStr.substring(0, posZ - 3) + "Z";
            } else if (posDot < 0 && posZ > 0) {
                // "...ssZ" becomes "...ss.000Z" to fit the pattern's fixed millisecond field; a
                // string with neither a dot nor a Z goes to the parser as it is.
                dateStr = pDateStr.substring(0, posZ) + ".000Z";
            }

            try {
                return iso8601DateParser.parse(dateStr);
            } catch (ParseException pe) {
                throw pe;
            }
        }
    }

    public static String formatIso8601Date(Date pDate) {
        synchronized (iso8601DateParser) {
            return iso8601DateParser.format(pDate);
        }
    }
}
