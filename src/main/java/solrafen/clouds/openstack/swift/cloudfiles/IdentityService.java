/*
 * Obtains an access token from the identity service. getAuthToken posts the JSON request built by
 * the StorageAuthSpec and checks the status. It then picks one of four parsers: the Content-Type
 * decides between XML and JSON, and an X-Subject-Token header decides between version 3 and
 * version 2. The XML path uses the SAX TokenContentHandler, and the JSON path uses JsonHelper with
 * the IdentityV2Response and IdentityV3Response classes. Each parser builds an XAuthToken holding
 * the token id, the dates and the object-store URLs for the configured storage region. One HTTP
 * client is created in the constructor and reused for every call.
 */
package solrafen.clouds.openstack.swift.cloudfiles;

import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.HttpClientFactory;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class talks to the storage identity service and returns tokens.
 */
public class IdentityService {

    private static final Logger sLog = LoggerFactory.getLogger(IdentityService.class);

    /**
     * Connection timeout in milliseconds (20 seconds) applied to the identity service client,
     * whatever the caller's config says.
     */
    private static final int ID_SERVICE_CONN_TIMEOUT = 20000;

    static final String QUERY_NO_CATALOG = "?nocatalog";
    static final String X_SUBJECT_TOKEN = "X-Subject-Token";
    static final String APPLICATION_XML = "application/xml";
    static final String APPLICATION_JSON = "application/json";
    static final String CONTENT_TYPE = "Content-Type";

    private final StorageAuthSpec mAuthSpec;
    private final URI mIdentityServiceUri;
    private final HttpClient mHttpClient;

    public IdentityService(StorageAuthSpec pAuthSpec) {
        this(null, pAuthSpec);
    }

    /**
     * pConfig may be null. The spec is mandatory and its URL is parsed here, so a malformed
     * identity URL fails at construction rather than at the first login.
     */
    public IdentityService(HttpClientConfig pConfig, StorageAuthSpec pAuthSpec) {
        if (pAuthSpec == null) {
            throw new IllegalArgumentException("Null identity service spec. not allowed");
        }
        mAuthSpec = pAuthSpec;

        try {
            mIdentityServiceUri = new URI(pAuthSpec.getIdentityServiceUrl());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URI [" + pAuthSpec.getIdentityServiceUrl() + "]", e);
        }
        mHttpClient = createHttpClient(pConfig);
    }

    HttpClient createHttpClient(HttpClientConfig pConfig) {
        // Works on pConfig.clone() rather than pConfig, so the timeout set next goes to the clone;
        // a null config starts from empty properties.
        HttpClientConfig cfg = pConfig == null ? new HttpClientConfig(new Properties()) : pConfig.clone();
        cfg.setConnectionTimeoutMs(ID_SERVICE_CONN_TIMEOUT);
        HttpClientFactory hcf = new HttpClientFactory(cfg);
        return hcf.createHttpClient(null, null);
    }

    XMLReader getXmlReader() throws SAXException {
        // A fresh reader is built for every parse, so concurrent token requests never share SAX
        // parser state.
        XMLReader xml = XMLReaderFactory.createXMLReader();
        // Do not resolve external entities in server responses
        xml.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xml.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return xml;
    }

    /**
     * Parses an identity service version 3 xml token.
     *
     * @param pServerDate - server Date header in response
     * @param pSubjectToken - value of X-Subject-Token response header, actual token
     * @param pEntity - content of response
     *
     * @return parsed token
     */
    XAuthToken parseV3AuthToken(String pServerDate, String pSubjectToken, byte[] pEntity)
        throws SAXException, IOException,   ParseException {

        XMLReader xml = getXmlReader();
        // The handler is created per parse and its fields are read directly once parse returns. If
        // no object-store endpoint matched the region, both URLs stay null and the XAuthToken
        // constructor throws.
        TokenContentHandler hdlr = new TokenContentHandler(true, mAuthSpec.getStorageRegion());
        xml.setContentHandler(hdlr);
        xml.setErrorHandler(hdlr);
        xml.parse(new InputSource(new ByteArrayInputStream(pEntity)));
        // In version 3 the token id is not in the body but in the X-Subject-Token header, trimmed
        // here. The server Date header is paired with the expiry so the lifetime is measured on
        // the server's clock.
        return new XAuthToken(pSubjectToken.trim(), IdServiceUtils.parseRfc822Date(pServerDate),
            IdServiceUtils.parseIso8601Date(hdlr.mExpiresAt),  IdServiceUtils.parseIso8601Date(hdlr.mIssuedAt),
            hdlr.mRegion, hdlr.mPublicURL, hdlr.mInternalURL);
    }

