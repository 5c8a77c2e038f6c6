/*
 * Describes one table: its name, data source, roles, stub flag and an ordered list of
 * FieldDescriptors. A descriptor is loaded from ds_table and ds_field rows, read from a DOM node,
 * or built in memory. When a data-source table is flagged as a stub, its fields are pulled from
 * the external source through Dictionary. A static map shared by all instances locks each table id
 * while this happens, and afterwards the stub flag is cleared and reference fields are reconciled.
 * Lookups find fields by name, by label, ignoring case, by id, or along a dotted path through
 * reference targets.
 */
package ds;

import java.util.Collections;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Table descriptor.
 */
public class TableDescriptor extends Descriptor implements IConstants {

	// Table descriptors we are in process of reading and populating.
	private static StringHashMap fStubTableInProcess = new StringHashMap();
	private String fName;
	private String fDataSource;
	private String fLabel;
	private String fDescription;
	private String fReadRoles;
	private String fWriteRoles;
	/**
	 * Keeps the order in which fields were added; getSortedFieldList returns a sorted copy and
	 * leaves this list as it is.
	 */
	private FieldDescriptorArray fFieldList = new FieldDescriptorArray();
	private int fDataLength;
	private String fStub; // "true" or "false"
	private String fAbsoluteBase;
	private String fOwner;
	/**
	 * Filled lazily by getDataSourceDescriptor from fDataSource, or set directly together with
	 * fDataSource.
	 */
	private DataSourceDescriptor fDataSourceDescriptor;

	@Override
	String getTableName() {
		return "ds_table";
	}

	public TableDescriptor() {

		super();
	}
	
	/**
	 * With systemFields true, the six ds_ fields are added before any field read from the node, so
	 * they come first in the list.
	 */
	public TableDescriptor(Node node, boolean systemFields) throws DataServerException {
		this();
		if (systemFields) {
			addSystemFields();
		}

		fromDOM(node);
	}

	public TableDescriptor(String dataSourceId, String tableName) throws DataServerException {
		
		this();
		
		// Read in the descriptor
		try {
			// The row must match both the name and the data source; any failure becomes a
			// TableNotFoundException that carries the cause's message.
			fromDB(new LogicalCondition(new PredicateCondition("name", tableName), Operator.AND,
					new PredicateCondition("data_source", dataSourceId)));
		} catch (DataServerException e) {
			throw new TableNotFoundException(
					"Table \"" + tableName + "\" could not be retrieved from the database: " + e.getMessage());
		}

		// If it's an external table, read the metadata
		if (isStub()) {
			
			Dictionary dict = new Dictionary();
			// Lock this out until we're done
			if (!exclusiveHold(getId())) {
				throw new DataServerException("The table \"" + tableName
						+ "\" is temporarily unavailable. Please try this action again later.", null);
			}
			try {
				dict.addFieldsToExternalTable(this);
				// we are relieved of stubness; we have fields
				markStub("false");
			} catch (DataServerException e) {
				// Errors that carry a user message pass through unchanged; any other error is
				// replaced by the "has no fields" message.
				if (e.getUserMessage() != null) {
					throw e;
				} else {
					throw new DataServerException("The table \"" + tableName
							+ "\" has no fields and is therefore not usable.", null);
				}
			} finally {
				// don't leave anything held, make sure to release
				exclusiveRelease(getId());
			}
			// Both reconciliations always run. If either one changed something, this descriptor
			// takes its field list from the descriptor DataServer returns for the same table.
			boolean anyReferencesAdded = dict.discoverReferenceFields(getDataSourceDescriptor(), tableName);
			boolean anyReferencesRemoved = dict.removeBadReferenceFields(getDataSourceDescriptor(), tableName);
			if (anyReferencesAdded || anyReferencesRemoved) {
				TableDescriptor td = DataServer.getTableDescriptor(dataSourceId, tableName);
				fFieldList = td.fFieldList;
			}

			// confirm there is a default view
			dict.createDefaultView(this);
		} else {
			// For a table that is not a stub, the fields come straight from ds_field rows.
			getFieldDescriptorsFromDB();
		}

	}

