package solrafen.frameworks.remote;

/**
 * Marks the service-wide configuration of a storage back end.
 */
public interface StorageConfig {
}
