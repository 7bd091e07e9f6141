/*
 * Supplies the single Swift storage service, which is created lazily under the class lock and
 * configured by a SwiftServiceConfig built from a properties file. Shutting it down clears the
 * instance, so the next request builds a new one.
 */
package solrafen.clouds.openstack.swift;

import solrafen.clouds.storage.StorageService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwiftService extends StorageService implements SwiftConstants {
    static final Logger sLog = LoggerFactory.getLogger(SwiftService.class);

    /**
     * Property keys returned by getNoLogProperties, held in an unmodifiable set.
     */
    private static final Set<String> NO_LOG_PROPERTIES;
    private static SwiftService sInstance;

    static {
        HashSet<String> s = new HashSet<String>();
        s.add("secretKey");
        s.add("solrafen.swift.identity.auth-spec");
        NO_LOG_PROPERTIES = Collections.unmodifiableSet(s);
    }

    static synchronized SwiftService getService() {
        if (sInstance == null) {
            sInstance = new SwiftService();
        }
        return sInstance;
    }

    /**
     * Does nothing when no instance exists.
     */
    static synchronized void shutdownService() {
        if (sInstance != null) {
            sInstance.shutdown();
        }
    }

    private SwiftService() {
    }

    protected String getPropertiesFileName() {
        // The "swift.properties" system property can override the file name.
        return System.getProperty("swift.properties", "swift.properties");
    }

    protected Set<String> getNoLogProperties() {
        return NO_LOG_PROPERTIES;
    }

    @Override
    protected SwiftServiceConfig getConfig() {
        return (SwiftServiceConfig)super.getConfig();
    }

    @Override
    protected SwiftServiceConfig createConfig(Properties pProps) {
        return new SwiftServiceConfig(pProps);
    }

    protected void doInitializeService() {
    }

    /**
     * Only clears the singleton; shutdownService calls it while holding the class lock.
     */
    public void shutdown() {
        sInstance = null;
    }
}
