package solrafen.frameworks.config;

import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed reads of flat properties. A missing key gives the default; so does a value that does not
 * parse, with a warning.
 */
public class ConfigProps {
    private static final Logger sLog = LoggerFactory.getLogger(ConfigProps.class);

    /**
     * A byte size: a number, optionally followed by k, m, g or t (powers of 1024) and "b" or "ib",
     * in any case, for example "512", "64k", "5GB" or "2 MiB".
     */
    private static final Pattern BYTE_SIZE = Pattern.compile("(\\d+)\\s*(?:([kmgt])i?)?b?");

    private final Properties mProps;

    public ConfigProps(Properties pProps) {
        mProps = pProps == null ? new Properties() : pProps;
    }

    public String getStringProperty(String pKey, String pDefault) {
        return mProps.getProperty(pKey, pDefault);
    }

    public boolean getBoolProperty(String pKey, boolean pDefault) {
        String v = mProps.getProperty(pKey);
        if (v == null) {
            return pDefault;
        }
        v = v.trim();
        if ("true".equalsIgnoreCase(v)) {
            return true;
        }
        if ("false".equalsIgnoreCase(v)) {
            return false;
        }
        sLog.warn("Not a boolean: " + pKey + "=" + v + ", using " + pDefault + ".");
        return pDefault;
    }

    public int getIntProperty(String pKey, int pDefault) {
        return getIntProperty(mProps, pKey, pDefault);
    }

    public static int getIntProperty(Properties pProps, String pKey, int pDefault) {
        String v = pProps.getProperty(pKey);
        if (v == null) {
            return pDefault;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            sLog.warn("Not an integer: " + pKey + "=" + v + ", using " + pDefault + ".");
            return pDefault;
        }
    }

    /**
     * Reads a size in bytes, such as "1048576", "64k" or "5G".
     */
    public long getByteSizeProperty(String pKey, long pDefault) {
        String v = mProps.getProperty(pKey);
        if (v == null) {
            return pDefault;
        }
        Matcher m = BYTE_SIZE.matcher(v.trim().toLowerCase(Locale.ROOT));
        if (m.matches()) {
            try {
                long result = Long.parseLong(m.group(1));
                if (m.group(2) != null) {
                    int shift = 10 * ("kmgt".indexOf(m.group(2).charAt(0)) + 1);
                    if (result > (Long.MAX_VALUE >> shift)) {
                        throw new NumberFormatException("too large");
                    }
                    result <<= shift;
                }
                return result;
            } catch (NumberFormatException e) {
                // Reported below.
            }
        }
        sLog.warn("Not a byte size: " + pKey + "=" + v + ", using " + pDefault + ".");
        return pDefault;
    }
}
