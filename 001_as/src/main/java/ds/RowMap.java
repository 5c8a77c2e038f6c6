/*
 * Maps string keys to rows. put and get strip accents and lowercase the key unless case
 * sensitivity is on, so the flag must be set before filling the map; null keys pass through
 * unchanged.
 */
package ds;

import java.util.HashMap;

public class RowMap extends HashMap<String, IRow> {
    private static final long serialVersionUID = 1L;

    private boolean fCaseSensitive;

    @Override
    public IRow put(String key, IRow row) {
        key = (fCaseSensitive || (key == null)) ? key : StringUtil.stripAccents(key).toLowerCase();
        return super.put(key, row);
    }

    /**
     * This overloads HashMap.get(Object), so a call with an Object-typed key uses the raw key.
     */
    public IRow get (String key) {
        key = (fCaseSensitive || (key == null)) ? key : StringUtil.stripAccents(key).toLowerCase();
        return super.get(key);
    }

    public void setCaseSensitive (boolean caseSensitive) {
        fCaseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive () {
        return fCaseSensitive;
    }


}
