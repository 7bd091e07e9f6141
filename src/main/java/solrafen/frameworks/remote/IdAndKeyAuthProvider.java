package solrafen.frameworks.remote;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the access id and secret key a session signs in with.
 */
public interface IdAndKeyAuthProvider {

    String getAccessId();

    String getSecretKey();

    /**
     * Reads the id and key from a properties resource at the root of the class path of the given
     * class. A missing resource or key leaves the value null, so the session can report it.
     */
    public static class ClassPathS3AuthProvider implements IdAndKeyAuthProvider {
        private static final Logger sLog = LoggerFactory.getLogger(ClassPathS3AuthProvider.class);

        private final String mAccessId;
        private final String mSecretKey;

        public ClassPathS3AuthProvider(Class<?> pClass, String pIdProp, String pSecretProp, String pPropsFile) {
            Properties props = new Properties();
            ClassLoader cl = pClass.getClassLoader();
            try (InputStream is = cl != null ? cl.getResourceAsStream(pPropsFile)
                    : ClassLoader.getSystemResourceAsStream(pPropsFile)) {
                if (is != null) {
                    props.load(is);
                } else {
                    sLog.debug("No class-path resource [" + pPropsFile + "].");
                }
            } catch (IOException e) {
                sLog.warn("Could not read class-path resource [" + pPropsFile + "]: " + e);
            }
            mAccessId = props.getProperty(pIdProp);
            mSecretKey = props.getProperty(pSecretProp);
        }

        @Override
        public String getAccessId() {
            return mAccessId;
        }

        @Override
        public String getSecretKey() {
            return mSecretKey;
        }
    }

    /**
     * Holds an id and key given directly.
     */
    public static class BasicS3AuthProvider implements IdAndKeyAuthProvider {
        private final String mAccessId;
        private final String mSecretKey;

        public BasicS3AuthProvider(String pAccessId, String pSecretKey) {
            mAccessId = pAccessId;
            mSecretKey = pSecretKey;
        }

        @Override
        public String getAccessId() {
            return mAccessId;
        }

        @Override
        public String getSecretKey() {
            return mSecretKey;
        }
    }
}
