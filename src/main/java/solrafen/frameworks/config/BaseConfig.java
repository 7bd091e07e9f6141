package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Base of the settings objects read from flat properties. The constructor reads the settings
 * through initFrom; updateFrom applies later properties through doUpdateFrom and then calls
 * doUpdatedFrom; toProperties writes the settings back through doToProperties.
 */
public abstract class BaseConfig implements Cloneable {

    /**
     * Calls initFrom, so the subclass settings are read before the subclass constructor body runs.
     * Subclass fields must therefore not have initializers, which would run afterwards.
     */
    protected BaseConfig(Properties pProps) {
        initFrom(new ConfigProps(pProps));
    }

    /**
     * Reads the settings, with their defaults, when the config is built.
     */
    protected void initFrom(ConfigProps pProps) {
    }

    /**
     * Applies the given properties: the settings they name change, the others keep their value.
     */
    public void updateFrom(ConfigProps pProps) {
        doUpdateFrom(pProps);
        doUpdatedFrom(pProps);
    }

    /**
     * Reads the settings the properties name, with the current values as defaults.
     */
    protected void doUpdateFrom(ConfigProps pProps) {
    }

    /**
     * Called after doUpdateFrom, for instance to pass the update on to nested configs.
     */
    protected void doUpdatedFrom(ConfigProps pProps) {
    }

    /**
     * The settings as properties that a new config would read back to the same values.
     */
    public Properties toProperties() {
        Properties result = new Properties();
        doToProperties(result);
        return result;
    }

    protected void doToProperties(Properties pProps) {
    }

    /**
     * A shallow copy: subclasses replace the mutable objects they hold.
     */
    @Override
    public BaseConfig clone() {
        try {
            return (BaseConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen: this class is Cloneable.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies every entry of pSrc into pDst, replacing the values of keys pDst already has.
     */
    protected static void addAllProperties(Properties pSrc, Properties pDst) {
        if (pSrc != null) {
            pDst.putAll(pSrc);
        }
    }
}
