/*
 * ArrayList of strings with constructors from arrays, sets and JSON arrays, conversion back to
 * String[] and JSON, and case-insensitive lookup and removal.
 */
package ds;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class StringArray extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public StringArray() {
	}

	public StringArray(String[] list) {
		for (int i = 0; i < list.length; i++) {
			add(list[i]);
		}
	}

	public StringArray(StringSet stringSet) {
		super(stringSet);
	}

	public StringArray(JSONArray arr) throws JSONException {
			for (int i = 0; i < arr.length(); i++) {
				add(arr.getString(i));
			}
	}

	public String[] toArray() {
		return super.toArray(new String[0]);
	}

	public void addAll(StringArray list) {
		for (int i = 0; i < list.size(); i++) {
			add(list.get(i));			
		}		
	}
	
	public void addAll(String[] list) {
		for (int i = 0; i < list.length; i++) {
			add(list[i]);
		}		
	}

	public JSONArray toJSONArray() {
		JSONArray arr = new JSONArray();
		for (String item : this) {
			arr.put(item);
		}
		return arr;
	}

	public StringArray clone() {
		return (StringArray) super.clone();
	}
	
	/**
	 * A limit of -1 means no limit, and a limit at or above the size changes nothing; with five
	 * items, truncate(3) removes indices 3 and 4.
	 */
	public void truncate(int limit) {
		if (limit == -1) {
			return;
		}
		if (limit < size()) {
			removeRange(limit, size());
		}
	}

	/**
	 * Walks backwards so removing an item does not shift the ones still to be checked.
	 */
	public void removeIgnoreCase(String str) {
		for (int i = size() - 1; i >= 0; i--) {
			if (get(i).equalsIgnoreCase(str)) {
				remove(i);
			}
		}		
	}
	
	public void sort() {
		Collections.sort(this);
	}

	/**
	 * A null argument matches only a null item; other items compare ignoring case.
	 */
	public boolean containsIgnoreCase(String str) {
		for (String item : this) {
			if (item == null && str == null) {
				return true;
			}
			if (item != null && str != null && item.equalsIgnoreCase(str)) {
				return true;
			}
		}
		return false;
	}

}
