/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.MissingNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swift client over the REST API, with the HttpClient it is given. It logs in with v1 auth
 * (X-Auth-User / X-Auth-Key), then sends every storage request through authorizeHttpRequest and
 * executeRequest, the hooks subclasses override. Non-2xx answers throw a FilesException carrying
 * the status. One instance serves several threads: apart from the login state it keeps nothing
 * between requests.
 */
public class FilesClient {

    private static final Logger sLog = LoggerFactory.getLogger(FilesClient.class);
    private static final ObjectMapper sMapper = new ObjectMapper();
    private static final String META_PREFIX = "X-Object-Meta-";

    protected final HttpClient mClient;
    /** The storage endpoint, ".../v1/AUTH_account"; every request url starts with it. */
    protected String storageURL;
    protected boolean isLoggedin;

    private final String mUsername;
    private final String mPassword;
    private final String mAuthUrl;
    private volatile String mAuthToken;
    private volatile boolean mUseSnet;
    private volatile ServerSettings mServerSettings;

    /**
     * The strings may be null when a subclass logs in by itself. The account is not used (v1 auth
     * answers with the storage url), nor the timeout: the given HttpClient carries its own.
     */
    public FilesClient(HttpClient pClient, String pUsername, String pPassword, String pAuthUrl,
            String pAccount, int pConnectionTimeOut) {
        mClient = pClient;
        mUsername = pUsername;
        mPassword = pPassword;
        mAuthUrl = pAuthUrl;
    }

    /**
     * Logs in against the auth url; false when the answer lacks the storage url or token. A 401 or
     * 403 throws FilesAuthorizationException with that status.
     */
    public boolean login() throws IOException, FilesException {
        HttpGet get = new HttpGet(mAuthUrl);
        get.setHeader("X-Auth-User", mUsername);
        get.setHeader("X-Auth-Key", mPassword);
        FilesResponse response = check(get, executeRequest(get, HttpClientContext.create()));
        response.close();
        String url = response.getHeaderValue("X-Storage-Url");
        String token = response.getHeaderValue("X-Auth-Token");
        if (url == null || token == null) {
            sLog.warn("Login answer without storage url or token: " + response.getStatusLine());
            return false;
        }
        storageURL = mUseSnet ? toSnet(url) : url;
        mAuthToken = token;
        isLoggedin = true;
        if (sLog.isDebugEnabled()) {
            sLog.debug("Logged in, storage url [" + storageURL + "]");
        }
        getServerSettings();
        return isLoggedin;
    }

    /**
     * Uses the service network: the storage host gets the "snet-" prefix.
     */
    public void useSnet() {
        if (!mUseSnet && storageURL != null) {
            storageURL = toSnet(storageURL);
        }
        mUseSnet = true;
    }

    private static String toSnet(String pUrl) {
        return pUrl.replaceFirst("://", "://snet-");
    }

    /**
     * Read once from GET /info of the storage host, after login. Without an answer, Swift's
     * defaults.
     */
    public ServerSettings getServerSettings() {
        ServerSettings result = mServerSettings;
        if (result == null) {
            String url = storageURL;
            if (url == null) {
                return new ServerSettings(null);
            }
            result = new ServerSettings(readInfo(url));
            mServerSettings = result;
        }
        return result;
    }

    private JsonNode readInfo(String pStorageUrl) {
        try {
            URI uri = URI.create(pStorageUrl);
            HttpGet get = new HttpGet(uri.getScheme() + "://" + uri.getRawAuthority() + "/info");
            return readJson(check(get, executeRequest(get, HttpClientContext.create())));
        } catch (Exception e) {
            sLog.warn("Could not read the server settings, using defaults: " + e);
            return null;
        }
    }

