package solrafen.frameworks.httpclient;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/**
 * Settings of the HTTP clients built by HttpClientFactory: timeouts, user agent, local address
 * of the connections, connection pool and socket buffer sizes.
 */
public class HttpClientConfig extends BaseConfig {
    // No field initializers: BaseConfig's constructor sets the fields through initFrom first.
    private int mSocketTimeoutMs;
    private int mConnectionTimeoutMs;
    private String mUserAgent;
    private String mHttpRouteLocalAddress;
    private int mMaxConnections;
    private int mMaxConnectionsPerRoute;
    private int mSocketBufferSize;

    public HttpClientConfig(Properties pProps) {
        super(pProps);
    }

    @Override
    protected void initFrom(ConfigProps pProps) {
        super.initFrom(pProps);
        mSocketTimeoutMs = pProps.getIntProperty("solrafen.httpclient.socket-timeout-ms", 120000);
        mConnectionTimeoutMs = pProps.getIntProperty("solrafen.httpclient.connection-timeout-ms", 30000);
        mUserAgent = pProps.getStringProperty("solrafen.httpclient.user-agent", null);
        mHttpRouteLocalAddress = pProps.getStringProperty("solrafen.httpclient.route.local-address", null);
        mMaxConnections = pProps.getIntProperty("solrafen.httpclient.max-connections", 50);
        mMaxConnectionsPerRoute = pProps.getIntProperty("solrafen.httpclient.max-connections-per-route", 50);
        mSocketBufferSize = pProps.getIntProperty("solrafen.httpclient.socket-buffer-size", 8192);
    }

    @Override
    protected void doUpdateFrom(ConfigProps pProps) {
        super.doUpdateFrom(pProps);
        mSocketTimeoutMs = pProps.getIntProperty("solrafen.httpclient.socket-timeout-ms", mSocketTimeoutMs);
        mConnectionTimeoutMs = pProps.getIntProperty("solrafen.httpclient.connection-timeout-ms", mConnectionTimeoutMs);
        mUserAgent = pProps.getStringProperty("solrafen.httpclient.user-agent", mUserAgent);
        mHttpRouteLocalAddress = pProps.getStringProperty("solrafen.httpclient.route.local-address",
                mHttpRouteLocalAddress);
        mMaxConnections = pProps.getIntProperty("solrafen.httpclient.max-connections", mMaxConnections);
        mMaxConnectionsPerRoute = pProps.getIntProperty("solrafen.httpclient.max-connections-per-route",
                mMaxConnectionsPerRoute);
        mSocketBufferSize = pProps.getIntProperty("solrafen.httpclient.socket-buffer-size", mSocketBufferSize);
    }

    @Override
    protected void doToProperties(Properties pProps) {
        super.doToProperties(pProps);
        pProps.setProperty("solrafen.httpclient.socket-timeout-ms", String.valueOf(mSocketTimeoutMs));
        pProps.setProperty("solrafen.httpclient.connection-timeout-ms", String.valueOf(mConnectionTimeoutMs));
        if (mUserAgent != null) {
            pProps.setProperty("solrafen.httpclient.user-agent", mUserAgent);
        }
        if (mHttpRouteLocalAddress != null) {
            pProps.setProperty("solrafen.httpclient.route.local-address", mHttpRouteLocalAddress);
        }
        pProps.setProperty("solrafen.httpclient.max-connections", String.valueOf(mMaxConnections));
        pProps.setProperty("solrafen.httpclient.max-connections-per-route", String.valueOf(mMaxConnectionsPerRoute));
        pProps.setProperty("solrafen.httpclient.socket-buffer-size", String.valueOf(mSocketBufferSize));
    }

    @Override
    public HttpClientConfig clone() {
        return (HttpClientConfig) super.clone();
    }

    /**
     * How long a read may wait for data; 0 means no limit.
     */
    public int getSocketTimeoutMs() {
        return mSocketTimeoutMs;
    }

    public void setSocketTimeoutMs(int pSocketTimeoutMs) {
        mSocketTimeoutMs = pSocketTimeoutMs;
    }

    /**
     * How long opening a connection may take; 0 means no limit.
     */
    public int getConnectionTimeoutMs() {
        return mConnectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(int pConnectionTimeoutMs) {
        mConnectionTimeoutMs = pConnectionTimeoutMs;
    }

    /**
     * The User-Agent header; null for the HTTP client's own.
     */
    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String pUserAgent) {
        mUserAgent = pUserAgent;
    }

    /**
     * The local address (name or IP) connections are opened from; null or empty for any.
     */
    public String getHttpRouteLocalAddress() {
        return mHttpRouteLocalAddress;
    }

    /**
     * The most connections a client keeps open, in all.
     */
    public int getMaxConnections() {
        return mMaxConnections;
    }

    /**
     * The most connections a client keeps open to one host.
     */
    public int getMaxConnectionsPerRoute() {
        return mMaxConnectionsPerRoute;
    }

    /**
     * The size of the socket buffers, and of the buffer request bodies are copied through.
     */
    public int getSocketBufferSize() {
        return mSocketBufferSize;
    }
}
