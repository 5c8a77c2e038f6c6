/*
 * Keeps login-flow values such as the post-login redirect and data source id in DataServer's
 * five-minute cache. Each entry is keyed by a per-request key plus the value's name. A new
 * instance makes a fresh UUID key for storing. A later request passes that key back to read the
 * values. Entries exist only as long as the cache keeps them.
 */
package ds;

public abstract class Auth implements IDataSourceAuth, IConstants {

	protected static final String SCOPE = "auth";
	protected static final String STATE = "profile";
	public static final String CLIENT_ID = "Explore Analytics";
	protected static final String REDIRECT_AFTER_LOGIN_PATH = "redirect_after_login_path";
	protected static final String REDIRECT_AFTER_LOGIN_QUERY = "redirect_after_login_query";
	protected static final String DATA_SOURCE_ID = "data_source_id";
	protected DataSourceDescriptor fDsd;
	protected String fRequestKey;

	public Auth(DataSourceDescriptor dsd) {
		fDsd = dsd;
		// Each instance gets its own key, so two login flows store their values under different
		// entries.
		fRequestKey = StringUtil.genUUID();
	}

	@Override
	public void setRedirectAfterLogin(String servletPath, String query) {
		put(REDIRECT_AFTER_LOGIN_PATH, servletPath);
		put(REDIRECT_AFTER_LOGIN_QUERY, query);
	}

	/**
	 * The caller's key replaces this instance's own, and later reads and writes use it. A redirect
	 * is returned only when both path and query were stored; they are joined as path followed by
	 * query.
	 */
	@Override
	public String getRedirectAfterLogin(String requestKey) {
		fRequestKey = requestKey;
		String path = get(REDIRECT_AFTER_LOGIN_PATH);
		String query = get(REDIRECT_AFTER_LOGIN_QUERY);
		return ((path != null && query != null) ? path + query : null);
	}

	/**
	 * Adopts the given request key as well; gives null if nothing was stored or the entry has
	 * expired.
	 */
	@Override
	public String getDataSourceId(String requestKey) {
		fRequestKey = requestKey;
		String dsid = get(DATA_SOURCE_ID);
		return dsid;
	}

	protected void put(String key, String value) {
		DataServer.putInFiveMinuteCache(compositeKey(key), value);
	}

	private String get(String key) {
		return DataServer.getFromFiveMinuteCache(compositeKey(key));
	}

	/**
	 * The request key and value name are joined as CSV, so "redirect_after_login_path" under one
	 * key never meets the same name under another.
	 */
	private String compositeKey(String key) {
		String[] pair = new String[2];
		pair[0] = fRequestKey;
		pair[1] = key;
		return StringUtil.joinCSV(pair);
	}

}
