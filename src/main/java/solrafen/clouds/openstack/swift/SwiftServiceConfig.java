/*
 * Holds the Swift session settings as typed fields that are read from a flat property set and
 * written back to one. initFrom reads each key against a fixed default, while doUpdateFrom reads
 * it against the field's current value, so an absent key leaves that setting unchanged.
 * doToProperties writes the same keys back and skips string fields that are null. The object also
 * owns an HTTP client config, a transfer config and a filtered copy of the provider-prefixed
 * properties, all taken from the constructor properties. clone gives a copy its own instance of
 * each of these three, and toProperties merges the two nested configs' output into its result.
 */
package solrafen.clouds.openstack.swift;

import solrafen.clouds.openstack.swift.cloudfiles.identity.IdentityMethod;
import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.TransferConfig;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Settings for the Swift session, read from flat properties. Each key appears in initFrom,
 * doUpdateFrom and doToProperties, and must be spelled the same in all three. The prefixes really
 * differ (solrafen.swiftsession., solrafen.swift.session., solrafen.swift., solrafen.session.), so keep
 * each key exactly as written.
 */
public class SwiftServiceConfig extends BaseConfig 
			    implements SwiftConstants,
				       StorageConfig{
	/**
	 * Built from the constructor properties. clone replaces it in the copy with its own clone,
	 * doUpdatedFrom forwards to it, and toProperties appends its properties to the result.
	 */
	private HttpClientConfig mHttpConfig;
	private TransferConfig mTransferConfig;
	/**
	 * Holds only the constructor properties whose key starts with a known provider name followed
	 * by a dot, as selected by loadProvidersProps.
	 */
	private Properties mProvidersProps;

	private boolean  mUseServiceNet;
	private boolean mBugFixOpenSwift150;
	private String   mMultipartSegmentsDir;
	private long     mMultipartUploadLimit;
	/**
	 * Stored as an int even though the property is read as a long byte size. Both readers clamp
	 * the value to Integer.MAX_VALUE before the cast.
	 */
	private int mAuxiliaryFilesMaxSize;
	private String   mSwiftEndpoint;
	private String   mSwiftAuthPath;
	private String mSwiftKnownProviders;
	private String mSwiftIdentityAuthSpec;
	private String mSwiftProjectId;
	private String mSwiftTenantName;
	private String mSwiftTenantId;	
	private String mSwiftIdentityUrl;
	/**
	 * Kept as a string. The IdentityMethod overload of the setter stores the enum's name(), so
	 * both setters leave the field in the same form.
	 */
	private String mSwiftIdentityMethod;
	private String mSwiftEndpointUrl;
	private String mSwiftEndpointRegion;

	private boolean mSwiftHttpsOnly;
	private int mSwiftEndPointHttpPort;
	private int mSwiftEndPointHttpsPort;
	
	private int mListChunkSize;
	private int mJobMaxRetryCount;
	private String   mCheckBucketStatus;
	private boolean  mMultipartSupport;
	private int      mBrowseMaxThreads;
	private String   mBrowsePartialExt;
	private int      mAuthRetries;
	private boolean mMkdirAllowed;
	private boolean mSymlinkSupport;
	private boolean mBulkDeleteUsed;
	private boolean mTxRecorderEnabled;
	
	/**
	 * mProvidersProps is built here and nowhere else. Changing solrafen.swift.providers later,
	 * through doUpdateFrom or setSwiftKnownProviders, does not refresh it.
	 */
	public SwiftServiceConfig(Properties pProps){
		super(pProps);

		mHttpConfig = new HttpClientConfig(pProps);

		mTransferConfig = new TransferConfig(pProps);

		// Runs after super(pProps) and reads getSwiftKnownProviders, so it uses whatever provider
		// list that field holds at that moment. If the list is null, the result is an empty
		// Properties.
		mProvidersProps = loadProvidersProps(pProps);
	}

	/**
	 * Copies the matching entries into a new Properties object. Example with the list
	 * "rackspace,hp,lg": "hp.auth.url" is copied because it starts with "hp.". "hpx.key" is not
	 * copied because "hpx" is not followed by the dot that follows "hp". A null pProps also gives
	 * an empty result.
	 */
	private Properties loadProvidersProps(Properties pProps){
		Properties result = new Properties();

		String provs = getSwiftKnownProviders();
		if(provs!=null && pProps!=null){
			// Splits on bare commas with no trimming, so "rackspace, hp" yields " hp", and only
			// keys that begin with that space would match.
			String[] providerNames = provs.split(",");
			if(providerNames.length>0){
				// propertyNames also lists keys from the defaults of pProps, and getProperty below
				// resolves them the same way, so inherited provider keys are copied too.
				Enumeration<?> en = pProps.propertyNames();
				while(en.hasMoreElements()){
					String key = (String) en.nextElement();
					for(int i=0;i<providerNames.length;i++){
						// Empty names, as in "a,,b", are skipped; without this check the prefix
						// would be ".", which matches any key starting with a dot. A key that
						// matches several names is simply set again with the same value.
						if(providerNames[i]!=null && providerNames[i].length()>0 && key.startsWith(providerNames[i]+".")){
							result.setProperty(key,pProps.getProperty(key));
						}
					}
				}
			}
		}

		return result;
	}
	/**
	 * Reads every field of this class from pProps, each with a fixed default, after the base class
	 * has read its own keys. Changing a key here means changing it in doUpdateFrom and
	 * doToProperties as well.
	 */
	@Override
	protected void initFrom(ConfigProps pProps){
		super.initFrom(pProps);

		mUseServiceNet = pProps.getBoolProperty("solrafen.swiftsession.use.service-net",false);
		mBugFixOpenSwift150 = pProps.getBoolProperty("solrafen.swiftsession.browse.fix.bug.swift-metadata-size",false);
		mMultipartSegmentsDir = pProps.getStringProperty("solrafen.swiftsession.multipart-upload.segment-dir",".solrafen-segments");
		mMultipartUploadLimit = pProps.getByteSizeProperty("solrafen.swift.session.upload.multipart.limit",SWIFT_MULTIPART_UPLOAD_LIMIT_DEF);

		long auxiliaryFilesMaxSize = pProps.getByteSizeProperty("solrafen.swift.session.auxiliary-files.max-size",SWIFT_AUXILIARY_FILES_MAX_SIZE_DEF);
		// getByteSizeProperty returns a long. For example, 3221225472 bytes is above 2147483647,
		// so it is clamped, and the cast then keeps 2147483647. Without the clamp the cast would
		// wrap to a negative int. Values below the maximum, negative ones included, pass through
		// unchanged.
		if(auxiliaryFilesMaxSize>Integer.MAX_VALUE) auxiliaryFilesMaxSize = Integer.MAX_VALUE;
		mAuxiliaryFilesMaxSize = (int)auxiliaryFilesMaxSize;
		
		mSwiftEndpoint = pProps.getStringProperty("solrafen.swift.endpoint.host",
							"auth.api.rackspacecloud.com");
		mSwiftAuthPath = pProps.getStringProperty("solrafen.swift.endpoint.auth-path",
							"/v1.0");

		mSwiftKnownProviders = pProps.getStringProperty("solrafen.swift.providers",
							"rackspace,hp,lg");
		// The identity, project, tenant and endpoint URL and region strings default to null.
		// doToProperties leaves out any of them that is still null.
		mSwiftIdentityAuthSpec = pProps.getStringProperty("solrafen.swift.identity.auth-spec",
							null);
		mSwiftProjectId = pProps.getStringProperty("solrafen.swift.project-id",null);
		mSwiftTenantName = pProps.getStringProperty("solrafen.swift.tenant-name",null);
		mSwiftTenantId = pProps.getStringProperty("solrafen.swift.tenant-id",null);
		mSwiftIdentityUrl = pProps.getStringProperty("solrafen.swift.identity.url",null);
		mSwiftIdentityMethod = pProps.getStringProperty("solrafen.swift.identity.method",null);

		mSwiftEndpointUrl = pProps.getStringProperty("solrafen.swift.endpoint.url",null);
		mSwiftEndpointRegion = pProps.getStringProperty("solrafen.swift.endpoint.region",null);
		
		mSwiftHttpsOnly = pProps.getBoolProperty("solrafen.swift.https-only",false);
		mSwiftEndPointHttpPort = pProps.getIntProperty("solrafen.swift.endpoint.http.port",AS_END_POINT_HTTP_PORT_DEF);
		mSwiftEndPointHttpsPort = pProps.getIntProperty("solrafen.swift.endpoint.https.port",AS_END_POINT_HTTPS_PORT_DEF);
				
		
		mListChunkSize = pProps.getIntProperty("solrafen.swiftsession.list.chunk-size",AS_LIST_CHUNK_SIZE_DEF);
		mJobMaxRetryCount = pProps.getIntProperty("solrafen.swiftsession.job.max-retry-count",AS_JOB_MAX_RETRY_COUNT_DEF);
		// The default is the literal string "NONE", not a null value.
		mCheckBucketStatus = pProps.getStringProperty("solrafen.swiftsession.check-bucket-status","NONE");
		mMultipartSupport = pProps.getBoolProperty("solrafen.swiftsession.support.multipart-upload",true);
		mBrowseMaxThreads = pProps.getIntProperty("solrafen.swiftsession.browse.max-thread",AS_BROWSE_MAX_THREAD_COUNT_DEF);
		mBrowsePartialExt = pProps.getStringProperty("solrafen.swiftsession.browse.partial.ext",".partial");
		mAuthRetries = pProps.getIntProperty("solrafen.swiftsession.auth.retries",AS_END_POINT_HOST_AUTH_ATTEMPTS_DEF);
		mMkdirAllowed = pProps.getBoolProperty("solrafen.session.browse.mkdir.allowed",true);
		mSymlinkSupport = pProps.getBoolProperty("solrafen.session.support.symlink",false);
		mBulkDeleteUsed = pProps.getBoolProperty("solrafen.session.use.bulk-delete",false);
		mTxRecorderEnabled = pProps.getBoolProperty("solrafen.session.txrecorder.enabled",true);
	}

	/**
	 * Mirrors initFrom key for key, but passes the current getter value as each default. A key
	 * missing from pProps therefore keeps the value already held rather than going back to the
	 * initial default.
	 */
	@Override
	protected void doUpdateFrom(ConfigProps pProps){
		super.doUpdateFrom(pProps);

		mUseServiceNet = pProps.getBoolProperty("solrafen.swiftsession.use.service-net",
							isUseServiceNet());
		mBugFixOpenSwift150 = pProps.getBoolProperty("solrafen.swiftsession.browse.fix.bug.swift-metadata-size",
							isBugFixOpenSwift150());
		mMultipartSegmentsDir = pProps.getStringProperty("solrafen.swiftsession.multipart-upload.segment-dir",
							getMultipartSegmentsDir());
		mMultipartUploadLimit = pProps.getByteSizeProperty("solrafen.swift.session.upload.multipart.limit",
							getMultipartUploadLimit());

		// The current int is widened to long to serve as the default. The clamp is repeated
		// because a new property value can still exceed the int range.
		long auxiliaryFilesMaxSize = pProps.getByteSizeProperty("solrafen.swift.session.auxiliary-files.max-size",
						        getAuxiliaryFilesMaxSize());
		if(auxiliaryFilesMaxSize>Integer.MAX_VALUE) auxiliaryFilesMaxSize = Integer.MAX_VALUE;
		mAuxiliaryFilesMaxSize = (int)auxiliaryFilesMaxSize;

		mSwiftEndpoint = pProps.getStringProperty("solrafen.swift.endpoint.host",
							getSwiftEndpoint());
		mSwiftAuthPath = pProps.getStringProperty("solrafen.swift.endpoint.auth-path",
							getSwiftAuthPath());
		// Only the string is replaced here. mProvidersProps keeps the entries chosen by the
		// constructor.
		mSwiftKnownProviders = pProps.getStringProperty("solrafen.swift.providers",
							getSwiftKnownProviders());
		mSwiftIdentityAuthSpec = pProps.getStringProperty("solrafen.swift.identity.auth-spec",
								getSwiftIdentityAuthSpec());
		mSwiftProjectId = pProps.getStringProperty("solrafen.swift.project-id",getSwiftProjectId());
		mSwiftTenantName = pProps.getStringProperty("solrafen.swift.tenant-name",getSwiftTenantName());
		mSwiftTenantId = pProps.getStringProperty("solrafen.swift.tenant-id",getSwiftTenantId());
		mSwiftIdentityUrl = pProps.getStringProperty("solrafen.swift.identity.url",getSwiftIdentityUrl());
		mSwiftIdentityMethod = pProps.getStringProperty("solrafen.swift.identity.method",getSwiftIdentityMethod());
		
		mSwiftEndpointUrl = pProps.getStringProperty("solrafen.swift.endpoint.url",getSwiftEndpointUrl());
		mSwiftEndpointRegion = pProps.getStringProperty("solrafen.swift.endpoint.region",getSwiftEndpointRegion());

		mSwiftHttpsOnly = pProps.getBoolProperty("solrafen.swift.https-only",isSwiftHttpsOnly());
		mSwiftEndPointHttpPort = pProps.getIntProperty("solrafen.swift.endpoint.http.port",getSwiftEndPointHttpPort());
		mSwiftEndPointHttpsPort = pProps.getIntProperty("solrafen.swift.endpoint.https.port",getSwiftEndPointHttpsPort());
		

		mListChunkSize = pProps.getIntProperty("solrafen.swiftsession.list.chunk-size",getListChunkSize());
		mJobMaxRetryCount = pProps.getIntProperty("solrafen.swiftsession.job.max-retry-count",getJobMaxRetryCount());
		mCheckBucketStatus = pProps.getStringProperty("solrafen.swiftsession.check-bucket-status",getCheckBucketStatus());
		mMultipartSupport = pProps.getBoolProperty("solrafen.swiftsession.support.multipart-upload",
							hasMultipartSupport());
		mBrowseMaxThreads = pProps.getIntProperty("solrafen.swiftsession.browse.max-thread",getBrowseMaxThreads());
		mBrowsePartialExt = pProps.getStringProperty("solrafen.swiftsession.browse.partial.ext",getBrowsePartialExt());
		mAuthRetries = pProps.getIntProperty("solrafen.swiftsession.auth.retries",getAuthRetries());
		mMkdirAllowed = pProps.getBoolProperty("solrafen.session.browse.mkdir.allowed",isMkdirAllowed());
		mSymlinkSupport = pProps.getBoolProperty("solrafen.session.support.symlink",isSymlinkSupport());
		mBulkDeleteUsed = pProps.getBoolProperty("solrafen.session.use.bulk-delete",isBulkDeleteUsed());
		mTxRecorderEnabled = pProps.getBoolProperty("solrafen.session.txrecorder.enabled",isTxRecorderEnabled());
	}

	/**
	 * Writes each setting under the key that initFrom reads it from, after the base class has
	 * written its own. String fields are guarded against null because Properties, being a
	 * Hashtable, throws NullPointerException on a null value.
	 */
	@Override
	protected void doToProperties(Properties pProps){
		super.doToProperties(pProps);
		pProps.setProperty("solrafen.swiftsession.use.service-net",String.valueOf(isUseServiceNet()));
		pProps.setProperty("solrafen.swiftsession.browse.fix.bug.swift-metadata-size",String.valueOf(isBugFixOpenSwift150()));
		if(getMultipartSegmentsDir()!=null)
			pProps.setProperty("solrafen.swiftsession.multipart-upload.segment-dir",
						String.valueOf(getMultipartSegmentsDir()));
		// The limit and the auxiliary size are written as plain decimal byte counts.
		pProps.setProperty("solrafen.swift.session.upload.multipart.limit",String.valueOf(getMultipartUploadLimit()));
		pProps.setProperty("solrafen.swift.session.auxiliary-files.max-size",String.valueOf(getAuxiliaryFilesMaxSize()));
		if(getSwiftEndpoint()!=null)
			pProps.setProperty("solrafen.swift.endpoint.host",String.valueOf(getSwiftEndpoint()));
		if(getSwiftAuthPath()!=null)
			pProps.setProperty("solrafen.swift.endpoint.auth-path",String.valueOf(getSwiftAuthPath()));
		if(getSwiftKnownProviders()!=null)
			pProps.setProperty("solrafen.swift.providers",String.valueOf(getSwiftKnownProviders()));
		if(getSwiftIdentityAuthSpec()!=null)
			pProps.setProperty("solrafen.swift.identity.auth-spec",String.valueOf(getSwiftIdentityAuthSpec()));
		if(getSwiftProjectId()!=null)
			pProps.setProperty("solrafen.swift.project-id",String.valueOf(getSwiftProjectId()));
		if(getSwiftTenantName()!=null)
			pProps.setProperty("solrafen.swift.tenant-name",String.valueOf(getSwiftTenantName()));
		if(getSwiftTenantId()!=null)
			pProps.setProperty("solrafen.swift.tenant-id",String.valueOf(getSwiftTenantId()));
		if(getSwiftIdentityUrl()!=null)
			pProps.setProperty("solrafen.swift.identity.url",String.valueOf(getSwiftIdentityUrl()));
		if(getSwiftIdentityMethod()!=null)
			pProps.setProperty("solrafen.swift.identity.method",String.valueOf(getSwiftIdentityMethod()));

		if(getSwiftEndpointUrl()!=null)
			pProps.setProperty("solrafen.swift.endpoint.url",String.valueOf(getSwiftEndpointUrl()));
		if(getSwiftEndpointRegion()!=null)
			pProps.setProperty("solrafen.swift.endpoint.region",String.valueOf(getSwiftEndpointRegion()));

		// Booleans and ints are always written, so the output carries them even when they equal
		// their defaults.
		pProps.setProperty("solrafen.swift.https-only",String.valueOf(isSwiftHttpsOnly()));
		pProps.setProperty("solrafen.swift.endpoint.http.port",String.valueOf(getSwiftEndPointHttpPort()));
		pProps.setProperty("solrafen.swift.endpoint.https.port",String.valueOf(getSwiftEndPointHttpsPort()));
		
		pProps.setProperty("solrafen.swiftsession.list.chunk-size",String.valueOf(getListChunkSize()));
		pProps.setProperty("solrafen.swiftsession.job.max-retry-count",String.valueOf(getJobMaxRetryCount()));
		if(getCheckBucketStatus()!=null)
			pProps.setProperty("solrafen.swiftsession.check-bucket-status",String.valueOf(getCheckBucketStatus()));
		pProps.setProperty("solrafen.swiftsession.support.multipart-upload",String.valueOf(hasMultipartSupport()));
		pProps.setProperty("solrafen.swiftsession.browse.max-thread",String.valueOf(getBrowseMaxThreads()));
		if(getBrowsePartialExt()!=null)
			pProps.setProperty("solrafen.swiftsession.browse.partial.ext",String.valueOf(getBrowsePartialExt()));
		pProps.setProperty("solrafen.swiftsession.auth.retries",String.valueOf(getAuthRetries()));
		pProps.setProperty("solrafen.session.browse.mkdir.allowed",String.valueOf(isMkdirAllowed()));
		pProps.setProperty("solrafen.session.support.symlink",String.valueOf(isSymlinkSupport()));
		pProps.setProperty("solrafen.session.use.bulk-delete",String.valueOf(isBulkDeleteUsed()));
		pProps.setProperty("solrafen.session.txrecorder.enabled",String.valueOf(isTxRecorderEnabled()));
	}


	public boolean isUseServiceNet(){
		return mUseServiceNet;
	}

	public boolean isBugFixOpenSwift150(){
		return mBugFixOpenSwift150;
	}

	public String getMultipartSegmentsDir(){
		return mMultipartSegmentsDir;
	}

	public long getMultipartUploadLimit(){
		return mMultipartUploadLimit;
	}

	public int getAuxiliaryFilesMaxSize(){
		return mAuxiliaryFilesMaxSize;
	}
	
	public String getSwiftEndpoint(){
		return mSwiftEndpoint;
	}

	/**
	 * Alias of getSwiftEndpoint: there is no separate authentication host field, and both read
	 * mSwiftEndpoint.
	 */
	public String getSwiftAuthenticationEndpoint(){
		return getSwiftEndpoint();
	}

	public String getSwiftAuthPath(){
		return mSwiftAuthPath;
	}

	public String getSwiftKnownProviders(){
		return mSwiftKnownProviders;
	}

	public String getSwiftIdentityAuthSpec(){
		return mSwiftIdentityAuthSpec;
	}

	public String getSwiftProjectId(){
		return mSwiftProjectId;
	}

	public String getSwiftTenantName(){
		return mSwiftTenantName;
	}

	public String getSwiftTenantId(){
		return mSwiftTenantId;
	}

	public String getSwiftIdentityUrl(){
		return mSwiftIdentityUrl;
	}

	public String getSwiftIdentityMethod(){
		return mSwiftIdentityMethod;
	}
	
	public String getSwiftEndpointUrl(){
		return mSwiftEndpointUrl;
	}
	
	public String getSwiftEndpointRegion(){
		return mSwiftEndpointRegion;
	}
	
	public boolean isSwiftHttpsOnly(){
		return mSwiftHttpsOnly;
	}
	
	public int getSwiftEndPointHttpPort(){
		return mSwiftEndPointHttpPort;
	}
	
	public int getSwiftEndPointHttpsPort(){
		return mSwiftEndPointHttpsPort;
	}

	public int getListChunkSize(){
		return mListChunkSize;
	}
	
	public int getJobMaxRetryCount(){
		return mJobMaxRetryCount;
	}

	public String getCheckBucketStatus(){
		return mCheckBucketStatus;
	}

	public boolean hasMultipartSupport(){
		return mMultipartSupport;
	}

	public int getBrowseMaxThreads(){
		return mBrowseMaxThreads;
	}

	public String getBrowsePartialExt(){
		return mBrowsePartialExt;
	}

	public int getAuthRetries(){
		return mAuthRetries;
	}
	
	public boolean isMkdirAllowed(){
		return mMkdirAllowed;
	}

	public boolean isSymlinkSupport(){
		return mSymlinkSupport;
	}
	
	public boolean isBulkDeleteUsed(){
		return mBulkDeleteUsed;
	}

	public boolean isTxRecorderEnabled(){
		return mTxRecorderEnabled;
	}

	/**
	 * super.clone copies the fields shallowly. The two nested configs and the provider properties
	 * are then replaced with copies, so changing them through the clone does not touch this
	 * object. Properties.clone copies the table, and its keys and values are immutable strings.
	 */
	@Override
	public SwiftServiceConfig clone(){
		SwiftServiceConfig result = (SwiftServiceConfig)super.clone();

		result.mHttpConfig = mHttpConfig.clone();
		result.mTransferConfig = mTransferConfig.clone();
		result.mProvidersProps = (Properties)mProvidersProps.clone();

		return result;
	}

	/**
	 * Passes the same ConfigProps to the HTTP and transfer configs so they apply their own keys.
	 * Fields of this class are not touched here.
	 */
	protected void doUpdatedFrom(ConfigProps pProps){
		mHttpConfig.updateFrom(pProps);
		mTransferConfig.updateFrom(pProps);
	}
	
	/**
	 * Starts from the base result, which covers the keys written by doToProperties if the base
	 * calls it. The HTTP config's properties are appended first, then the transfer config's.
	 */
	@Override
	public Properties toProperties(){
		Properties result = super.toProperties();

		addAllProperties(mHttpConfig.toProperties(),result);
		addAllProperties(mTransferConfig.toProperties(),result);

		return result;
	}
	
	public HttpClientConfig getHttpConfig(){
		return mHttpConfig;
	}

	public TransferConfig getTransferConfig(){
		return mTransferConfig;
	}

	/**
	 * Returns the held instance, not a copy, so a caller that changes it changes this config's
	 * provider properties.
	 */
	public Properties getPovidersProperties(){
		return mProvidersProps;
	}

	// setters :
	
	public void setUseServiceNet(boolean pUseServiceNet){
		mUseServiceNet = pUseServiceNet;
	}

	public void setSwiftEndpoint(String pEndpoint){
		mSwiftEndpoint = pEndpoint;
	}

	/**
	 * Alias of setSwiftEndpoint; it updates the same mSwiftEndpoint field.
	 */
	public void setSwiftAuthenticationEndpoint(String pEndpoint){
		setSwiftEndpoint(pEndpoint);
	}

	public void setSwiftAuthPath(String pAuthPath){
		mSwiftAuthPath = pAuthPath;
	}
	
	public void setSwiftHttpsOnly(boolean pVal){
		mSwiftHttpsOnly = pVal;
	}
	
	public void setSwiftEndPointHttpPort(int pPort){
		mSwiftEndPointHttpPort = pPort;
	}
	
	public void setSwiftEndPointHttpsPort(int pPort){
		mSwiftEndPointHttpsPort = pPort;
	}
	
	public void setBrowseMaxThreads(int pNb){
		mBrowseMaxThreads = pNb;
	}

	public void setJobMaxRetryCount(int pJobMaxRetryCount){
		mJobMaxRetryCount = pJobMaxRetryCount;
	}
	
	public void setSwiftIdentityUrl(String pSwiftIdentityUrl){
		mSwiftIdentityUrl = pSwiftIdentityUrl;
	}
	
	public void setSwiftIdentityMethod(String pSwiftIdentityMethod){
		mSwiftIdentityMethod = pSwiftIdentityMethod;
	}
	
	/**
	 * Stores the constant's name(), which is the form doToProperties then writes out. A null
	 * argument throws NullPointerException here.
	 */
	public void setSwiftIdentityMethod(IdentityMethod pSwiftIdentityMethod){
		mSwiftIdentityMethod = pSwiftIdentityMethod.name();
	}
	
	public void setSwiftEndpointRegion(String pSwiftEndpointRegion){
		mSwiftEndpointRegion = pSwiftEndpointRegion;
	}
	
	/**
	 * Changes what doToProperties writes for solrafen.swift.providers.
	 */
	public void setSwiftKnownProviders(String pSwiftKnownProviders){
		mSwiftKnownProviders = pSwiftKnownProviders;
	}
	
	public void setSwiftIdentityAuthSpec(String pSwiftIdentityAuthSpec){
		mSwiftIdentityAuthSpec = pSwiftIdentityAuthSpec;
	}
	
	public void setSwiftProjectId(String pSwiftProjectId){
		mSwiftProjectId = pSwiftProjectId;
	}
	
	public void setSwiftTenantName(String pSwiftTenantName){
		mSwiftTenantName = pSwiftTenantName;
	}
	
	public void setSwiftTenantId(String pSwiftTenantId){
		mSwiftTenantId = pSwiftTenantId;
	}

	/**
	 * Unlike the property readers, there is no range handling here: any int, negative or zero
	 * included, is stored and written back as given.
	 */
	public void setAuxiliaryFilesMaxSize(int pAuxiliaryFilesMaxSize){
		mAuxiliaryFilesMaxSize = pAuxiliaryFilesMaxSize;
	}

	public void setTxRecorderEnabled(boolean pTxRecorderEnabled){
		mTxRecorderEnabled = pTxRecorderEnabled;
	}

}
