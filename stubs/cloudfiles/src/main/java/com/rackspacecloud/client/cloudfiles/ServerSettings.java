/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.MissingNode;

/**
 * The limits of a Swift cluster, from its /info answer. A value the answer lacks (or all of them,
 * without an answer) is Swift's default.
 */
public class ServerSettings {

    private final long mMaxFileSize;
    private final int mContainerListingLimit;
    private final int mMaxObjectNameLength;
    private final long mSloMinSegmentSize;
    private final int mSloMaxManifestSegments;
    private final int mBulkDeleteMaxDeletesPerRequest;

    ServerSettings(JsonNode pInfo) {
        JsonNode info = (pInfo == null) ? MissingNode.getInstance() : pInfo;
        mMaxFileSize = info.path("swift").path("max_file_size").asLong(5368709122L);
        mContainerListingLimit = info.path("swift").path("container_listing_limit").asInt(10000);
        mMaxObjectNameLength = info.path("swift").path("max_object_name_length").asInt(1024);
        mSloMinSegmentSize = info.path("slo").path("min_segment_size").asLong(1);
        mSloMaxManifestSegments = info.path("slo").path("max_manifest_segments").asInt(1000);
        mBulkDeleteMaxDeletesPerRequest = info.path("bulk_delete").path("max_deletes_per_request").asInt(10000);
    }

    public long getMaxFileSize() {
        return mMaxFileSize;
    }

    public int getContainerListingLimit() {
        return mContainerListingLimit;
    }

    public int getMaxObjectNameLength() {
        return mMaxObjectNameLength;
    }

    public long getSloMinSegmentSize() {
        return mSloMinSegmentSize;
    }

    public int getSloMaxManifestSegments() {
        return mSloMaxManifestSegments;
    }

    public int getBulkDeleteMaxDeletesPerRequest() {
        return mBulkDeleteMaxDeletesPerRequest;
    }

    @Override
    public String toString() {
        return "ServerSettings[max_file_size: " + mMaxFileSize
                + ", container_listing_limit: " + mContainerListingLimit
                + ", max_object_name_length: " + mMaxObjectNameLength
                + ", slo.min_segment_size: " + mSloMinSegmentSize
                + ", slo.max_manifest_segments: " + mSloMaxManifestSegments
                + ", bulk_delete.max_deletes_per_request: " + mBulkDeleteMaxDeletesPerRequest + "]";
    }
}
