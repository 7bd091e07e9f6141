package solrafen.frameworks.httpclient;

/**
 * Names of the attributes that the clients built by HttpClientFactory, and the code using them,
 * keep in the HTTP context of an exchange.
 */
public interface AsHttpCtxConstants {

    /**
     * The number of payload bytes moved by the exchange, a Long, set by the caller once the
     * transfer is done; the transaction log prefers it to the sizes it sees itself.
     */
    public static final String AS_CTX_SIZE = "x-asp-size";

    /**
     * When the exchange started, a Long of System.currentTimeMillis().
     */
    public static final String AS_CTX_START_MILLIS = "x-asp-start-millis";

    /**
     * The IP address of the server that answered, a String.
     */
    public static final String AS_CTX_REMOTE_IP = "x-asp-remote-ip";
}
