package solrafen.clouds.storage;

import solrafen.frameworks.remote.StorageConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of a storage back end's service: the service-wide configuration, built once from a
 * properties file (a file path, else a class-path resource, else no properties, so defaults).
 * initialize() may be called any number of times; getConfig() initializes first.
 */
public abstract class StorageService {
    private static final Logger sLog = LoggerFactory.getLogger(StorageService.class);

    private StorageConfig mConfig;

    /**
     * Loads the properties and builds the configuration, then lets the service initialize itself.
     * Only the first call does anything.
     */
    public synchronized void initialize() {
        if (mConfig != null) {
            return;
        }
        Properties props = loadProperties(getPropertiesFileName());
        mConfig = createConfig(props);
        doInitializeService();
    }

    /**
     * The service-wide configuration; initializes the service if needed.
     */
    protected StorageConfig getConfig() {
        initialize();
        return mConfig;
    }

    /**
     * The properties file: a file path, or else a class-path resource name.
     */
    protected abstract String getPropertiesFileName();

    /**
     * Names of the properties whose values must not appear in logs.
     */
    protected abstract Set<String> getNoLogProperties();

    protected abstract StorageConfig createConfig(Properties pProps);

    /**
     * Called once, after the configuration is built.
     */
    protected abstract void doInitializeService();

    private Properties loadProperties(String pName) {
        Properties result = new Properties();
        if (pName == null) {
            sLog.info("No properties file, using defaults.");
            return result;
        }
        String source = null;
        try {
            File file = new File(pName);
            if (file.isFile()) {
                try (InputStream is = new FileInputStream(file)) {
                    result.load(is);
                }
                source = "file " + file.getAbsolutePath();
            } else {
                ClassLoader cl = getClass().getClassLoader();
                try (InputStream is = cl != null ? cl.getResourceAsStream(pName)
                        : ClassLoader.getSystemResourceAsStream(pName)) {
                    if (is != null) {
                        result.load(is);
                        source = "class-path resource " + pName;
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read properties [" + pName + "]: " + e, e);
        }
        if (source == null) {
            sLog.info("No properties file or resource [" + pName + "], using defaults.");
        } else if (sLog.isInfoEnabled()) {
            sLog.info("Loaded properties from " + source + ": " + toLoggable(result));
        }
        return result;
    }

    private TreeMap<String, String> toLoggable(Properties pProps) {
        Set<String> hidden = getNoLogProperties();
        TreeMap<String, String> result = new TreeMap<String, String>();
        for (String key : pProps.stringPropertyNames()) {
            result.put(key, hidden != null && hidden.contains(key) ? "****" : pProps.getProperty(key));
        }
        return result;
    }
}
