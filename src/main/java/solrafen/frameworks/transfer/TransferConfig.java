package solrafen.frameworks.transfer;

import solrafen.frameworks.config.BaseConfig;

import java.util.Properties;

/**
 * The transfer settings of a storage service configuration, read from the same properties.
 */
public class TransferConfig extends BaseConfig {

    public TransferConfig(final Properties pProps) {
        super(pProps);
    }

    @Override
    public TransferConfig clone() {
        return (TransferConfig) super.clone();
    }
}
