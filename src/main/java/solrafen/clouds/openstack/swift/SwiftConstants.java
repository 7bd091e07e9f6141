/*
 * Gathers the property names, default values, metadata keys and fixed strings shared by the Swift
 * connector. The interface extends HttpClientConstants, so code that implements it sees both sets
 * of names. Most ..._PROP names have a matching ..._DEF default of the setting's type; a few, such
 * as the project id and the static large object segment limit, have none. Property names use three
 * prefixes, 'solrafen.swift.', 'solrafen.swiftsession.' and 'solrafen.session.', so a lookup must
 * use the exact string.
 */
package solrafen.clouds.openstack.swift;

import solrafen.frameworks.httpclient.HttpClientConstants;

public interface SwiftConstants extends HttpClientConstants {
    
    /**
     * Content-Type metadata header.
     */
    public static final String METADATA_HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Standard mime-type, signals arbitrary binary data.
     */
    public static final String MIMETYPE_OCTET_STREAM = "application/octet-stream";
	
	/**
	 * Block id characters (currently 6 characters).
	 */
	public static final int SWIFT_BLOCK_ID_LENGTH = 6;
	
	public static final String SWIFT_SLO_PREFIX =  "slo-";
	
	/**
	 * Solrafen user agent http header.
	 */
	public static final String SOLRAFEN_HTTP_USER_AGENT = "Solrafen-openstack-1.0";
    
    /**
     * Default file name for swift access properties.
     */
	public static final String SWIFT_ACCESS_PROPERTIES = "as_swift.properties";

	/**
	 * Swift access identifier property name.
	 */
	public static final String SWIFT_ACCESS_ID_PROP = "swift.accessId";

    /**
     * Swift secret key property name.
     */
	public static final String SWIFT_SECRET_KEY_PROP = "swift.secretKey";
	
	/**
	 * Default file name for swift connector properties.
	 */
	public static final String SWIFT_PROPERTIES_FILENAME = "swift.properties";
	
    /**
     * Swift default url, DNS name of the service provider.
     */
	public static final String SWIFT_DEFAULT_HOST_NAME = "auth.api.rackspacecloud.com";
	/**
	 * Version segment of the default authentication URL. AS_END_POINT_HOST_AUTH_PATH_DEF holds the
	 * same value with a leading slash.
	 */
	public static final String SWIFT_DEFAULT_AUTH_URL_VERSION = "v1.0";
	public static final String AS_END_POINT_HOST_PROP = "solrafen.swift.endpoint.host";
	/**
	 * The endpoint host defaults to the same host as SWIFT_DEFAULT_HOST_NAME.
	 */
	public static final String AS_END_POINT_HOST_DEF = SWIFT_DEFAULT_HOST_NAME;
	/**
	 * This name uses the 'solrafen.swiftsession.' prefix, unlike the neighbouring endpoint names;
	 * it defaults to 3 attempts.
	 */
	public static final String AS_END_POINT_HOST_AUTH_ATTEMPTS_PROP = "solrafen.swiftsession.auth.retries";
	public static final int AS_END_POINT_HOST_AUTH_ATTEMPTS_DEF = 3;
	public static final String AS_END_POINT_HOST_AUTH_PATH_PROP = "solrafen.swift.endpoint.auth-path";
	public static final String AS_END_POINT_HOST_AUTH_PATH_DEF = "/v1.0";
	public static final String AS_SWIFT_PROJECT_ID_PROP = "solrafen.swift.project-id";
	public static final String AS_SWIFT_TENANT_NAME_PROP = "solrafen.swift.tenant-name";
	public static final String AS_SWIFT_TENANT_ID_PROP = "solrafen.swift.tenant-id";
	public static final String AS_SWIFT_IDENTITY_SERVICE_AUTH_SPEC_PROP = "solrafen.swift.identity.auth-spec";	
	public static final String AS_SWIFT_IDENTITY_SERVICE_METHOD_PROP = "solrafen.swift.identity.method";	
	public static final String AS_SWIFT_IDENTITY_SERVICE_URL_PROP = "solrafen.swift.identity.url"; 
	/**
	 * These suffixes, and END_POINT_REGION_SUFFIX, are the tail ends of the full property names.
	 * 'solrafen.swift' + '.identity.url' gives AS_SWIFT_IDENTITY_SERVICE_URL_PROP, and
	 * 'solrafen.swift' + '.endpoint.region' gives AS_SWIFT_END_POINT_REGION_PROP.
	 */
	public static final String IDENTITY_SERVICE_URL_SUFFIX = ".identity.url";	
	public static final String IDENTITY_SERVICE_METHOD_SUFFIX = ".identity.method";	
	public static final String AS_SWIFT_END_POINT_URL_PROP = "solrafen.swift.endpoint.url";
	public static final String AS_SWIFT_END_POINT_REGION_PROP = "solrafen.swift.endpoint.region";
	public static final String END_POINT_REGION_SUFFIX = ".endpoint.region";	
	/**
	 * HTTPS-only is off by default.
	 */
	public static final String AS_USE_HTTPS_ONLY_PROP = "solrafen.swift.https-only";
	public static final boolean AS_USE_HTTPS_ONLY_DEF = false;