	/**
	 * For system tables so we get fields, data source: does not read external
	 * tables.
	 */
	public TableDescriptor(String tableName) throws DataServerException {
		
		this();
		// Only a row whose data_source is null matches, which is how system tables are told apart
		// here.
		fromDB(new LogicalCondition(new PredicateCondition("name", tableName), Operator.AND,
				new PredicateCondition("data_source", Operator.IS_NULL)));
		getFieldDescriptorsFromDB();
	}

	/**
	 * Populate the field descriptors from the database.
	 *
	 * @throws DataServerException 
	 */
	void getFieldDescriptorsFromDB() throws DataServerException {
		
		Query q = new Query("ds_field");
		q.addCondition("table", getId());
		// Sorting by the stored order column makes the field list follow that order.
		q.addOrderBy("order");
		q.query();
		q.setFieldNameValidation(false);
		while (q.next()) {
			FieldDescriptor fd = new FieldDescriptor(q, this);
			addField(fd);
		}

	}

	public void fromDOM(Node node) throws DataServerException {
		if (node == null)
			return;
		super.fromDOM(node); // for ourselves
		NodeList fields = node.getChildNodes();
		// Only child nodes named "field" become fields; all other children are skipped in this
		// loop.
		for (int j = 0; j < fields.getLength(); j++) {
			Node field = fields.item(j);
			if (field.getNodeName().equals("field")) {
				FieldDescriptor fd = new FieldDescriptor(field, this);
				addField(fd);
			}
		}
	}

	void addSystemFields() {
		FieldDescriptor fd;

		// The six system fields take orders 1 to 6. ds_id is the varchar(32) primary key, and
		// ds_tenant is a reference whose target is the ds_tenant table.
		fd = new FieldDescriptor();
		fd.setOrder(1);
		fd.setName("ds_id");
		fd.setType("varchar");
		fd.setSize(32);
		fd.setLabel("Id");
		fd.setIsPrimaryKey("true");
		fd.setTable(this);
		addField(fd);

		fd = new FieldDescriptor();
		fd.setOrder(2);
		fd.setName("ds_created");
		fd.setType("datetime");
		fd.setLabel("Created");
		fd.setHasKey("true");
		fd.setTable(this);
		addField(fd);

		fd = new FieldDescriptor();
		fd.setOrder(3);
		fd.setName("ds_updated");
		fd.setType("datetime");
		fd.setLabel("Updated");
		fd.setTable(this);
		addField(fd);

		fd = new FieldDescriptor();
		fd.setOrder(4);
		fd.setName("ds_tenant");
		fd.setType("reference");
		fd.setSize(32);
		fd.setLabel("Tenant");
		fd.setTarget("ds_tenant");
		fd.setTable(this);
		addField(fd);

		fd = new FieldDescriptor();
		fd.setOrder(5);
		fd.setName("ds_created_by");
		fd.setType("varchar");
		fd.setSize(256);
		fd.setLabel("Created By");
		fd.setTable(this);
		addField(fd);

		fd = new FieldDescriptor();
		fd.setOrder(6);
		fd.setName("ds_updated_by");
		fd.setType("varchar");
		fd.setSize(256);
		fd.setLabel("Updated By");
		fd.setTable(this);
		addField(fd);
	}

	// Thread-safe check to see if this table descriptor is being processed
	private boolean exclusiveHold(String tableDsId) {
		
		String existing = null;
		boolean z;
		synchronized (fStubTableInProcess) {
			// put returns the previous value, so null means no one held the id and this caller now
			// holds it. A second hold returns false and leaves the first holder's entry in place.
			existing = fStubTableInProcess.put(tableDsId, tableDsId);
			z = existing == null;
		}
		return z;
	}

