/*
 * Map from string keys to RowMap instances, with no behavior of its own.
 */
package ds;

import java.util.HashMap;

public class RowMaps extends HashMap<String, RowMap> {
    private static final long serialVersionUID = 1L;
}
