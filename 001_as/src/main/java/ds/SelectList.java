package ds;

import java.util.ArrayList;

/**
 * Ordered select list. Lookups return the first matching item, so item order decides which
 * duplicate wins.
 */
public class SelectList extends ArrayList<SelectListItem> {

   private static final long serialVersionUID = 1L;

   // return first-in-line column with specified column name
   // will return the first found reference to the same column name (including function)
   public SelectListItem findByName(String name) {
      return findByNameFunctionAggregateAndLabel(name, null, null, null);
   }

   // return first-in-line column with specified column name and function and label
   // will return the first found reference that matches if specified or otherwise
   // the first found reference to the same column name
   public SelectListItem findByNameFunctionAggregateAndLabel(String name, String func, String aggregate, String label) {
      SelectListItem    match = null;
      for (SelectListItem item : this) {
         if (item.getName().equals(name)) {
            if (func==null && aggregate==null && label==null)
               return item;
            else
            if (functionMatches(item, func) && aggregateMatches(item, aggregate) && labelMatches(item, label))
               return item;
            else
            if (match == null) {
               match = item;
            }
         }
      }
      // either return null or one that is not an exact match
      return match;
   }

   // return first-in-line column with specified column name and label
   // will return the first found reference that matches if specified or otherwise
   // the first found reference to the same column name
   public SelectListItem findByNameAndLabel(String name, String label) {
      // An item without a label never matches a non-null label exactly. Unlike labelMatches, an
      // empty label does not match a missing one here.
      SelectListItem    match = null;
      for (SelectListItem item : this) {
         if (item.getName().equals(name)) {
            if (label==null) {
               return item;
            }
            String   itemLabel = item.getLabel();
            if (itemLabel != null && itemLabel.equals(label)) {
               return item;
            }
            else
            if (match == null) {
               match = item;
            }
         }
      }
      // either return null or one that is not an exact match
      return match;
   }

   // return first-in-line column with specified alias
   public SelectListItem findByAlias(String columnName) {
      // Exact, case-sensitive comparison.
      for (SelectListItem item : this) {
         if (item.getAlias().equals(columnName))
            return item;
      }
      return null;
   }

   // Return array with all table aliases from select list
   public String[] getTableAliasArray() {
      String[]    tableAlias = new String[size()];
      for (int i = 0; i < size(); i++) {
         SelectListItem item = get(i);
         tableAlias[i] = item.getTableAlias();
      }
      return tableAlias;
   }

   // return array with all column names from select list
   public String[] getColumnNameArray() {
      String[]    columnName = new String[size()];
      for (int i = 0; i < size(); i++) {
         SelectListItem item = get(i);
         columnName[i] = item.getColumnName();
      }
      return columnName;
   }

   // return array with all names from select list
   public String[] getNameArray() {
      String[]    columnName = new String[size()];
      for (int i = 0; i < size(); i++) {
         SelectListItem item = get(i);
         columnName[i] = item.getName();
      }
      return columnName;
   }

   // return array with all aliases from select list
   public String[] getAliasArray() {
      String[]    alias = new String[size()];
      for (int i = 0; i < size(); i++) {
         SelectListItem item = get(i);
         alias[i] = item.getAlias();
      }
      return alias;
   }

   // Return array with datatypes of columns in select list
   public String[] getTypeArray() {
      String[]    type = new String[size()];
      for (int i = 0; i < size(); i++) {
         SelectListItem item = get(i);
         type[i] = item.getType();
      }
      return type;
   }

   // Returns true if any of the result columns are to be derived from a data source function
   public boolean anyDataSourceFunction() {
      for (int i = 0; i < size(); i++) {
         SelectListItem item = get(i);
         if (item.getDataSourceFunction() != null)
            return true;
      }
      return false;
   }

   // remove any hidden items from result list
   public void removeHidden() {
      // Walks backwards so that removing an item does not shift indices that are still to be
      // visited.
      for (int i = size() - 1; i >= 0; i--) {
         SelectListItem item = get(i);
         if (item.isHidden())
            remove(item);
      }
   }

   // P R I V A T E

   private boolean labelMatches(SelectListItem item, String label) {
      if (label==null) {
         return true;
      }
      // A missing item label is compared as "", so label "" matches an item without a label, while
      // null matches any item.
      String   itemLabel = StringUtil.nullToBlank(item.getLabel());
      return label.equals(itemLabel);
   }

   private boolean functionMatches(SelectListItem item, String func) {
      if (func==null) {
         return true;
      }
      String   itemFunction = StringUtil.nullToBlank(item.getFunction());
      return func.equals(itemFunction);
   }

   private boolean aggregateMatches(SelectListItem item, String aggregate) {
      if (aggregate==null) {
         return true;
      }
      String   itemAggregate = StringUtil.nullToBlank(item.getAggregate());
      return aggregate.equals(itemAggregate);
   }

   /**
    * Items are joined with ", ", and an empty list gives "".
    */
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (SelectListItem item : this) {
         if (sb.length() > 0)
            sb.append(", ");
         sb.append(item.toString());
      }
      return sb.toString();
   }

   /**
    * This method returns a shallow copy of a SelectList list.
    * @return A shallow copy of a SelectList list.
    */
   public SelectList copyShallow() {
      SelectList copy = new SelectList();
      for(int i = 0; i < this.size(); i++) {
         copy.add(this.get(i));
      }
      return copy;
   }
}
