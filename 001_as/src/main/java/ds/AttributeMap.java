/*
 * A HashMap of attributes whose put and String-keyed get are synchronized on the map.
 */
package ds;

import java.util.HashMap;

public class AttributeMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public AttributeMap() {
		super();
	}

	@Override
	public synchronized Object put(String s, Object o) {
		return super.put(s, o);
	}

	/**
	 * This overloads HashMap.get(Object), so only calls with a String key take the lock.
	 */
	public synchronized Object get(String s) {
		return super.get(s);
	}

}