    public static final String AS_END_POINT_HTTP_PORT_PROP = "solrafen.swift.endpoint.http.port";
    /**
     * The ports default to the standard 80 for HTTP and 443 for HTTPS.
     */
    public static final int AS_END_POINT_HTTP_PORT_DEF = 80;
    
    public static final String AS_END_POINT_HTTPS_PORT_PROP = "solrafen.swift.endpoint.https.port";
    public static final int AS_END_POINT_HTTPS_PORT_DEF = 443;

	public static final String AS_SWIFT_PROVIDERS_PROP = "solrafen.swift.providers";
	/**
	 * A comma-separated list with three entries by default.
	 */
	public static final String AS_SWIFT_PROVIDERS_DEF = "rackspace,hp,lg";

	public static final String AS_USE_SERVICENET_PROP = "solrafen.swiftsession.use.service-net";	
	/**
	 * Service-net use is off by default.
	 */
	public static final boolean AS_USE_SERVICENET_DEF = false;
	
    public static final String AS_LIST_CHUNK_SIZE_PROP = "solrafen.swiftsession.list.chunk-size";
    /**
     * The listing chunk size defaults to 10000.
     */
    public static final int AS_LIST_CHUNK_SIZE_DEF = 10000;

    /*
     * Maximum number of attempts to perform BaseJob, initially configured through 
     * AS_JOB_MAX_RETRY_COUNT_DEF 
     */
    public static final String AS_JOB_MAX_RETRY_COUNT_PROP = "solrafen.swiftsession.job.max-retry-count";
    /**
     * The default is 15 attempts.
     */
    public static final int AS_JOB_MAX_RETRY_COUNT_DEF = 15;

    public static final String AS_CHECK_BUCKET_STATUS_PROP = "solrafen.swiftsession.check-bucket-status";
    /**
     * Bucket status checking takes a string mode, with the string 'NONE' as its default.
     */
    public static final String AS_CHECK_BUCKET_STATUS_DEF = "NONE"; 

	public static final String AS_MULTIPART_UPLOAD_SUPPORT_PROP = "solrafen.swiftsession.support.multipart-upload";
	/**
	 * Multipart upload support is on by default.
	 */
	public static final boolean AS_MULTIPART_UPLOAD_SUPPORT_DEF = true;
	
    /**
     * No default constant is declared for this limit.
     */
    public static final String AS_MULTIPART_MAX_SEGMENTS_FOR_STATIC_LARGE_OBJECTS_PROP = 
                                        "solrafen.swiftsession.slo-max-segments";
	
    /**
     * Size limit for switching to the multipart uploading.
     */
    public static final String SWIFT_MULTIPART_UPLOAD_LIMIT_PROP = 
                                    "solrafen.swift.session.upload.multipart.limit";
    public static final long SWIFT_MULTIPART_UPLOAD_LIMIT_DEF = 0;
    