    XAuthToken parseV2AuthToken(String pServerDate, byte[] pEntity)
        throws SAXException, IOException,   ParseException {

        XMLReader xml = getXmlReader();
        TokenContentHandler hdlr = new TokenContentHandler(false, mAuthSpec.getStorageRegion());
        xml.setContentHandler(hdlr);
        xml.setErrorHandler(hdlr);
        xml.parse(new InputSource(new ByteArrayInputStream(pEntity)));
        // Version 2 carries the id in the token element's id attribute and has no issue time, so
        // the issued-at date is null.
        return new XAuthToken(hdlr.mTokenId, IdServiceUtils.parseRfc822Date(pServerDate),
            IdServiceUtils.parseIso8601Date(hdlr.mExpiresAt), null,
            hdlr.mRegion, hdlr.mPublicURL, hdlr.mInternalURL);
    }

    /**
     * Parses an identity service version 3 json token.
     *
     * @param pServerDate - server Date header in response
     * @param pSubjectToken - value of X-Subject-Token response header, actual token
     * @param pEntity - content of response
     *
     * @return parsed token
     */
    XAuthToken parseJsonV3AuthToken(String pServerDate, String pSubjectToken, byte[] pEntity)
        throws Exception,   ParseException {

        IdentityV3Response response = JsonHelper.fromJson(pEntity, IdentityV3Response.class);
        // Endpoint lookup by the configured region; the region stored in the token is the
        // configured one, not a value taken from the response.
        IdentityV3Response.ObjectStoreEndpoint endpoint = response.getObjectStoreEndpoint(mAuthSpec.getStorageRegion());
        if (endpoint == null) {
            throw new IllegalArgumentException("No end point found for region [" + mAuthSpec.getStorageRegion() + "]");
        }
        return new XAuthToken(pSubjectToken.trim(), IdServiceUtils.parseRfc822Date(pServerDate),
            IdServiceUtils.parseIso8601Date(response.getExpiresAt()), IdServiceUtils.parseIso8601Date(response.getIssuedAt()),
            mAuthSpec.getStorageRegion(), endpoint.getPublicUrl(), endpoint.getInternalUrl());
    }

    XAuthToken parseJsonV2AuthToken(String pServerDate, byte[] pEntity)
        throws Exception,   ParseException {

        IdentityV2Response response = JsonHelper.fromJson(pEntity, IdentityV2Response.class);
        IdentityV2Response.Endpoint endpoint = response.getObjectStoreEndpoint(mAuthSpec.getStorageRegion());
        if (endpoint == null) {
            throw new IllegalArgumentException("No end point found for region [" + mAuthSpec.getStorageRegion() + "]");
        }
        return new XAuthToken(response.getTokenId(), IdServiceUtils.parseRfc822Date(pServerDate),
            IdServiceUtils.parseIso8601Date(response.getExpires()), null,
            mAuthSpec.getStorageRegion(), endpoint.getPublicURL(), endpoint.getInternalURL());
    }

    /**
     * Gets an auth token from the identity service.
     *
     * @return - the auth token from the authorization server
     */
    XAuthToken getAuthToken() throws FilesAuthorizationException {
        // This check runs before the try block, so this exception reaches the caller as it is,
        // without the wrapping applied below.
        String request = mAuthSpec.toRequest();
        if (request == null) {
            throw new FilesAuthorizationException("Invalid storage auth spec [" + mAuthSpec + "]", null);
        }

        HttpPost post = new HttpPost(mIdentityServiceUri);
        post.setHeader(CONTENT_TYPE, APPLICATION_JSON);
        // The request body is JSON but XML is asked for in reply; a JSON reply is still handled by
        // the content-type check further down.
        post.setHeader(HttpHeaders.ACCEPT, APPLICATION_XML);

        if (sLog.isDebugEnabled()) {
            sLog.debug("Getting auth token for [" + mAuthSpec + "]");
        }
        byte[] entity = null;
        try {
            post.setEntity(new StringEntity(request, "UTF-8"));

            if (sLog.isDebugEnabled()) {
                sLog.debug(">> " + post.getRequestLine().toString());
                Header[] headers = post.getAllHeaders();
                for (Header header : headers) {
                    sLog.debug(">> " + header.toString());
                }
            }

            HttpResponse response = mHttpClient.execute(post);
            // The whole body is read before the status is examined, so its length is available to
            // the error message in the catch block and its bytes to the parsers.
            entity = EntityUtils.toByteArray(response.getEntity());

            if (sLog.isDebugEnabled()) {
                sLog.debug("<< " + response.getStatusLine().toString());
                Header[] headers = response.getAllHeaders();
                for (Header header : headers) {
                    // The subject token is a credential, keep it out of the logs
                    if (X_SUBJECT_TOKEN.equalsIgnoreCase(header.getName())) {
                        sLog.debug("<< " + header.getName() + ": ***");
                    } else {
                        sLog.debug("<< " + header.toString());
                    }
                }
                if (entity != null) {
                    sLog.debug("content: " + entity.length + " bytes");
                }
            }

            // Only 200 and 201 count as success.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
                    && response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                String msg = response.getStatusLine().toString();
                // 401 and 403 keep the bare status line; any other status gets a prefix, for
                // example a 500 becomes "Unexpected authorization response: HTTP/1.1 500 ...".
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED
                        && response.getStatusLine().getStatusCode() != HttpStatus.SC_FORBIDDEN) {
                    msg = "Unexpected authorization response: " + msg;
                }
                throw new FilesAuthorizationException(msg, response.getAllHeaders(), response.getStatusLine());
            }

