package ds;

import java.util.ArrayList;

//----------------------------------------------------------------------------

//----------------------------------------------------------------------------

public class IRowArray extends ArrayList<IRow> {
  private static final long serialVersionUID = 1L;

  /**
   * Performs a truncate to the specified size. If size is -1 then no effect.
   */
  public void truncate(int size) {
    // -1 means no limit. A size at or above the current size changes nothing, and any other
    // negative size makes removeRange throw.
    if (size == -1) { // no truncate
      return;
    }
    if (size < size()) {
      removeRange(size, size());
    }
  }

  /**
   * Appends in the row set's iteration order without removing duplicates.
   */
  public void addAll(RowSet rows) {
    for (IRow row : rows) {
      add(row);
    }
  }
}

//----------------------------------------------------------------------------
