/*
 * HashSet of strings whose String-typed contains, add and remove synchronize on the set per call;
 * addAll(String[]) goes through the synchronized add one item at a time.
 */
package ds;

import java.util.HashSet;

public class StringSet extends HashSet<String> {
	private static final long serialVersionUID = 1L;

	public StringSet() {
	}

	public StringSet(String[] items) {
		addAll(items);
	}
	
	public synchronized boolean contains(String item) {
		return super.contains(item);
	}
	
	public synchronized boolean add(String item) {
		return super.add(item);
	}
	
	public synchronized void remove(String item) {
		super.remove(item);
	}

	public String[] toArray() {
		return super.toArray(new String[0]);
	}

	public void addAll(String[] items) {
		for (String item : items) {
			add(item);
		}
	}

}
