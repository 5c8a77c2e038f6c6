package ds;

/**
 * This cache periodically eliminates its obsolete contents to reduce memory
 * usage and prevent obsolete contents from sticking around and getting returned
 * to callers. It stores String, String values.
 * <p>
 * Here is how it works: The cache is broken up into two maps, one called
 * current and one called previous. The put only ever adds values to the current
 * cache, while the get will first look at the current, and if it doesn't find
 * the key in there, will look in the previous. Both put and get are
 * synchronized.
 */
public class FiveMinuteCache {

	private final static int FIVE_MINUTES = 300;

	private StringHashMap fCurrent;
	private StringHashMap fPrevious;
	private StopWatch fStopWatch;

	/**
	 * Create a new cache.
	 */
	public FiveMinuteCache() {
		fCurrent = new StringHashMap();
		fPrevious = new StringHashMap();
		fStopWatch = new StopWatch();
	}

	/**
	 * Put a new key and value into the cache. If more than five minutes have
	 * elapsed since the stopwatch was started, then the current contents
	 * become the previous contents, a new current map is created and the
	 * stopwatch is restarted.
	 * <p>
	 * this method is synchronized to prevent two threads from creating two
	 * Current HashMaps.
	 *
	 * @param key
	 * @param value
	 * @return the last value associated with the key in the current map if
	 * one existed, or null otherwise.
	 */
	public synchronized String put(String key, String value) {
		if (fStopWatch.getElapsedSeconds() > FIVE_MINUTES) {
			fPrevious = fCurrent;
			fCurrent = new StringHashMap();
			fStopWatch.start();
		}
		return fCurrent.put(key, value);
	}

	/**
	 * Get a value from the cache. This first looks at the current contents of
	 * the cache, and if not found there, then looks at the previous contents.
	 * If not found there, then returns null.
	 *
	 * @param key
	 * @return
	 */
	public synchronized String get(String key) {
		String value = fCurrent.get(key);
		if (value == null)
			value = fPrevious.get(key);
		return value;
	}

}
