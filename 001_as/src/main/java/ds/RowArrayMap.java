/*
 * Groups rows into lists under string keys. add creates a list on first use and converts each IRow
 * with Row.rowFromIRow. Keys are normalized unless case sensitivity is on, so set that flag before
 * adding.
 */
package ds;

import java.util.HashMap;

public class RowArrayMap extends HashMap<String, RowArray> {
    private static final long serialVersionUID = 1L;

    private boolean fCaseSensitive;

    public void add (String key, IRow row) throws QueryException {
        key = normalizeKey(key);
        RowArray array = super.get(key);
        if (array == null) {
            array = new RowArray();
            super.put(key, array);
        }
        array.add(Row.rowFromIRow(row));
    }

    public RowArray get (String key) {
        return super.get(normalizeKey(key));
    }

    /**
     * With case sensitivity off, "ABC" and "abc" share one list; null stays null. Only add and get
     * normalize, so inherited methods such as containsKey see the key as given.
     */
    private String normalizeKey (String key) {
        return (fCaseSensitive || (key == null)) ? key : StringUtil.stripAccents(key).toLowerCase();
    }

    public void setCaseSensitive (boolean caseSensitive) {
        fCaseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive () {
        return fCaseSensitive;
    }

}