            // A response without Content-Type is treated as XML. Any media type other than
            // application/xml, ignoring case and parameters such as charset, goes to the JSON parsers.
            String contentType = APPLICATION_XML;
            if (response.getFirstHeader(CONTENT_TYPE) != null) {
                contentType = response.getFirstHeader(CONTENT_TYPE).getValue();
            }
            // Example: "APPLICATION/XML; charset=utf-8" splits to "APPLICATION/XML", which
            // matches, so the XML parsers are used.
            boolean isXml = contentType.split(";")[0].trim().equalsIgnoreCase(APPLICATION_XML);
            String subjectToken = response.getFirstHeader(X_SUBJECT_TOKEN) != null
                ? response.getFirstHeader(X_SUBJECT_TOKEN).getValue() : null;

            // All four paths read the Date header; if it is absent, getFirstHeader returns null
            // and the resulting NullPointerException is wrapped by the general catch below.
            if (!isXml) {
                return subjectToken != null
                    ? parseJsonV3AuthToken(response.getFirstHeader(HttpHeaders.DATE).getValue(), subjectToken, entity)
                    : parseJsonV2AuthToken(response.getFirstHeader(HttpHeaders.DATE).getValue(), entity);
            } else {
                return subjectToken != null
                    ? parseV3AuthToken(response.getFirstHeader(HttpHeaders.DATE).getValue(), subjectToken, entity)
                    : parseV2AuthToken(response.getFirstHeader(HttpHeaders.DATE).getValue(), entity);
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of Exception, so this catch must stay
            // before the general one or it would never be reached.
            throw new Error("UTF-8 is a required encoding");
        } catch (Exception e) {
            // Every failure is wrapped here, including the status exception thrown above. The
            // message carries the spec and, once it has been read, the response body's length
            // only: a version 2 body holds the token.
            String resp = entity == null ? "" : " and response [" + entity.length + " bytes]";
            throw new FilesAuthorizationException("Error getting token for [" + mAuthSpec + "]" + resp + ":" + e, e);
        }
    }

    /**
     * Models the access token from the identity server
     */
    static class XAuthToken {

        private final String mId;
        private final Date   mExpiresAt;
        private final Date   mIssuedAt;
        /**
         * An absolute expiry on the local clock. It is built from the server-side lifetime, so a
         * clock difference between client and server does not shorten or extend it.
         */
        private final long   mExpirationTimeMillis;
        private final String mRegion;
        private final String mPublicURL;
        private final String mInternalURL;

        XAuthToken(String pId, Date pServerDate, Date pExpiresAt, Date pIssuedAt,
            String pRegion, String pPublicURL, String pInternalURL) {

            mId = pId;
            mExpiresAt = pExpiresAt;
            mIssuedAt = pIssuedAt;
            // The lifetime is fixed when the token is constructed, right after the response is
            // parsed, so time spent before construction is not subtracted.
            mExpirationTimeMillis = makeExpirationTime(pExpiresAt, pServerDate);
            mRegion = pRegion;
            mPublicURL = pPublicURL;
            mInternalURL = pInternalURL;
            // At least one of the two URLs must be present; a token without any storage endpoint
            // is refused here.
            if (mPublicURL == null && mInternalURL == null) {
                String msg = "No public URL and no internal URL for region [" + mRegion + "]";
                throw new IllegalArgumentException(msg);
            }
        }

        public String getId() {
            return mId;
        }

        public Date getExpiresAt() {
            return mExpiresAt;
        }

        public Date getIssuedAt() {
            return mIssuedAt;
        }

        public String getRegion() {
            return mRegion;
        }

        public String getPublicURL() {
            return mPublicURL;
        }

        public String getInternalURL() {
            return mInternalURL;
        }

        private long makeExpirationTime(Date pExpiresAt, Date pServerDate) {
            // Example: server Date 12:00:00 and expiry 13:00:00 give expiresIn 3,600,000 ms, which
            // is added to the local current time.
            long expiresIn = pExpiresAt.getTime() - pServerDate.getTime();
            return System.currentTimeMillis() + expiresIn;
        }

        public long getExpiresInSeconds() {
            // Integer division truncates toward zero: 1500 ms left gives 1, and the value turns
            // negative once the token has expired (-1500 ms gives -1).
            return (mExpirationTimeMillis - System.currentTimeMillis()) / 1000L;
        }

        @Override
        public String toString() {
            return "XAuthToken id: " + mId + ", expires-at: " + IdServiceUtils.formatRfc822Date(mExpiresAt)
                + (mIssuedAt == null ? "" : ", issued-at: " + IdServiceUtils.formatRfc822Date(mIssuedAt));
        }
    }

    /**
     * Just parses the auth token
     *
     */
    static class TokenContentHandler implements ContentHandler, ErrorHandler {

        /**
         * Selects which attribute names are read from the token and endpoint elements.
         */
        private final boolean  mV3;
        private final String   mRegion;

        private String  mTokenId;
        private String  mExpiresAt;
        private String  mIssuedAt;
        /**
         * True between the start and end of a service element whose type is object-store, so
         * endpoints of other services never match.
         */
        private boolean parsingEndPoint = false;
        private String  mTenantId;
        private String  mPublicURL;
        private String  mInternalURL;

        TokenContentHandler(boolean pV3, String pRegion) {
            mV3 = pV3;
            mRegion = pRegion;
        }

        @Override
        public void setDocumentLocator(Locator pLocator) {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
        }

        @Override
        public void endPrefixMapping(String pPrefix) throws SAXException {
        }

        @Override
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts)
            throws SAXException {

            // Element names are compared on their local names, ignoring case; attribute names must
            // match exactly.
            if ("token".equalsIgnoreCase(pLocalName)) {
                if (mV3) {
                    mExpiresAt = pAtts.getValue("expires_at");
                    mIssuedAt  =  pAtts.getValue("issued_at");
                } else {
                    mTokenId = pAtts.getValue("id");
                    mExpiresAt = pAtts.getValue("expires");
                }
            }
            // The type value is compared case-sensitively, unlike the element names.
            if ("service".equalsIgnoreCase(pLocalName) && "object-store".equals(pAtts.getValue("type"))) {
                parsingEndPoint = true;
            }
            // An endpoint without a region attribute never matches. When several endpoints match,
            // later ones overwrite the URLs taken from earlier ones.
            if (parsingEndPoint && "endpoint".equalsIgnoreCase(pLocalName)
                    && pAtts.getValue("region") != null && pAtts.getValue("region").equalsIgnoreCase(mRegion)) {
                if (mV3) {
                    String url = pAtts.getValue("url");
                    // Each version 3 endpoint carries one interface. Only the public and internal
                    // ones are kept.
                    if ("public".equalsIgnoreCase(pAtts.getValue("interface"))) {
                        mPublicURL = url;
                    } else if ("internal".equalsIgnoreCase(pAtts.getValue("interface"))) {
                        mInternalURL = url;
                    }
                } else {
                    mTenantId = pAtts.getValue("tenantId");
                    // A version 2 endpoint carries both URLs as attributes of a single element.
                    mPublicURL = pAtts.getValue("publicURL");
                    mInternalURL = pAtts.getValue("internalURL");
                }
            }
        }

        @Override
        public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
            // Closing any service element ends the object-store section, so endpoints that come
            // after it are ignored.
            if ("service".equalsIgnoreCase(pLocalName)) {
                parsingEndPoint = false;
            }
        }

        @Override
        public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
        }

        @Override
        public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
        }

        @Override
        public void processingInstruction(String pTarget, String pData) throws SAXException {
        }

        @Override
        public void skippedEntity(String pName) throws SAXException {
        }

        @Override
        public void warning(SAXParseException pException) throws SAXException {
        }

        /**
         * Returning without throwing lets the parser go on after a recoverable error.
         */
        @Override
        public void error(SAXParseException pException) throws SAXException {
        }

        @Override
        public void fatalError(SAXParseException pException) throws SAXException {
        }
    }
}
