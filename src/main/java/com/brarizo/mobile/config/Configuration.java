/*
 * Holds the SDK's process-wide settings in one instance, created when the class loads and reached
 * through getInstance; the private constructor blocks other instances. Most members get or set a
 * field with a default. A few getters derive values: the config and multi paths depend on whether
 * host still equals defHost, and the rec getters fall back to other fields when unset.
 */
package com.brarizo.mobile.config;

/**
 * SDK配置类
 */
public class Configuration {

	/**
	 * When true, AnalyticsSocketManager logs each raw chunk it reads from the socket.
	 */
	private boolean mDebugMode = false;

	private boolean mIsCatch = true;

	/**
	 * Session timeout in milliseconds, default 30 s.
	 */
	private long mSessionInterval = 30000;

	/**
	 * Default report policy is Constant.BY_INTERVAL (1); BY_REALTIME (2) is the other code.
	 */
	private int mReportPolicy = Constant.BY_INTERVAL;
	private long mReportInterval = 30000;
	private int mReportNum = 20;
	private int mCacheLimit = 5000;
	/**
	 * Default is Constant.BY_NOENC (4), the last of the encoding codes 1 to 4.
	 */
	private int mEnc = Constant.BY_NOENC;

	/**
	 * Default is Constant.BY_HTTP (1); BY_HTTPS is 2.
	 */
	private int mRequestType = Constant.BY_HTTP;
	private String appkey = null;
	private String channel = null;
	/**
	 * defHost is compared with host by the path getters and returned by getRecHost while recHost
	 * is null; the def paths apply only while host equals defHost.
	 */
	private String defHost = "m.api.analytics.example";
	private String defConfigURL = "/2.0/onlineconfig";
	private String defMultiURL = "/2.0/multi";
	private String defRecURL = "/rec";
	private String host = "m.api.analytics.example";
	/**
	 * configURL and multiURL are returned only after host has been changed away from defHost.
	 */
	private String configURL = "/OnlineConfig.do?";
	private String multiURL = "/Multi.do?";
	private String recHost = null;
	private String recURL = null;
	private String recCerFilename = null;
	private String searchHost = "psearch.api.analytics.example";
	private String searchURL = "/2.0/Search.do?";
	private String filename = null;
	private boolean isDefPolicy = true;
	private int mArpLimit = -1;
	private int mInstalledAPPsLimit = -1;
	/**
	 * marsHost must be "host:port" for AnalyticsSocketManager to connect; marsConfig is the host
	 * MarsConfig builds its URL from. Both start null.
	 */
	private String marsHost;
	private String marsConfig;
	private int serverType = 1;

	private Configuration() {
	}

	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private static Configuration instance = new Configuration();

	public static Configuration getInstance() {
		return instance;
	}

	public void setDebugMode(boolean debugMode) {
		mDebugMode = debugMode;
	}

	public boolean getDebugMode() {
		return mDebugMode;
	}

	public void setCatchUncaughtExceptions(boolean isCatch) {
		mIsCatch = isCatch;
	}

	public boolean getCatchUncaughtExceptions() {
		return mIsCatch;
	}

	public void setSessionTimeoutMillis(long sessionMillis) {
		mSessionInterval = sessionMillis;
	}

	public long getSessionTimeoutMillis() {
		return mSessionInterval;
	}

	public void setEnc(int enc) {
		mEnc = enc;
	}

	public int getEnc() {
		return mEnc;
	}

	public void setRequestType(int network) {
		mRequestType = network;
	}

	public int getRequestType() {
		return mRequestType;
	}

	public void setReportPolicy(int reportPolicy) {
		mReportPolicy = reportPolicy;
	}

	public int getReportPolicy() {
		return mReportPolicy;
	}

	public void setReportInterval(long interval) {
		mReportInterval = interval;
	}

	public long getReportInterval() {
		return mReportInterval;
	}

	public void setReportNum(int num) {
		mReportNum = num;
	}

	public int getReportNum() {
		return mReportNum;
	}

	public void setCacheLimit(int cacheLimit) {
		mCacheLimit = cacheLimit;
	}

	public int getCacheLimit() {
		return mCacheLimit;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannel() {
		return channel;
	}

	public void setMultiURL(String multiURL) {
		this.multiURL = multiURL;
	}

	public String getMultiURL() {
		// With host left at its default this returns "/2.0/multi"; after setHost("other") it
		// returns multiURL, "/Multi.do?" unless changed. The comparison is by string content.
		return defHost.equals(host) ? defMultiURL : multiURL;
	}

	public void setConfigURL(String configURL) {
		this.configURL = configURL;
	}

	public String getConfigURL() {
		// Uses the same defHost rule as getMultiURL: the default "/2.0/onlineconfig" while host is
		// unchanged, otherwise configURL.
		return defHost.equals(host) ? defConfigURL : configURL;
	}

	/**
	 * Changing host also switches which paths getConfigURL and getMultiURL return.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setFileName(String filename) {
		this.filename = filename;
	}

	public String getFileName() {
		return filename;
	}

	public void setUseDefPolicy(boolean isDefPolicy) {
		this.isDefPolicy = isDefPolicy;
	}

	public boolean getUseDefPolicy() {
		return isDefPolicy;
	}

	public int getArpLimit() {
		return mArpLimit;
	}

	public void setArpLimit(int num) {
		mArpLimit = num;
	}

	public void setInstalledAPPsLimit(int num) {
		mInstalledAPPsLimit = num;
	}

	public int getInstalledAPPsLimit() {
		return mInstalledAPPsLimit;
	}

	public void setSearchHost(String host) {
		this.searchHost = host;
	}

	public String getSearchHost() {
		return searchHost;
	}

	public void setSearchURL(String url) {
		this.searchURL = url;
	}

	public String getSearchURL() {
		return searchURL;
	}

	public void setRecHost(String recHost) {
		this.recHost = recHost;
	}

	public String getRecHost() {
		// A null recHost falls back to defHost, not to the current host, so setHost does not
		// change this result.
		return recHost == null ? defHost : recHost;
	}

	public void setRecURL(String recURL) {
		this.recURL = recURL;
	}

	public String getRecURL() {
		return recURL == null ? defRecURL : recURL;
	}

	public void setRecFileName(String recCerFileName) {
		this.recCerFilename = recCerFileName;
	}

	public String getRecFileName() {
		// Falls back to filename, which is itself null until setFileName is called.
		return recCerFilename == null ? filename : recCerFilename;
	}

	public String getMarsHost() {
		return marsHost;
	}

	public void setMarsHost(String marsHost) {
		this.marsHost = marsHost;
	}

	public String getMarsConfig() {
		return marsConfig;
	}

	public void setMarsConfig(String marsConfig) {
		this.marsConfig = marsConfig;
	}

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

}
