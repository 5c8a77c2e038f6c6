package ds;

import java.util.HashMap;

// This hashmap stores TableDescriptors, referenced by the table name, as its key.
public class TableDescriptorMap extends HashMap<String, TableDescriptor> {
	
	/**
	 * HashMap is Serializable, so this class carries a version id.
	 */
	private static final long serialVersionUID = 1L;
}
