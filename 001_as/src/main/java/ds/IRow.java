/*
 * Interface for one record addressed by field name: typed getters and setters, formatted and
 * HTML-formatted reads, and update, delete and insert to persist it. It extends Comparable so rows
 * can be ordered, and fields may be reached through dot walks, as hasField and
 * getFieldListWithoutDotWalk show.
 */
package ds;

public interface IRow extends Comparable<IRow> {
  void setValue(String fieldName, String value) throws QueryException;

  String getValue(String fieldName) throws QueryException;

  /**
   * IntervalFunction reads dates through this method and writes its results back with setValue.
   */
  String getFormattedValue(String fieldName) throws QueryException;

  String getFormattedHTMLValue(String fieldName) throws QueryException;

  byte[] getBinaryValue(String fieldName) throws QueryException;

  void setIntValue(String fieldName, int value) throws QueryException;

  int getIntValue(String fieldName, int defaultValue) throws QueryException;

  void setBooleanValue(String fieldName, boolean value) throws QueryException;

  boolean getBooleanValue(String fieldName) throws QueryException;

  void setBinaryValue(String fieldName, byte[] value) throws QueryException;

  String getUniqueId();

  TableDescriptor getTableDescriptor() throws QueryException;

  String[] getFieldList();

  String[] getFieldListWithoutDotWalk();

  void clear();

  void setTrackChanges(boolean yesno);

  void setSuppressUpdateTime(boolean value);

  boolean getSuppressUpdateTime();

  void update() throws QueryException;

  void delete() throws QueryException;

  void insert() throws QueryException;

  String[] getUpdateFieldList();

  /**
   * Return true if the specific IRow instance, such as Query, has the specified dot walk field.
   */
  boolean hasField(String aliasPath) ;

  IRow getRow() throws QueryException;

}