    /**
     * Sends the request. A 401 or 403 answer throws FilesAuthorizationException; any other answer
     * is returned.
     */
    protected FilesResponse executeRequest(HttpRequestBase pMethod, HttpContext pContext)
        throws IOException, FilesAuthorizationException {
        FilesResponse response = new FilesResponse(mClient.execute(pMethod, pContext));
        int status = response.getStatusCode();
        if (status == 401 || status == 403) {
            response.close();
            throw new FilesAuthorizationException(pMethod.getMethod() + " " + pMethod.getURI() + ": "
                    + response.getStatusLine(), response.getResponseHeaders(), response.getStatusLine());
        }
        return response;
    }

    /**
     * Adds the token of the v1 login to the request.
     */
    protected void authorizeHttpRequest(HttpUriRequest pMethod, HttpContext pContext)
        throws FilesAuthorizationException {
        String token = mAuthToken;
        if (token == null) {
            throw new FilesAuthorizationException("Not logged in.", (Throwable) null);
        }
        pMethod.setHeader("X-Auth-Token", token);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Containers

    /**
     * Throws FilesContainerExistsException when the container already exists.
     */
    public void createContainer(String pContainer) throws IOException, FilesException {
        HttpPut put = new HttpPut(containerUrl(pContainer));
        FilesResponse response = execute(put, null);
        response.close();
        if (response.getStatusCode() == 202) {
            throw new FilesContainerExistsException("Container [" + pContainer + "] already exists.",
                    response.getStatusLine());
        }
    }

    public FilesContainerInfo getContainerInfo(String pContainer) throws IOException, FilesException {
        FilesResponse response = execute(new HttpHead(containerUrl(pContainer)), null);
        response.close();
        return new FilesContainerInfo(toLong(response.getHeaderValue("X-Container-Object-Count"), 0),
                toLong(response.getHeaderValue("X-Container-Bytes-Used"), 0));
    }

    /**
     * All containers of the account, page after page.
     */
    public List<FilesContainer> listContainers() throws IOException, FilesException {
        List<FilesContainer> result = new ArrayList<FilesContainer>();
        String marker = null;
        while (true) {
            HttpGet get = new HttpGet(storageUrl() + query("format", "json", "marker", marker));
            JsonNode page = readJson(execute(get, null));
            if (page.size() == 0) {
                return result;
            }
            for (JsonNode entry : page) {
                marker = entry.path("name").getTextValue();
                result.add(new FilesContainer(marker));
            }
        }
    }

    /**
     * Throws FilesContainerNotEmptyException when the container still holds objects.
     */
    public void deleteContainer(String pContainer) throws IOException, FilesException {
        try {
            execute(new HttpDelete(containerUrl(pContainer)), null).close();
        } catch (FilesException e) {
            if (e.getHttpStatusCode() == 409) {
                throw new FilesContainerNotEmptyException(e.getMessage(), e.getHttpStatusLine());
            }
            throw e;
        }
    }

    /**
     * One page of the listing: at most pLimit entries after pMarker. With a delimiter, "subdir"
     * entries become directory objects named with their trailing delimiter.
     */
    public List<FilesObject> listObjectsStartingWith(String pContainer, String pPrefix, String pPath,
            int pLimit, String pMarker, Character pDelimiter) throws IOException, FilesException {
        HttpGet get = new HttpGet(containerUrl(pContainer) + query("format", "json", "prefix", pPrefix,
                "path", pPath, "delimiter", (pDelimiter == null) ? null : pDelimiter.toString(),
                "marker", pMarker, "limit", String.valueOf(pLimit)));
        JsonNode page = readJson(execute(get, null));
        List<FilesObject> result = new ArrayList<FilesObject>();
        for (JsonNode entry : page) {
            FilesObject fo;
            if (entry.has("subdir")) {
                fo = new FilesObject(entry.path("subdir").getTextValue(), pContainer);
                fo.setDirectory(true);
                fo.setSize(0);
            } else {
                fo = new FilesObject(entry.path("name").getTextValue(), pContainer);
                fo.setSize(entry.path("bytes").asLong(-1));
                fo.setMimeType(entry.path("content_type").getTextValue());
                fo.setLastModified(listingTime(entry.path("last_modified").getTextValue()));
                // A static large object lists its manifest's hash, and its own etag as slo_etag.
                String sloEtag = entry.path("slo_etag").getTextValue();
                fo.setStaticManifest(sloEtag != null);
                fo.setMd5sum(unquote((sloEtag != null) ? sloEtag : entry.path("hash").getTextValue()));
            }
            result.add(fo);
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Objects

    /**
     * HEAD of the object into pObject, replacing what it held.
     */
    public void getObjectMetaData(FilesObject pObject, boolean pXNewest) throws IOException, FilesException {
        HttpHead head = new HttpHead(objectUrl(pObject.getContainer(), pObject.getName()));
        if (pXNewest) {
            head.setHeader("X-Newest", "true");
        }
        FilesResponse response = execute(head, null);
        response.close();
        // Swift answers the names title-cased, so keys are kept in lower case.
        Map<String, String> meta = new HashMap<String, String>();
        for (Header h : response.getResponseHeaders()) {
            if (h.getName().regionMatches(true, 0, META_PREFIX, 0, META_PREFIX.length())) {
                meta.put(h.getName().substring(META_PREFIX.length()).toLowerCase(Locale.ROOT), h.getValue());
            }
        }
        pObject.setMetaData(meta);
        pObject.setSize(toLong(response.getContentLength(), -1));
        String lastModifiedValue = response.getHeaderValue("Last-Modified");
        Date lastModified = (lastModifiedValue == null) ? null : DateUtils.parseDate(lastModifiedValue);
        pObject.setLastModified((lastModified == null) ? -1 : lastModified.getTime());
        pObject.setMd5sum(unquote(response.getHeaderValue("Etag")));
        pObject.setMimeType(response.getHeaderValue("Content-Type"));
        pObject.setStaticManifest("true".equalsIgnoreCase(response.getHeaderValue("X-Static-Large-Object")));
        String manifest = response.getHeaderValue("X-Object-Manifest");
        pObject.setManifest((manifest == null) ? null : decode(manifest));
    }

    public byte[] getObject(String pContainer, String pName, int pMaxBytes) throws IOException, FilesException {
        return getObject(pContainer, pName, false, pMaxBytes);
    }

    /**
     * The whole object; an object longer than pMaxBytes throws IOException.
     */
    public byte[] getObject(String pContainer, String pName, boolean pXNewest, int pMaxBytes)
            throws IOException, FilesException {
        HttpGet get = new HttpGet(objectUrl(pContainer, pName));
        if (pXNewest) {
            get.setHeader("X-Newest", "true");
        }
        InputStream in = execute(get, null).getResponseBodyAsStream();
        try {
            byte[] result = in.readNBytes(pMaxBytes);
            if (in.read() < 0) {
                return result;
            }
            get.abort();
            throw new IOException("Object [" + pContainer + "/" + pName + "] is larger than " + pMaxBytes + " bytes.");
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public FilesResponse getObjectAsRanged(String pContainer, String pName, Long pOffset, Long pRangeEnd)
            throws IOException, FilesException {
        return getObjectAsRanged(pContainer, pName, pOffset, pRangeEnd, false);
    }

    /**
     * GET with "Range: bytes=offset-end" (end inclusive, open when null), a plain GET when both
     * are null. The body stays open for the caller.
     */
    public FilesResponse getObjectAsRanged(String pContainer, String pName, Long pOffset, Long pRangeEnd,
            boolean pXNewest) throws IOException, FilesException {
        HttpGet get = new HttpGet(objectUrl(pContainer, pName));
        if (pOffset != null || pRangeEnd != null) {
            get.setHeader("Range", "bytes=" + ((pOffset == null) ? 0 : pOffset) + "-"
                    + ((pRangeEnd == null) ? "" : pRangeEnd));
        }
        if (pXNewest) {
            get.setHeader("X-Newest", "true");
        }
        return execute(get, null);
    }

    /**
     * PUT of the entity. Metadata values go into X-Object-Meta-* headers, a "Content-Type" entry
     * into the Content-Type header. pContext may be null (a fresh context).
     */
    public FilesObject storeObjectAs(String pContainer, String pName, HttpEntity pEntity,
            Map<String, String> pMetadata, HttpContext pContext) throws IOException, FilesException {
        HttpPut put = new HttpPut(objectUrl(pContainer, pName));
        setMetadata(put, pMetadata);
        put.setEntity(pEntity);
        FilesResponse response = execute(put, pContext);
        response.close();
        FilesObject result = new FilesObject(pName, pContainer);
        result.setMd5sum(unquote(response.getHeaderValue("Etag")));
        return result;
    }

    /**
     * Server-side copy (PUT with X-Copy-From); returns the etag of the copy. With pManifestOnly
     * the source's static manifest is copied, not its content.
     */
    public String copyObject(String pSrcContainer, String pSrcName, String pDstContainer, String pDstName,
            boolean pManifestOnly) throws IOException, FilesException {
        HttpPut put = new HttpPut(objectUrl(pDstContainer, pDstName)
                + (pManifestOnly ? "?multipart-manifest=get" : ""));
        put.setHeader("X-Copy-From", "/" + encode(pSrcContainer, false) + "/" + encode(pSrcName, true));
        put.setEntity(new ByteArrayEntity(new byte[0]));
        FilesResponse response = execute(put, null);
        response.close();
        return unquote(response.getHeaderValue("Etag"));
    }

    public void deleteObject(String pContainer, String pName) throws IOException, FilesException {
        deleteObject(pContainer, pName, false);
    }

    /**
     * With pWithSegments, deletes a static large object together with its segments.
     */
    public void deleteObject(String pContainer, String pName, boolean pWithSegments)
            throws IOException, FilesException {
        if (!pWithSegments) {
            execute(new HttpDelete(objectUrl(pContainer, pName)), null).close();
            return;
        }
        HttpDelete delete = new HttpDelete(objectUrl(pContainer, pName) + "?multipart-manifest=delete");
        delete.setHeader("Accept", "application/json");
        // Swift answers 200 and puts the outcome in the body.
        JsonNode result = readJson(execute(delete, null));
        checkBulkStatus(delete, result);
        if (result.path("Number Deleted").asInt() == 0 && result.path("Number Not Found").asInt() > 0) {
            throw new FilesNotFoundException("DELETE " + delete.getURI() + ": not found.",
                    new BasicStatusLine(HttpVersion.HTTP_1_1, 404, "Not Found"));
        }
    }

    /**
     * Bulk delete of keys of one container. Keys that could not be deleted come back as
     * ErrorResults; keys not found are not errors.
     */
    public MultipleDeleteResult deleteMultipleObjects(String pContainer, String[] pNames)
            throws IOException, FilesException {
        StringBuilder body = new StringBuilder();
        for (String name : pNames) {
            body.append('/').append(checkContainer(pContainer)).append('/').append(checkName(pContainer, name)).append('\n');
        }
        HttpPost post = new HttpPost(storageUrl() + "?bulk-delete");
        post.setHeader("Accept", "application/json");
        post.setEntity(new StringEntity(body.toString(), ContentType.create("text/plain", StandardCharsets.UTF_8)));
        JsonNode result = readJson(execute(post, null));
        List<ErrorResult> errors = new ArrayList<ErrorResult>();
        for (JsonNode error : result.path("Errors")) {
            // ["/container/key", "409 Conflict"]
            String path = decode(error.path(0).asText());
            String key = path.substring(path.indexOf('/', 1) + 1);
            String status = error.path(1).asText();
            int space = status.indexOf(' ');
            errors.add(new ErrorResult(key, (space > 0) ? status.substring(0, space) : status));
        }
        if (errors.isEmpty()) {
            checkBulkStatus(post, result);
        }
        return new MultipleDeleteResult(errors);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Large objects

    /**
     * The segments of a static large object, from its manifest.
     */
    public MultipartSegment[] listStaticManifestObject(String pContainer, String pName)
            throws IOException, FilesException {
        HttpGet get = new HttpGet(objectUrl(pContainer, pName) + "?multipart-manifest=get");
        JsonNode manifest = readJson(execute(get, null));
        List<MultipartSegment> result = new ArrayList<MultipartSegment>();
        for (JsonNode seg : manifest) {
            result.add(new MultipartSegment(seg.path("name").getTextValue(), seg.path("hash").getTextValue(),
                    seg.has("bytes") ? Long.valueOf(seg.path("bytes").asLong()) : null,
                    seg.path("sub_slo").asBoolean(false)));
        }
        return result.toArray(new MultipartSegment[result.size()]);
    }

    /**
     * PUT of a static manifest over the segments. Returns the new manifest as a segment (path,
     * etag, total size), fit to be a segment of another manifest.
     */
    public MultipartSegment createStaticManifestObject(String pContainer, String pName,
            MultipartSegment[] pSegments, String pContentType, Map<String, String> pMetadata,
            HttpContext pContext) throws IOException, FilesException {
        ArrayNode manifest = sMapper.createArrayNode();
        Long total = Long.valueOf(0);
        for (MultipartSegment seg : pSegments) {
            ObjectNode entry = manifest.addObject();
            entry.put("path", seg.getPath());
            entry.put("etag", seg.getEtag());
            entry.put("size_bytes", seg.getSize());
            total = (total == null || seg.getSize() == null) ? null : Long.valueOf(total + seg.getSize());
        }
        HttpPut put = new HttpPut(objectUrl(pContainer, pName) + "?multipart-manifest=put");
        setMetadata(put, pMetadata);
        if (pContentType != null) {
            put.setHeader("Content-Type", pContentType);
        }
        put.setEntity(new ByteArrayEntity(sMapper.writeValueAsBytes(manifest)));
        FilesResponse response = execute(put, pContext);
        response.close();
        return new MultipartSegment("/" + pContainer + "/" + pName, unquote(response.getHeaderValue("Etag")),
                total, true);
    }

    /**
     * Zero-byte PUT with X-Object-Manifest "container/prefix": a dynamic large object.
     */
    public void createManifestObject(String pContainer, String pContentType, String pName, String pManifest,
            Map<String, String> pMetadata, HttpContext pContext) throws IOException, FilesException {
        HttpPut put = new HttpPut(objectUrl(pContainer, pName));
        setMetadata(put, pMetadata);
        if (pContentType != null) {
            put.setHeader("Content-Type", pContentType);
        }
        put.setHeader("X-Object-Manifest", encode(pManifest, true));
        put.setEntity(new ByteArrayEntity(new byte[0]));
        execute(put, pContext).close();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Requests

    /**
     * Authorizes and sends a storage request; a non-2xx answer throws.
     */
    private FilesResponse execute(HttpRequestBase pRequest, HttpContext pContext) throws IOException, FilesException {
        HttpContext context = (pContext == null) ? HttpClientContext.create() : pContext;
        authorizeHttpRequest(pRequest, context);
        return check(pRequest, executeRequest(pRequest, context));
    }

    /**
     * Returns a 2xx answer; otherwise reads the start of the body into the message and throws,
     * FilesNotFoundException for a 404.
     */
    private static FilesResponse check(HttpRequestBase pRequest, FilesResponse pResponse) throws FilesException {
        int status = pResponse.getStatusCode();
        if (status >= 200 && status < 300) {
            return pResponse;
        }
        String body = "";
        try (InputStream in = pResponse.getResponseBodyAsStream()) {
            body = new String(in.readNBytes(512), StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {
        }
        pResponse.close();
        String msg = pRequest.getMethod() + " " + pRequest.getURI() + ": " + pResponse.getStatusLine()
                + (body.isEmpty() ? "" : " " + body);
        if (status == 404) {
            throw new FilesNotFoundException(msg, pResponse.getStatusLine());
        }
        throw new FilesException(msg, null, pResponse.getStatusLine());
    }

    /**
     * Bulk and SLO deletes answer 200 with their real status in the body.
     */
    private static void checkBulkStatus(HttpRequestBase pRequest, JsonNode pResult) throws FilesException {
        String status = pResult.path("Response Status").asText();
        int code = (int) toLong(status.split(" ")[0], 0);
        if (code < 200 || code >= 300) {
            throw new FilesException(pRequest.getMethod() + " " + pRequest.getURI() + ": " + status + " "
                    + pResult.path("Errors") + " " + pResult.path("Response Body").asText(), null,
                    new BasicStatusLine(HttpVersion.HTTP_1_1, code, status.substring(status.indexOf(' ') + 1)));
        }
    }

    /**
     * The JSON body; an empty body gives a missing node (no entries).
     */
    private static JsonNode readJson(FilesResponse pResponse) throws IOException {
        try (InputStream in = pResponse.getResponseBodyAsStream()) {
            JsonNode result = sMapper.readTree(in);
            return (result == null) ? MissingNode.getInstance() : result;
        }
    }

    private static void setMetadata(HttpRequestBase pRequest, Map<String, String> pMetadata) {
        if (pMetadata == null) {
            return;
        }
        // Callers hand over maps of other value types too, so values are read as Objects.
        for (Map.Entry<String, ?> e : pMetadata.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if ("Content-Type".equalsIgnoreCase(e.getKey())) {
                pRequest.setHeader("Content-Type", String.valueOf(e.getValue()));
            } else {
                pRequest.setHeader(META_PREFIX + e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Urls and values

    private String storageUrl() throws FilesAuthorizationException {
        String url = storageURL;
        if (url == null) {
            throw new FilesAuthorizationException("No storage url: not logged in.", (Throwable) null);
        }
        return url;
    }

    private static String checkContainer(String pContainer) throws FilesInvalidNameException {
        if (pContainer == null || pContainer.isEmpty() || pContainer.indexOf('/') >= 0) {
            throw new FilesInvalidNameException("Invalid container name [" + pContainer + "]", null);
        }
        return encode(pContainer, false);
    }

    private String containerUrl(String pContainer) throws FilesException {
        return storageUrl() + "/" + checkContainer(pContainer);
    }

    /**
     * An empty name would address the container itself.
     */
    private static String checkName(String pContainer, String pName) throws FilesInvalidNameException {
        if (pName == null || pName.isEmpty()) {
            throw new FilesInvalidNameException("Invalid object name [" + pName + "] in [" + pContainer + "]", null);
        }
        return encode(pName, true);
    }

    private String objectUrl(String pContainer, String pName) throws FilesException {
        return containerUrl(pContainer) + "/" + checkName(pContainer, pName);
    }

    /**
     * "?n1=v1&n2=v2..." of the pairs whose value is not null.
     */
    private static String query(String... pNamesAndValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pNamesAndValues.length; i += 2) {
            if (pNamesAndValues[i + 1] != null) {
                sb.append((sb.length() == 0) ? '?' : '&').append(pNamesAndValues[i]).append('=')
                        .append(encode(pNamesAndValues[i + 1], false));
            }
        }
        return sb.toString();
    }

    /**
     * Percent-encodes the UTF-8 bytes of all but unreserved characters (and '/' if kept).
     */
    private static String encode(String pValue, boolean pKeepSlash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : pValue.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~' || (pKeepSlash && c == '/')) {
                sb.append((char) c);
            } else {
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }

    private static String decode(String pValue) {
        return URLDecoder.decode(pValue.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String unquote(String pEtag) {
        return (pEtag != null && pEtag.length() >= 2 && pEtag.startsWith("\"") && pEtag.endsWith("\""))
                ? pEtag.substring(1, pEtag.length() - 1) : pEtag;
    }

    private static long toLong(String pValue, long pDefault) {
        try {
            return Long.parseLong(pValue.trim());
        } catch (RuntimeException e) {
            return pDefault;
        }
    }

    /**
     * Listing times are UTC without zone, e.g. "2026-12-16T11:33:45.536560".
     */
    private static long listingTime(String pValue) {
        try {
            return LocalDateTime.parse(pValue).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
