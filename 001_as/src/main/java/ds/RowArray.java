/*
 * An ArrayList of Row; the copy constructor makes a shallow copy of another RowArray.
 */
package ds;

import java.util.ArrayList;

public class RowArray extends ArrayList<Row> {
    private static final long serialVersionUID = 1L;

    public RowArray () {
    }

    public RowArray(RowArray array) {
        super();
        addAll(array);
    }

}
