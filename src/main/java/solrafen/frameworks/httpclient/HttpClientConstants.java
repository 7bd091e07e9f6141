package solrafen.frameworks.httpclient;

/**
 * Base of the constant interfaces of HTTP-based connectors.
 */
public interface HttpClientConstants {
}
