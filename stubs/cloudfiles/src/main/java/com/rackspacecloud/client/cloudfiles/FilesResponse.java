/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

/**
 * An answer from Swift: status, headers and the body as a live stream, which the reader closes.
 */
public class FilesResponse {

    private final HttpResponse mResponse;

    FilesResponse(HttpResponse pResponse) {
        mResponse = pResponse;
    }

    public int getStatusCode() {
        return mResponse.getStatusLine().getStatusCode();
    }

    StatusLine getStatusLine() {
        return mResponse.getStatusLine();
    }

    /**
     * The first header of that name, or null.
     */
    public Header getResponseHeader(String pName) {
        return mResponse.getFirstHeader(pName);
    }

    Header[] getResponseHeaders() {
        return mResponse.getAllHeaders();
    }

    String getHeaderValue(String pName) {
        Header h = mResponse.getFirstHeader(pName);
        return (h == null) ? null : h.getValue();
    }

    /**
     * The raw Content-Length value, or null.
     */
    public String getContentLength() {
        return getHeaderValue("Content-Length");
    }

    public InputStream getResponseBodyAsStream() throws IOException {
        HttpEntity entity = mResponse.getEntity();
        return (entity == null) ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
    }

    /**
     * Reads what is left of the body, so the connection goes back to the pool.
     */
    void close() {
        EntityUtils.consumeQuietly(mResponse.getEntity());
    }
}