	// Release the table descriptor from "held" status.
	private void exclusiveRelease(String tableDsId) {
		synchronized (fStubTableInProcess) {
			// Removes the entry no matter who added it, so only a caller whose hold succeeded
			// should call this.
			fStubTableInProcess.remove(tableDsId);
		}
	}

	public void setName(String name) {
		fName = name;
	}

	public String getName() {
		if (fName != null) {
			return fName;
		}
		return "";
	}

	public void setLabel(String label) {
		fLabel = label;
	}

	public String getLabel() {
		if (fLabel != null) {
			return fLabel;
		}
		// With no label set, one is derived from the name; fName may still be null here.
		return StringUtil.labelFromName(fName);
	}

	public void addField(FieldDescriptor field) {
		fFieldList.add(field);
	}

	public void removeField(int index) throws DataServerException {
		// Only the upper bound is checked here; for example, index 3 on a list of size 3 is
		// rejected with both numbers in the message.
		if (index >= fFieldList.size()) {
			throw new DataServerException(
					"Can't delete field from table descriptor. Index=" + index + " and size=" + fFieldList.size());
		}
		fFieldList.remove(index);
	}

	public FieldDescriptorArray getFieldList() {
		return fFieldList;
	}
	
	public FieldDescriptorArray getSortedFieldList() {
		
		FieldDescriptorArray sortedList = new FieldDescriptorArray();
		// Copying first means sorting never reorders the stored list; the sort uses
		// FieldDescriptor's natural ordering.
		for (FieldDescriptor f : fFieldList) {
			sortedList.add(f);
		}
		
		Collections.sort(sortedList);
		return sortedList;
	}

	public void setFieldList(FieldDescriptorArray fieldList) {
		fFieldList = fieldList;
	}

	public FieldDescriptor getField(String fieldName) {
		FieldDescriptor fd;
		// A case-sensitive linear scan that returns the first field whose name matches, or null.
		for (int i = 0, n = fFieldList.size(); i < n; i++) {
			fd = fFieldList.get(i);
			if (fd.getName().equals(fieldName)) {
				return fd;
			}
		}
		return null;
	}
	
	
	/**
	 * Return the FieldDescriptor with the given label, if possible, or null
	 *
	 * @param fieldLabel
	 */
	public FieldDescriptor getFieldByLabel(String fieldLabel) {
		for (FieldDescriptor fd : fFieldList) {
			if (fd.getLabel().equals(fieldLabel)) {
				return fd;
			}
		}
		return null;
	}

	public FieldDescriptor getFieldIgnoreCase(String fieldName) {
		FieldDescriptor fd;
		for (int i = 0, n = fFieldList.size(); i < n; i++) {
			fd = fFieldList.get(i);
			if (fd.getName().equalsIgnoreCase(fieldName)) {
				return fd;
			}
		}
		return null;
	}

	/**
	 * In this routine, we 'walk' through the .-delimited string searching for each
	 * consecutive field
	 *
	 * @throws DataServerException 
	 */
	public FieldDescriptor getFieldDotWalk(String fieldName) throws DataServerException {
		
		TableDescriptor table = this;
		FieldDescriptor field = null;
		// For "a.b.c", "a" is looked up here, then "b" in a's target table, then "c" in b's
		// target. The last segment's target table is never resolved. A missing segment returns
		// null; a target table that cannot be loaded throws with the full path in the message.
		String[] chunks = fieldName.split("\\.");
		for (int i = 0; i < chunks.length; i++) {
			field = table.getField(chunks[i]);
			if (field == null) {
				break; // i.e. fall through and return null
			}
			if (i < chunks.length - 1) { // if there are more chunks
				try {
					table = field.getTargetTableDescriptor();
				} catch (DataServerException e) {
					throw new DataServerException("Could not resolve field name \"" + fieldName + "\" in table \""
							+ this.getName() + "\". The target table for \"" + field.getName()
							+ "\" was not found in the dictionary.", null);
				}
			}
		}
		return field;
	}

