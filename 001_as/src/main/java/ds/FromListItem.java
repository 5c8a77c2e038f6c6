/*
 * Holds one FROM-clause entry: table name, alias, the dot-notation prefix that FromList.find
 * matches on, the primary key column, and the alias and foreign key of the table it joins to on
 * the left. All values are plain settable strings with no checks.
 */
package ds;

public class FromListItem implements IConstants {

	private String fDotNotationPrefix;
	
	private String fTableName;
	
	private String fPrimaryKey;
	
	private String fAlias;
	
	private String fLeftTableAlias;
	
	private String fLeftForeignKey;
	
	/**
	 * The primary key starts as "ds_id" until setPrimaryKey replaces it, and every other field
	 * starts null.
	 */
	public FromListItem() {
		fPrimaryKey = "ds_id";
	}
	
	public void setAlias(String alias) {
		fAlias = alias;
	}
	
	public String getAlias() {
		return fAlias;
	}
	
	public void setTableName(String tableName) {
		fTableName = tableName;
	}
	
	public String getTableName() {
		return fTableName;
	}
	
	public void setDotNotationPrefix(String dotNotationPrefix) {
		fDotNotationPrefix = dotNotationPrefix;
	}
	
	public String getDotNotationPrefix() {
		return fDotNotationPrefix;
	}
	
	public void setPrimaryKey(String primaryKey) {
		fPrimaryKey = primaryKey;
	}
	
	public String getPrimaryKey() {
		return fPrimaryKey;
	}
	
	public void setLeftTableAlias(String leftTable) {
		fLeftTableAlias = leftTable;
	}
	
	public String getLeftTableAlias() {
		return fLeftTableAlias;
	}
	
	public void setLeftForeignKey(String leftForeignKey) {
		fLeftForeignKey = leftForeignKey;
	}
	
	public String getLeftForeignKey() {
		return fLeftForeignKey;
	}
}