    public static final String SWIFT_AUXILIARY_FILES_MAX_SIZE_PROP = 
                                    "solrafen.swift.session.auxiliary-files.max-size";
    /**
     * The default, 2097152, equals 2 × 1024 × 1024.
     */
    public static final int SWIFT_AUXILIARY_FILES_MAX_SIZE_DEF = 2097152;

    /**
     * Folder holding the segment files of multipart uploads.
     */
	public static final String AS_MULTIPART_UPLOAD_SEGMENT_DIR_PROP = "solrafen.swiftsession.multipart-upload.segment-dir";
	/**
	 * The default segment folder name begins with a dot.
	 */
	public static final String AS_MULTIPART_UPLOAD_SEGMENT_DIR_DEF = ".solrafen-segments";	
 	
	public static final String AS_BROWSE_MAX_THREAD_COUNT_PROP = "solrafen.swiftsession.browse.max-thread";
	/**
	 * The default is 15 browse threads.
	 */
	public static final int AS_BROWSE_MAX_THREAD_COUNT_DEF = 15;	

    public static final String AS_BROWSE_PARTIAL_EXT_PROP = "solrafen.swiftsession.browse.partial.ext";
    /**
     * The default suffix is '.partial'. With it, 'a.bin.partial' names the partial form of
     * 'a.bin'.
     */
    public static final String AS_BROWSE_PARTIAL_EXT_DEF = ".partial";	
	
    public static final String AS_BROWSE_FIX_BUG_SWIFT_METADATA_SIZE_PROP = 
                                    "solrafen.swiftsession.browse.fix.bug.swift-metadata-size";
    /**
     * Off by default.
     */
    public static final boolean AS_BROWSE_FIX_BUG_SWIFT_METADATA_SIZE_DEF = false;	

    public static final String AS_BROWSE_PARTIAL_INCLUDE_PROP = "solrafen.swiftsession.browse.partial.include";
    /**
     * Partial files are included by default, but their details are not (see the next property).
     */
    public static final boolean AS_BROWSE_PARTIAL_INCLUDE_DEF = true;	
    
    public static final String AS_BROWSE_PARTIAL_INCLUDE_DETAILS_PROP = 
                                    "solrafen.swiftsession.browse.partial.include-details";
    public static final boolean AS_BROWSE_PARTIAL_INCLUDE_DETAILS_DEF = false;	
    
    /**
     * This name and the next three use the "solrafen.session." prefix, not "solrafen.swiftsession.".
     */
    public static final String AS_BROWSE_MKDIR_ALLOWED_PROP = "solrafen.session.browse.mkdir.allowed";
    /**
     * Mkdir is allowed by default.
     */
    public static final boolean AS_BROWSE_MKDIR_ALLOWED_DEF = true;	
    
    public static final String AS_SYMLINK_SUPPORT_PROP = "solrafen.session.support.symlink";
    /**
     * Symlink support and bulk delete are both off by default.
     */
    public static final boolean AS_SYMLINK_SUPPORT_DEF = false;	
    
    public static final String AS_USE_BULK_DELETE_PROP = "solrafen.session.use.bulk-delete";
    public static final boolean AS_USE_BULK_DELETE_DEF = false;
    
    public static final String AS_TX_RECORDER_ENABLED_PROP = "solrafen.session.txrecorder.enabled";
    /**
     * The transfer recorder is on by default.
     */
    public static final boolean AS_TX_RECORDER_ENABLED_DEF = true;
    
    // that key identifies Id of the MultiPart upload.
    public static final String AS_META_MULTIPART_UPLOAD_ID_KEY = "solrafen.swiftsession.multipart-id";
    /**
     * These metadata keys, like the upload id key, use the 'solrafen.swiftsession.' prefix.
     */
    public static final String AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY = 
                                    "solrafen.swiftsession.multipart-lcb";
    public static final String AS_META_MULTIPART_UPLOAD_SEGMENT_COUNT_KEY = 
                                    "solrafen.swiftsession.multipart-segment";
	
}