	public FieldDescriptor getField(int index) {
		return fFieldList.get(index);
	}

	public String getFieldName(int index) {
		return getField(index).getName();
	}

	public FieldDescriptor getFieldById(String id) {
		return fFieldList.findById(id);
	}

	public void setDataSource(String dataSource) {
		fDataSource = dataSource;
	}

	public String getDataSource() {
		return fDataSource;
	}

	public void setDataSourceDescriptor(DataSourceDescriptor dsd) {
		fDataSourceDescriptor = dsd;
		// Setting the descriptor also overwrites the data source id, so dsd must not be null.
		fDataSource = dsd.getId();
	}

	public DataSourceDescriptor getDataSourceDescriptor() throws DataServerException {
		if (fDataSourceDescriptor != null) {
			return fDataSourceDescriptor;
		}
		// A table with no data source, such as a system table, returns null.
		if (fDataSource == null) {
			return null;
		}
		fDataSourceDescriptor = new DataSourceDescriptor(fDataSource);
		return fDataSourceDescriptor;
	}

	public boolean isSystemTable() {
		// A table counts as a system table exactly when its data source id is empty.
		return StringUtil.empty(fDataSource);
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setReadRoles(String readRoles) {
		fReadRoles = readRoles;
	}

	public String getReadRoles() {
		return fReadRoles;
	}

	public void setWriteRoles(String writeRoles) {
		fWriteRoles = writeRoles;
	}

	public String getWriteRoles() {
		return fWriteRoles;
	}

	public void setStub(String stub) {
		fStub = stub;
	}

	protected String getStub() {
		return fStub;
	}

	protected boolean isStub() {
		return StringUtil.checkTrue(fStub);
	}

	public String toString() {

		return new StringBuilder().append("Table ").append("ds_id").append("=").append(getId()).append("ds_created")
				.append("=").append(getCreated()).append("ds_tenant").append("=").append(getTenant())
				.append("ds_updated_by").append("=").append(getUpdatedBy())

				.append("name").append("=").append(getName()).append(" ").append("dataSource").append("=")
				.append(getDataSource()).append(" ").append("label").append("=").append(getLabel()).append(" ")
				.append("absolute_base").append("=").append(getAbsoluteBase()).append(" ").append("owner").append("=")
				.append(getOwner()).append("\n").append(getFieldList().toString())

				.toString();
	}

	/**
	 * The copy starts with an empty field list and shares the same DataSourceDescriptor object as
	 * this descriptor.
	 */
	public TableDescriptor copyShallow() {
		TableDescriptor copy = new TableDescriptor();

		copy.setId(getId());
		copy.setCreated(getCreated());
		copy.setTenant(getTenant());

		copy.fName = fName;
		copy.fLabel = fLabel;
		copy.fDataSource = fDataSource;
		copy.fDataSourceDescriptor = fDataSourceDescriptor;
		copy.fDescription = fDescription;
		copy.fReadRoles = fReadRoles;
		copy.fWriteRoles = fWriteRoles;
		copy.fDataLength = fDataLength;
		copy.fStub = fStub;
		copy.fAbsoluteBase = fAbsoluteBase;
		copy.fOwner = fOwner;
		return copy;
	}

	public TableDescriptor copyWithFields() throws DataServerException {
		
		TableDescriptor copy = copyShallow();
		for (FieldDescriptor field : getFieldList()) {
			// Each field is copied with its choice list and repointed at the copy, so the copied
			// fields refer to the new table, not this one.
			FieldDescriptor f = field.copyWithChoiceList();
			f.setTable(copy);
			copy.addField(f);
		}
		return copy;
	}

	/**
	 * Get the field that's flagged as "use_as_label".
	 *
	 * @return FieldDescriptor which is used for the object label, or null if none
	 *         is flagged
	 */
	public FieldDescriptor getUseAsLabel() {
		
		// If several fields are flagged, the first one in list order wins.
		for (FieldDescriptor fd : fFieldList) {
			if (StringUtil.checkTrue(fd.getUseAsLabel())) {
				return fd;
			}
		}
		return null;
	}

	public FieldDescriptor getPrimaryKey() {
		
		for (FieldDescriptor field : fFieldList) {
			if (StringUtil.checkTrue(field.getIsPrimaryKey())) {
				return field;
			}
		}
		
		// Table descriptor has no primary key specified,
		// so return ds_id as the PK
		return getField("ds_id");
	}

	/**
	 * @return true if authenticated user has permission to read from the table or
	 *             data source, false otherwise.
	 * @throws QueryException
	 */
	public boolean canRead() throws QueryException {
		
		try {
			String readRoles = getReadRoles();
			
			// If the table descriptor has no read roles, get them from
			// the data source
			if (StringUtil.empty(readRoles)) {
				// Read roles fall back to the data source's roles only when the table has none. A
				// user with tenant_admin passes whatever the roles are.
				DataSourceDescriptor dsd = getDataSourceDescriptor();
				if (dsd != null) {
					readRoles = dsd.getReadRoles();
				}
			}
			
			// Tenant admin can always read
			return DataServer.userHasRole(readRoles) ||
					DataServer.userHasRole("tenant_admin");
			
		}
		catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	public boolean canWrite() throws QueryException {
		
		try {
			// Both role strings are passed as stored; unlike canRead, there is no fallback to the
			// data source here.
			return DataServer.userHasWriteRole(getReadRoles(), getWriteRoles());
		}
		catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	public void insertField(FieldDescriptor fieldDescriptor, int index) {
		// Fields at index and after move up one place, so later indexes point at different fields.
		fFieldList.add(index, fieldDescriptor); // Shift elements to the right
	}

	public int getFieldCount() {
		return fFieldList.size();
	}

	public int getInsertableFieldCount() {
		FieldDescriptorArray array = getInsertableFields();
		return array.size();
	}

	/**
	 * The list is rebuilt on every call, so getInsertableField(i) indexes the filtered list, and i
	 * can name a different field than getField(i).
	 */
	private FieldDescriptorArray getInsertableFields() {
		FieldDescriptorArray array = new FieldDescriptorArray();
		for (FieldDescriptor field : getFieldList()) {
			if (field.isInsertable()) {
				array.add(field);
			}
		}
		return array;
	}

	public FieldDescriptor getInsertableField(int index) {
		return getInsertableFields().get(index);
	}

	public void setDataLength(int dataLength) {
		fDataLength = dataLength;
	}

	/**
	 * A null string gives 0; a string that is not a number throws NumberFormatException.
	 */
	public void setDataLength(String dataLength) {
		if (dataLength == null) {
			fDataLength = 0;
		} else {
			fDataLength = Integer.parseInt(dataLength);
		}
	}

	public int getDataLength() {
		return fDataLength;
	}

	public void setAbsoluteBase(String absoluteBase) {
		fAbsoluteBase = absoluteBase;
	}

	public String getAbsoluteBase() {
		return fAbsoluteBase;
	}

	public String getOwner() {
		return fOwner;
	}

	public void setOwner(String owner) {
		fOwner = owner;
	}

	public void markStub(String stub) throws QueryException {
		fStub = stub;
		// Marking a table as a stub ("true") drops its cached fields, so they must be loaded
		// again.
		if (stub.equals("true") && fFieldList != null) {
			fFieldList.clear();
		}

		// We update the database version of the descriptor to be in sync with the
		// cached object
		IRow table = Query.querySingleRow("ds_table", getId());
		// If there is no ds_table row, only the in-memory flag changes.
		if (table != null) {
			table.setValue("stub", stub);
			table.update();
		}
	}

}
