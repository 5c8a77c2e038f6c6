package ds;

import java.util.TimeZone;

/**
 * Class for constructing and executing queries and modifications against the
 * security database or user data sources. <P>
 * 
 * Query uses a current row as the basis for administrative operations such as
 * delete.  That is, if you wanted to delete a row based on its unique id, you would
 * query the record, navigate to the record, and then delete that record.
 * 
 */
public class Query implements IRow, IConstants
{
	/**
	 * This is true while an unread result row is positioned in the cursor.
	 */
	private boolean fMoreRows;
	private String fTableName;
	private String fDataSourceId;
	private TableDescriptor fTable;
	/**
	 * This is created by init() and set to null by close() and insert(). A non-null value may hold
	 * an open cursor.
	 */
	private IDataAccess fDataAccess;
	private String fWarning;
	/**
	 * This is null until init() runs, unless the descriptor constructor was used. Row accessors
	 * below assume it exists.
	 */
	private Row fRow;
	private QueryDefinition fQueryDefinition;
	
	// True if the user specified the id field in an insert operation (ds_id)
	private boolean fUserSpecifiedId;
	
	// True if override tenant separation for a select, insert, etc
	private boolean fOverrideTenantSeparation;
	
	// True if override company separation for a select, insert, etc
	private boolean fOverrideCompanySeparation;
	
	private QueryTimer fQueryTimer = new QueryTimer();
	
	// True if we need to check row level roles
	private boolean fCheckRowLevelRoles;
	
	// String of tags that we want to look for
	private String fCheckForTags;
	
	// True if we need to match all tags
	private boolean fCheckForTagsAll;
	
	// Used if this query is doing binning
	private BinnedQuery fBinnedQuery;
	
	// Logging variables
	private String fObjectTable;
	private String fObjectId;
	private String fObjectName;

	// True if we don't want to return any data
	private boolean fNoData;
	
	// The maximum number of records that can be inserted as a single row-set.
	// Can be set via the ds.insert_max_rowset_size property. Default is 1024.
	public static final int INSERT_MAX_ROWSET_SIZE = Integer.parseInt(DataServer.getProperty("ds.insert_max_rowset_size", "1024"));
	
	/**
	 * Constructor 
	 * @param tableName the name of the table
	 */
	public Query(String tableName)
	{
		fTableName = tableName;
		fQueryDefinition = new QueryDefinition();
	}
	
	/**
	 * Constructor
	 * @param tableName name of the table
	 * @param dataSourceId id of the data source for this table
	 */
	public Query(String tableName, String dataSourceId)
	{
		this(tableName);
		fDataSourceId = dataSourceId;
	}
	
	/**
	 * Constructor
	 * @param td table descriptor for this query
	 * @throws QueryException on error
	 */
	public Query(TableDescriptor td) throws QueryException
	{
		// Setting fTable here means init() will not look the table up again. A null data source on
		// the descriptor means a system table.
		this(td.getName());
		fTable = td;
		fRow = new Row(fTable);
		fQueryDefinition.setTableDescriptor(fTable);
		fDataSourceId = td.getDataSource();
	}
	
	/**
	 * Persist the record that the current row reflects to the underlying data source.
	 * @throws QueryException The insert failed
	 */
	@Override
	public void insert() throws QueryException
	{
		init();
		try
		{
			// The static insert closes the data access it is given (see its finally). So
			// fDataAccess is dropped here, and the next init() creates a fresh one.
			insert(fRow, fDataAccess, fUserSpecifiedId, fOverrideTenantSeparation);
			// This is reset only after a successful insert, so a retry after a failure still keeps
			// the caller's ds_id.
			fUserSpecifiedId = false;
		}
		finally
		{
			fDataAccess = null;
		}
	}
	
	/**
	 * Persist the indicated record to the underlying data source. Called on insert from internal facilities of the data server.
	 * @param row the row to insert
	 * @param userSpecifiedId True if the user specified the id for this insert
	 * @param overrideTenantSeparation True if we want to override for this particular operation
	 * @throws QueryException The insert failed for some reason
	 */
	public static void insert(IRow row, boolean userSpecifiedId, boolean overrideTenantSeparation) throws QueryException
	{
		IDataAccess dataAccess = null;
		try
		{
			dataAccess = new DataAccess().getDataAccess(row.getTableDescriptor());
			insert(row, dataAccess, userSpecifiedId, overrideTenantSeparation);
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
		finally
		{
			if (dataAccess != null)
				dataAccess.close();
			dataAccess = null;
		}
	}
	
	/**
	 * Insert a row-set as a batch. System fields and default values are not set here, so the
	 * caller must supply them. This method is restricted to INSERT_MAX_ROWSET_SIZE records at a time.
	 * @param rows the rows to be inserted to the database
	 * @throws QueryException raised insert failure
	 */
	public static void insert(RowSet rows) throws QueryException
	{ 
		// The whole set is rejected if it is over the limit; nothing is inserted partially. An
		// empty set returns before any connection is opened.
		if (rows.size() > INSERT_MAX_ROWSET_SIZE)
			throw new QueryException("Insert row-set size exceeded");
		
		if (rows.size() == 0)
			return;
		
		IDataAccess dataAccess = null;
		try
		{
			dataAccess = new DataAccess().getDataAccess(rows.getTableDescriptor());
			
			// The field list and its order come from the first row only. Every other row is bound
			// by these names, so all rows must carry the same fields.
			String[] fieldList = rows.getRow(0).getFieldList();
			dataAccess.connect();
			dataAccess.prepareInsert(fieldList);
			// One prepared statement is used, with one batch entry per row and a single execute at
			// the end.
			for (int rowNumber = 0; rowNumber < rows.size(); rowNumber++)
			{
				IRow row = rows.getRow(rowNumber);
				bindInsert(fieldList, row, dataAccess);
				dataAccess.addBatch();
			}
			dataAccess.execute();
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
		finally
		{
			if (dataAccess != null)
				dataAccess.close();
		}
	}
	
	/**
	 * Do the physical insert
	 * @param row the row to persist
	 * @param dataAccess access object for the underlying data source
	 * @param userSpecifiedId True if the user specified the id for this insert
	 * @param overrideTenantSeparation True if we want to override for this particular operation
	 * @throws QueryException basically any problem
	 */
	private static void insert(IRow row, IDataAccess dataAccess, boolean userSpecifiedId, boolean overrideTenantSeparation) throws QueryException
	{
		// Set system fields
		setSystemFields(row, userSpecifiedId, overrideTenantSeparation);
		
		// Set any default values for fields that aren't already set
		setDefaultValues(row);
		
		// Go get ready to do the PreparedStatement for the insert
		// Note that we don't include any dot-walked fields.
		String[] fieldList = row.getFieldListWithoutDotWalk();
		try
		{
			dataAccess.connect();
			dataAccess.prepareInsert(fieldList);
			bindInsert(fieldList, row, dataAccess);
			dataAccess.execute();
		}
		finally
		{
			// This closes the caller's data access too. Callers must not reuse it after this
			// method.
			dataAccess.close();
			dataAccess = null;
		}
		
		// Do what we gotta do when a change record => cache updates
		onChange(row);
		
		// From here on, setValue calls on the inserted row are tracked, so a following update()
		// writes only those fields.
		row.setTrackChanges(true);
	}
	
	/**
	 * Bind fields for insert.
	 * @param fieldList List of the fields that we're going to insert
	 * @param row the row whose fields we're binding to prepared statement
	 * @param dataAccess the data access object associated with the query
	 * @throws QueryException on error, typically illegal field value or not found field
	 */
	private static void bindInsert(String[] fieldList, IRow row, IDataAccess dataAccess) throws QueryException
	{
		for (int i = 0; i < fieldList.length; i++)
		{
			String fieldName = fieldList[i];
			FieldDescriptor field = row.getTableDescriptor().getField(fieldName);
			if (field.getType().equals("varbinary"))
				dataAccess.bindBinaryVariable(i + 1, row.getBinaryValue(fieldName));
			else
				dataAccess.bindStringVariable(i + 1, row.getValue(fieldName), field.getType());
		}
	}
	
	/**
	 * Delete current record from the underlying data source.
	 * @throws QueryException The query failed
	 */
	@Override
	public void delete() throws QueryException
	{
		if (fRow == null)
			throw new QueryException("Can't delete. No current row");
		
		delete(fRow);
	}
	
	/**
	 * Delete all of the records that match the current condition. This is
	 * dangerous, so please be careful.
	 * @throws QueryException no condition was set or the delete failed
	 */
	public void deleteAll() throws QueryException
	{
		// Only a null condition is refused. The tenant restriction is added later, so this check
		// concerns the caller's condition alone.
		if (fQueryDefinition.getCondition() == null)
			throw new QueryException("deleteAll without a condition is not allowed");
		
		// Close any existing query
		close();
		
		// Make sure table is loaded
		init();
		
		IDataAccess dataAccess = null;
		try
		{
			TableDescriptor table = fQueryDefinition.getTableDescriptor();
			dataAccess = new DataAccess().getDataAccess(table);
			
			// Add tenant separation
			enforceTenantSeparation();
			
			dataAccess.connect();
			dataAccess.prepareDeleteAll(fQueryDefinition);
			String[] valueArray = bindConditionParameters(dataAccess, fQueryDefinition,
					getRdbms(), getDataSourceTimeZone());
			fQueryTimer.timerStart();
			dataAccess.execute();
			fQueryTimer.timerStop(table.getDataSource(), dataAccess.getSQL(), valueArray, null, null, null);
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
		finally
		{
			if (dataAccess != null)
				dataAccess.close();
			dataAccess = null;
		}
	}
	
	/**
	 * Performs a query. Call next() to move to each row and populate the fields
	 * of the current row. If there is no data returned, next() returns false.
	 * @throws QueryException The query failed
	 */
	public void query() throws QueryException
	{
		// Close any existing query
		close();
		
		// Make sure table is loaded
		init();
		try
		{
			// Add a condition for the company
			enforceCompanySeparation();
			
			// Add tenant separation
			enforceTenantSeparation();
			
			// Give the query definition a chance to munch on the condition
			fQueryDefinition.preprocessCondition();
			
			// We have binning happening? Let's go do it.
			if (fQueryDefinition.hasBinning())
			{
				// The binned path returns before connect(). doBinnedQuery closes the data access
				// that init() just created.
				doBinnedQuery();
				return;
			}
			
			fDataAccess.connect();
			fDataAccess.prepareSelect(fQueryDefinition);
			// This replaces the previous row with one shaped by this query's select list, so
			// values from an earlier query or insert are discarded.
			fRow = fQueryDefinition.getEmptyResultRow();
			
			// Binding happens even with fNoData set, so the statement is fully prepared. The
			// no-data branch then closes without executing, but fRow from the prepared select
			// stays, keeping the field names available.
			String[] valueArray = bindConditionParameters(fDataAccess, fQueryDefinition,
					getRdbms(), getDataSourceTimeZone());
			
			// If we have fNoData set, then we should say that there are no more rows and bail
			if (fNoData)
			{
				fMoreRows = false;
				fWarning = null;
				close();
				return;
			}
			
			// Execute the query
			fQueryTimer.timerStart();
			try
			{
				fDataAccess.execute();
				fWarning = fDataAccess.getWarning();
			}
			finally
			{
				// The timer is stopped in finally so a failed execute is still timed, with its SQL
				// and bound values.
				fQueryTimer.timerStop(fTable.getDataSource(), fDataAccess.getSQL(), valueArray,
						getObjectTable(), getObjectId(), getObjectName());
			}
			
			// This first next() is a lookahead. From here on, fMoreRows means a result row is
			// positioned but not yet copied into fRow. next() copies it and then advances, so
			// hasMore() reports an unread row, not the row just returned.
			fMoreRows = fDataAccess.next();
			if (!fMoreRows)
				close();
		}
		catch (Exception e)
		{
			// Get SQL
			String sql = (fDataAccess == null) ? "SQL Unavailable" : fDataAccess.getSQL();
			
			// The cursor is always closed before rethrowing. Exceptions are then sorted in this
			// order: QueryException with a user message is rethrown as is, DataServerException
			// with a user message is wrapped, and any other RuntimeException is wrapped.
			// Everything else is logged with the SQL and replaced by a generic message.
			close();
			
			// Things that have a useful message, are rethrown as is
			if ((e instanceof QueryException) &&
					!StringUtil.empty(((QueryException)e).getUserMessage()))
				throw (QueryException)e;
			if ((e instanceof DataServerException) &&
					!StringUtil.empty(((DataServerException)e).getUserMessage()))
				throw new QueryException(e);
			
			// All other runtime exceptions
			if (e instanceof RuntimeException)
				throw new QueryException(e);
			
			// Otherwise just log the error and throw a generic
			DataServer.logError(e, "Error in query", sql);
			throw new QueryException("An error occurred while querying the data source: " + e.getMessage(), null);
		}
	}
	
	/**
	 * Clear the select list, loading the table first if there is no select list yet
	 * @throws QueryException table not found
	 */
	public void clearSelectList() throws QueryException
	{
		// The list is fetched again after init because the first lookup returned null.
		SelectList selectList = getSelectList();
		if (selectList == null)
			init();
		
		getSelectList().clear();
	}
	
	/**
	 * Bind the values of the query condition to the data access object
	 * @param dataAccess data access object to bind to
	 * @param queryDefinition query definition holding the condition
	 * @param rdbms relational database type
	 * @param dataSourceTimeZone optional time zone to force time on table, if null will apply system time zone
	 * @return the condition values, or null if there is no condition
	 * @throws QueryException on bind error
	 */
	protected static String[] bindConditionParameters(IDataAccess dataAccess,
			QueryDefinition queryDefinition, String rdbms, TimeZone dataSourceTimeZone) throws QueryException
	{
		// Bind the parameters
		String[] valueArray = null;
		// With no condition, nothing is bound and null is returned.
		if (queryDefinition.getCondition() != null)
		{
			Condition condition = queryDefinition.getCondition();
			valueArray = condition.getValueArray(rdbms, dataSourceTimeZone);
			
			// Get types
			String[] valueTypeArray = condition.getValueTypeArray(rdbms);
			
			// No bind variables for cirro
			if (!StringUtil.nullToBlank(rdbms).equals("cirro"))
			{
				// Values are bound 1-based in condition order. For cirro nothing is bound, but the
				// values are still returned for the timer log.
				for (int i = 0; i < valueArray.length; i++)
					dataAccess.bindStringVariable(i + 1, valueArray[i], valueTypeArray[i]);
			}
		}
		
		return valueArray;
	}
	
	/**
	 * Perform a binned query
	 * @throws QueryException
	 */
	private void doBinnedQuery() throws QueryException
	{
		// This releases the plain data access. From here on, rows and warnings come from
		// fBinnedQuery.
		close();
		fBinnedQuery = new BinnedQuery(fQueryDefinition);
		fBinnedQuery.setObject(getObjectTable(), getObjectId(), getObjectName());
		try
		{
			// The no-data flag is passed on so a binned query honors it too.
			fBinnedQuery.setNoData(fNoData);
			fBinnedQuery.query();
			fRow = fBinnedQuery.getRow();
			fMoreRows = fBinnedQuery.next();
			if (!fMoreRows)
				close();
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
	}
	
	/**
	 * Close any active queries. 
	 */
	public void close()
	{
		// fRow is left alone, so the last loaded values can still be read after close.
		if (fBinnedQuery != null)
		{
			fBinnedQuery.close();
			fBinnedQuery = null;
		}
		if (fDataAccess != null)
		{
			fDataAccess.close();
			fDataAccess = null;
		}
		fMoreRows = false;
	}
	
	/**
	 * Advance the record pointer to the next row and populate the fields
	 * with the data from the underlying data source. 
	 * @return True if a row was loaded
	 * @throws QueryException An error occurred while loading the next row
	 */
	public boolean next() throws QueryException
	{
		if (!fMoreRows)
			return false;
		
		try
		{
			while (fMoreRows)
			{
				if (fBinnedQuery != null)
				{
					fBinnedQuery.setCurrentRowValues();
					fMoreRows = fBinnedQuery.next();
				}
				else
				{
					// Get the current row values
					getCurrentRowFromDataAccess(fRow, fDataAccess, fQueryDefinition);
					fMoreRows = fDataAccess.next();
				}

				// The cursor is closed as soon as the lookahead finds no further row, even when
				// the current row is about to be returned. Its values are already in fRow, and
				// close() leaves fRow alone.
				if (!fMoreRows)
					close();
				
				// Make sure row level roles are OK
				if (fCheckRowLevelRoles && !hasRowLevelRoles())
				{
					// This one didn't work out. Bail if no more rows
					if (!fMoreRows)
						return false;
					continue;
				}
				
				// Make sure row is tagged with the tags
				if (fCheckForTags != null && !hasTags())
				{
					// This one didn't work out. Bail if no more rows
					if (!fMoreRows)
						return false;
					continue;
				}
				
				// We found one! Break out of the while loop
				break;
			}
		}
		catch (Exception e)
		{
			close();
			if (e instanceof QueryException)
				throw (QueryException)e;
			throw new QueryException(e);
		}
		
		// Need to give the current row the ability to track changes...
		setTrackChanges(true);
		return true;
	}
	
	/**
	 * Get the current row of data from the data access object.
	 * 
	 * @param row the row that we're going to populate
	 * @param dataAccess The data access object of the active query
	 * @param queryDefinition query definition whose select list supplies the field aliases
	 * @throws QueryException error generated while setting the row values
	 */
	protected static void getCurrentRowFromDataAccess(Row row, IDataAccess dataAccess, QueryDefinition queryDefinition) throws QueryException
	{
		// The row is cleared first so fields missing from this result do not keep values from the
		// previous row.
		row.clear();
		int colCount = dataAccess.getColumnCount();
		for (int i = 0; i < colCount; i++)
		{
			// If there is a select list, then use the alias, rather than the
			// column.  Makes for readable getValues() and the like.
			String fieldName;
			// Select list items are matched to result columns by position. Item i must correspond
			// to column i + 1.
			if (queryDefinition.getSelectList() != null)
			{
				// Get the alias
				fieldName = queryDefinition.getSelectList().get(i).getAlias();
			}
			else
				fieldName = dataAccess.getColumnName(i + 1);
			
			if (dataAccess.getColumnType(i + 1).equals("varbinary"))
				row.setBinaryValue(fieldName, dataAccess.getColumnBinaryValue(i + 1));
			else
				row.setValue(fieldName, dataAccess.getColumnStringValue(i + 1));
			
			// A formatted value is stored only when the data access supplies one.
			String formatted = dataAccess.getColumnFormattedValue(i + 1);
			if (formatted != null)
				row.setFormattedValue(fieldName, formatted);
		}
	}
	
	/**
	 * Returns true if the query has more rows to read
	 * @return true if there are more rows in the query
	 */
	public boolean hasMore()
	{
		return fMoreRows;
	}
	
	/**
	 * Set a string value in the row
	 * @param fieldName field name to set
	 * @param value value to set
	 * @throws QueryException invalid field name
	 */
	@Override
	public void setValue(String fieldName, String value) throws QueryException
	{
		// Get ready
		init();
		
		// Set the value
		fRow.setValue(fieldName, value);
		
		// Remember that user set the primary key...
		if (fieldName.equals("ds_id"))
			fUserSpecifiedId = true;
	}
	
	/**
	 * Get a value from a field in the row
	 * @param fieldName field name to get
	 * @return the raw value
	 * @throws QueryException invalid field name
	 */
	@Override
	public String getValue(String fieldName) throws QueryException
	{
		return fRow.getValue(fieldName);
	}
	
	/**
	 * @see ds.IRow#getFormattedValue(java.lang.String)
	 */
	@Override
	public String getFormattedValue(String fieldName) throws QueryException
	{
		return fRow.getFormattedValue(fieldName);
	}
	
	/**
	 * @see ds.IRow#getFormattedHTMLValue(java.lang.String)
	 */
	@Override
	public String getFormattedHTMLValue(String fieldName) throws QueryException
	{
		return fRow.getFormattedHTMLValue(fieldName);
	}

	/**
	 * Get a binary value from a field in the row
	 * @param fieldName field name
	 * @return the binary value
	 * @throws QueryException invalid field name
	 */
	@Override
	public byte[] getBinaryValue(String fieldName) throws QueryException
	{
		return fRow.getBinaryValue(fieldName);
	}

	/**
	 * Boolean value from a numeric field in the row 
	 * @param fieldName field name
	 * @return true if non-zero
	 * @throws QueryException field name not found
	 */
	@Override
	public boolean getBooleanValue(String fieldName) throws QueryException
	{
		return fRow.getBooleanValue(fieldName);
	}

	/**
	 * Set the int value of a numeric field in the row
	 * @param fieldName field to set
	 * @param value int value
	 * @throws QueryException field name not found
	 */
	@Override
	public void setIntValue(String fieldName, int value) throws QueryException
	{
		// Get ready
		init();
		
		fRow.setIntValue(fieldName, value);
	}
	
	/**
	 * Get the value from the field in the row, or the default value.
	 * @param fieldName the name of the field
	 * @param defaultValue the default value to return if field or value is missing
	 * @return the current value or the default value
	 * @throws QueryException something weird happened
	 */
	@Override
	public int getIntValue(String fieldName, int defaultValue) throws QueryException
	{
		return fRow.getIntValue(fieldName, defaultValue);
	}
	
	/**
	 * Set a boolean value in the row. Applies only to numeric fields
	 * @param fieldName field to set
	 * @param value true if non-zero
	 * @throws QueryException field name not found
	 */
	@Override
	public void setBooleanValue(String fieldName, boolean value) throws QueryException
	{
		// Get ready
		init();
		
		fRow.setBooleanValue(fieldName, value);
	}
	
	/**
	 * Set a byte array value in the row
	 * @param fieldName field to set
	 * @param data byte array
	 * @throws QueryException field name not found
	 */
	@Override
	public void setBinaryValue(String fieldName, byte[] data) throws QueryException
	{
		// Get ready
		init();
		
		fRow.setBinaryValue(fieldName, data);
	}
	
	/**
	 * Tasks executed when a change is made to the data source...
	 * @param row the row that changed
	 * @throws QueryException whenever
	 */
	private static void onChange(IRow row) throws QueryException
	{
		String tableName = row.getTableDescriptor().getName();

		// Cache of roles depends on having accurate records in these 3 tables
		if (tableName.equals("ds_role_has_role") ||
				tableName.equals("ds_group_member") ||
				tableName.equals("ds_group_has_role"))
			DataServer.flushUserRolesCache();
	}
	
	/**
	 * Set default values for fields that aren't already set
	 * @param row row to set the default values
	 * @throws QueryException field name not found
	 */
	protected static void setDefaultValues(IRow row) throws QueryException
	{
		TableDescriptor td = row.getTableDescriptor();
		FieldDescriptorArray fields = td.getFieldList();
		// A field already present on the row keeps its value, even if it has a default. insert()
		// sets system fields before defaults so ds_id, ds_created and the rest are never replaced
		// by a default.
		for (FieldDescriptor fd : fields)
		{
			// Skip the ones without a default
			if (fd.getDefault() == null)
				continue;
			
			// Skip if we already have this field set
			if (row.hasField(fd.getName()))
				continue;
			
			// Set the value
			row.setValue(fd.getName(), fd.getDefault());
		}
	}
	
	/**
	 * Set any system values such as date created and ds_id
	 * @param row row to set the system values
	 * @param userSpecifiedId True if the user set the ds_id when it came in here
	 * @param overrideTenantSeparation True if we want to override for this particular operation
	 * @throws QueryException field name not found
	 */
	protected static void setSystemFields(IRow row, boolean userSpecifiedId, boolean overrideTenantSeparation) throws QueryException
	{
		// Tables without ds_id get no system fields at all, including no ds_tenant.
		if (row.getTableDescriptor().getField("ds_id") == null)
			return;
			
		// Set a default primary key if we don't already have one
		if (!userSpecifiedId || !row.hasField("ds_id"))
			row.setValue("ds_id", StringUtil.genUUID());
		
		// Get current time
		String currentTime = StringUtil.now();
		// ds_created and ds_updated get the same timestamp on insert. ds_created is written
		// whenever ds_id exists, while the _by fields are written only if the table has them.
		row.setValue("ds_created", currentTime);
		row.setValue("ds_updated", currentTime);
		
		if (row.getTableDescriptor().getField("ds_created_by") != null)
			row.setValue("ds_created_by", getActorName());
		
		if (row.getTableDescriptor().getField("ds_updated_by") != null)
			row.setValue("ds_updated_by", getActorName());
		
		// Set the tenant id if it exists
		setTenant(row, overrideTenantSeparation);
	}
	
	/**
	 * Set database updated system fields. 
	 * These are set whenever an update is made
	 * @param row the row that will be persisted to the database
	 * @throws QueryException record is not yet loaded...
	 */
	public static void setUpdatedInfo(IRow row) throws QueryException
	{
		// Are we suppressing the update time?
		if (row.getSuppressUpdateTime())
			return;
		
		// Don't do anything if there is no ds_updated field
		if (row.getTableDescriptor().getField("ds_updated") == null)
			return;
		
		row.setValue("ds_updated", StringUtil.now());
		if (row.getTableDescriptor().getField("ds_updated_by") != null)
			row.setValue("ds_updated_by", Query.getActorName());
	}
	
	/**
	 * Suppress the update if desired
	 * @param suppressUpdateTime true if we don't want to set the ds_updated and ds_updated_by fields
	 */
	@Override
	public void setSuppressUpdateTime(boolean suppressUpdateTime)
	{
		fRow.setSuppressUpdateTime(suppressUpdateTime);
	}
	
	/**
	 * True if we're suppressing the update time
	 * @return true if we don't want to set the ds_updated and ds_updated_by fields
	 */
	@Override
	public boolean getSuppressUpdateTime()
	{
		return fRow.getSuppressUpdateTime();
	}

	/**
	 * Restrict the query to rows of the user's tenant or rows without a tenant
	 * @throws QueryException on error
	 */
	private void enforceTenantSeparation() throws QueryException
	{
		// Just get out if no ds_tenant field
		if (fQueryDefinition.getUnderlyingTableDescriptor().getField("ds_tenant") == null)
			return;

		// Get out if the tenant separation is being overridden
		if (fOverrideTenantSeparation)
			return;
		
		// Don't do anything if there is no tenant. That would be a system user...
		String userTenant = DataServer.getTenant();
		// A null tenant means a system user, and no tenant filter is added. One specific tenant id
		// is exempt unless the user's limited flag is set. Every other tenant is restricted to its
		// own rows plus rows whose ds_tenant is null.
		if (userTenant == null)
			return;
		
		// Do for everyone except for the one tenant who can see everything, unless that user is limited
		if (!userTenant.equals("505085b4920e4e9baffcc1260db09f65") || DataServer.getUser().getBooleanValue("limited"))
		{
			// Do individual row level check
			addCondition(new LogicalCondition(new PredicateCondition("ds_tenant",
					userTenant), Operator.OR, new PredicateCondition("ds_tenant",
							Operator.IS_NULL)));
		}
	}
	
	/**
	 * Apply company separation to the query
	 */
	private void enforceCompanySeparation() throws QueryException
	{
		// We don't do company separation against system tables
		if (fQueryDefinition.getUnderlyingTableDescriptor().isSystemTable())
			return;

		// Get out if we are intentionally overriding company separation
		if (fOverrideCompanySeparation)
			return;
		
		// Do Company Separation
		new CompanySeparationQuery(this).enforceCompanySeparation();
	}
	
	/**
	 * Set the tenant if possible
	 * @param row the row that will be persisted to the database
	 * @param overrideTenantSeparation True if we want to override for this particular operation
	 * @throws QueryException if user is not found
	 */
	private static void setTenant(IRow row, boolean overrideTenantSeparation) throws QueryException
	{
		// Don't do anything if there is no tenant
		if (row.getTableDescriptor().getField("ds_tenant") == null)
			return;
		
		// Don't do anything if there is no user
		if (DataServer.getUser() == null)
			return;

		// Don't do anything if this is the system_admin here to upgrade the place
		try
		{
			// An admin upgrade, or an admin override, leaves ds_tenant unset.
			// overrideTenantSeparation on its own does not skip this; the user must also be system
			// admin.
			if (DataServer.isSystemAdmin() && DataServer.isUpgrading())
				return;
			
			// Don't do anything if overriding tenant separation for this operation and the user is the system admin
			if (DataServer.isSystemAdmin() && overrideTenantSeparation)
				return;
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
		
		// A user without a tenant leaves ds_tenant unset, the same as a system user.
		String userTenant = DataServer.getTenant();
		if (userTenant == null)
			return;
		
		row.setValue("ds_tenant", userTenant);
	}
	
	/* (non-Javadoc)
	 * @see ds.IRow#getUniqueId()
	 */
	@Override
	public String getUniqueId()
	{
		return fRow.getUniqueId();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ds.IRow#getFieldList()
	 */
	@Override
	public String[] getFieldList()
	{
		return fRow.getFieldList();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ds.IRow#getFieldListWithoutDotWalk()
	 */
	@Override
	public String[] getFieldListWithoutDotWalk()
	{
		return fRow.getFieldListWithoutDotWalk();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ds.IRow#getTableDescriptor()
	 */
	@Override
	public TableDescriptor getTableDescriptor() throws QueryException
	{
		init();
		return fTable;
	}
	
	/**
	 * Add a condition that uses equal. Typically called before query is called
	 * @param keyField field to compare
	 * @param keyValue value for comparison
	 * @throws QueryException table not found
	 */
	public void addCondition(String keyField, String keyValue) throws QueryException
	{
		fQueryDefinition.addCondition(keyField, keyValue);
	}
	
	/**
	 * Set the condition to use for a query.
	 * @param condition the condition for the query
	 */
	public void addCondition(Condition condition)
	{
		fQueryDefinition.addCondition(condition);
	}
	
	/**
	 * Add a condition to the current condition using AND
	 * @param condition condition to add. If current condition is null, then
	 * this condition becomes the current condition
	 */
	public void mergeCondition(Condition condition)
	{
		fQueryDefinition.mergeCondition(condition);
	}
	
	/**
	 * Establish an ascending order by
	 * @param field field to sort by
	 * @throws QueryException Field does not exist
	 */
	public void addOrderBy(String field) throws QueryException
	{
		fQueryDefinition.addOrderBy(field, null, null, "ascending", null);
	}
	
	/**
	 * Establish an order by
	 * @param field column name to order by
	 * @param function function
	 * @param aggregate aggregate value
	 * @param direction direction to be applied
	 * @param label label to be applied
	 * @throws QueryException Field does not exist
	 */
	public void addOrderBy(String field, String function, String aggregate, String direction, String label) throws QueryException
	{
		fQueryDefinition.addOrderBy(field, function, aggregate, direction, label);
	}
	
	/**
	 * Establish an order by
	 * @param field field to sort by
	 * @param direction sort direction
	 * @throws QueryException Field does not exist
	 */
	public void addOrderBy(String field, String direction) throws QueryException
	{
		fQueryDefinition.addOrderBy(field, null, null, direction, null);
	}
	
	/**
	 * Add a field to the select list
	 * @param field name of the field
	 */
	public void addField(String field) throws QueryException
	{
		addField(field, null);
	}
	
	/**
	 * Add a field to the select list with an alias for it
	 * @param field name of the field
	 * @param label label to apply to the field
	 * @return select list item
	 * @throws QueryException field does not exist
	 */
	public SelectListItem addField(String field, String label) throws QueryException
	{
		// init() loads the table descriptor into the query definition before the field is looked
		// up.
		init();
		return fQueryDefinition.addField(field, label);
	}
	
	/**
	 * Associate a label to a field name. The label is used to format the
	 * field and should come from the label property from an existing field
	 * @param fieldName name of the field
	 * @param label label to apply for formatting
	 * @throws QueryException field not found
	 */
	public void setFieldLabel(String fieldName, String label) throws QueryException
	{
		init();
		fQueryDefinition.setFieldLabel(fieldName, label);
	}
	
	/**
	 * Get ready for one or more queries by getting the table descriptor and
	 * populating the row accordingly
	 * @throws QueryException Invalid table name
	 */
	private void init() throws QueryException
	{
		// The descriptor is loaded once per query. The data access is recreated whenever close()
		// or insert() has dropped it. A null data source id means a system table.
		if (fTable == null)
		{
			try
			{
				// A null data source id loads a system table, and getRdbms and
				// getDataSourceTimeZone then use system values.
				if (fDataSourceId == null)
					fTable = DataServer.getSystemTableDescriptor(fTableName);
				else
					fTable = DataServer.getTableDescriptor(fDataSourceId, fTableName);
				
				fRow = new Row(fTable);
				fQueryDefinition.setTableDescriptor(fTable);
			}
			catch (DataServerException e)
			{
				throw new QueryException(e);
			}
		}
		if (fDataAccess == null)
		{
			try
			{
				fDataAccess = new DataAccess().getDataAccess(fTable);
			}
			catch (DataServerException e)
			{
				throw new QueryException(e);
			}
		}
	}
	
	/**
	 * Clear the values in the row
	 */
	@Override
	public void clear()
	{
		fRow.clear();
	}
	
	/**
	 * Set the field name validation flag on the row.
	 * @param validate True to validate field names, false otherwise
	 */
	public void setFieldNameValidation(boolean validate)
	{
		fRow.setFieldNameValidation(validate);
	}
	
	/* (non-Javadoc)
	 * @see ds.IRow#getRow()
	 */
	@Override
	public IRow getRow() throws QueryException
	{
		// The caller gets a copy, so editing it does not change the query's current row.
		return fRow.makeCopy();
	}
	
	/**
	 * Get the row-set associated with the query
	 * @return row set associated with the query
	 * @throws QueryException on error
	 */
	public RowSet getRowSet() throws QueryException
	{
		try
		{
			try
			{
				// Queries that rollup data
				if (fBinnedQuery != null)
					return fBinnedQuery.getRowSet();
				
				// The rows collected start at the next unread row, so rows already returned by
				// next() are not included. The cursor is used up and closed afterwards, and next()
				// then returns false.
				TableDescriptor table = fQueryDefinition.getTableDescriptor().copyWithFields();
				RowSet rows = new RowSet(table);
				rows.copyFormattersFromRow(fRow);
				
				while (next())
				{
					// Each row is a separate copy tied to this row set and the copied descriptor,
					// so later changes to fRow do not affect it.
					Row row = fRow.makeCopy(false);
					row.setRowSet(rows);
					row.setTableDescriptor(table);
					rows.add(row);
				}
				
				return rows;
			}
			catch (DataServerException e)
			{
				throw new QueryException(e);
			}
		}
		finally
		{
			close();
		}
	}
	
	/* (non-Javadoc)
	 * @see ds.IRow#setTrackChanges(boolean)
	 */
	@Override
	public void setTrackChanges(boolean trackChanges)
	{
		fRow.setTrackChanges(trackChanges);
	}
	
	/*
	 * (non-Javadoc)
	 * @see ds.IRow#update()
	 */
	@Override
	public void update() throws QueryException
	{
		if (fRow == null)
			throw new QueryException("Can't update. No current row");
		
		update(fRow);
	}
	
	/**
	 * Persist value changes made to the row
	 * @param row the row that is being updated
	 * @throws QueryException Update operation failed
	 */
	public static void update(IRow row) throws QueryException
	{
		// Figure out what the update fields are
		String[] fieldList = row.getUpdateFieldList();
		// The empty check runs before setUpdatedInfo. Otherwise the ds_updated values it sets
		// could let an update with no real changes go through.
		if (fieldList.length == 0)
			throw new QueryException("Update requested, but no fields are marked as changed");

		setUpdatedInfo(row);
		// The list is read again because setUpdatedInfo has just set ds_updated and ds_updated_by,
		// and those should be written too.
		fieldList = row.getUpdateFieldList();
		
		IDataAccess dataAccess = null;
		try
		{
			dataAccess = new DataAccess().getDataAccess(row.getTableDescriptor());
			dataAccess.connect();
			dataAccess.prepareUpdate(fieldList);
			
			// Parameters are 1-based, and the changed fields come first, with ds_id bound last at
			// length + 1. For example, 3 changed fields bind at 1 to 3 and ds_id at 4.
			for (int i = 0; i < fieldList.length; i++)
			{
				String fieldName = fieldList[i];
				FieldDescriptor field = row.getTableDescriptor().getField(fieldName);
				if (field.getType().equals("varbinary"))
					dataAccess.bindBinaryVariable(i + 1, row.getBinaryValue(fieldName));
				else
					dataAccess.bindStringVariable(i + 1, row.getValue(fieldName), field.getType());
			}
			
			// Bind the ds_id
			dataAccess.bindStringVariable(1 + fieldList.length, row.getUniqueId(), "varchar");
			dataAccess.execute();
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
		finally
		{
			if (dataAccess != null)
				dataAccess.close();
			dataAccess = null;
		}

		// Do what we gotta do when a change record => clear caches
		onChange(row);
	}
	
	/*
	 * (non-Javadoc)
	 * @see ds.IRow#getUpdateFieldList()
	 */
	@Override
	public String[] getUpdateFieldList()
	{
		return fRow.getUpdateFieldList();
	}
	
	/**
	 * Perform the physical delete of the record that matches the unique
	 * id of the row
	 * @param row the row to delete
	 * @throws QueryException Field does not exist
	 */
	public static void delete(IRow row) throws QueryException
	{
		IDataAccess delete = null;
		// Deletion is keyed on ds_id alone, and a row without it is refused before any connection
		// is made.
		String id = row.getValue("ds_id");
		if (id == null)
			throw new QueryException("Can't delete row, missing primary key");

		String[] fields = new String[1];
		fields[0] = "ds_id";
		
		try
		{
			delete = new DataAccess().getDataAccess(row.getTableDescriptor());
			delete.connect();
			delete.prepareDelete(fields);
			delete.bindStringVariable(1, id, "varchar");
			delete.execute();
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
		finally
		{
			if (delete != null)
				delete.close();
		}
		
		// Do what we gotta do when a change record => notify cache...
		onChange(row);
	}
	
	/**
	 * Add a group by to the query
	 * @param fieldName name of the field you want to group by
	 * @param label label to apply to the field
	 * @throws QueryException field not found
	 */
	public void addGroupBy(String fieldName, String label) throws QueryException
	{
		addGroupBy(fieldName, null, label, null, null, false, null);
	}
	
	/**
	 * Add a group by to the query
	 * @param fieldName name of the field you want to group by
	 * @param function any function to be applied against this field
	 * @param label label for the resulting selectListItem
	 * @throws QueryException invalid group by
	 */
	public void addGroupBy(String fieldName, String function, String label) throws QueryException
	{
		addGroupBy(fieldName, function, label, null, null, false, null);
	}
	
	/**
	 * Add a group by to the query
	 * @param fieldName name of the field you want to group by
	 * @param function any function to be applied against this field
	 * @param label label to apply to the field
	 * @param variable optional variable to assign value to
	 * @param binning binning object
	 * @param fillMissingCategories fill any missing categories
	 * @param dataSourceFunction optional data source function
	 * @throws QueryException field not found
	 */
	public void addGroupBy(String fieldName, String function, String label, String variable, Binning binning, boolean fillMissingCategories, DataSourceFunction dataSourceFunction) throws QueryException
	{
		init();
		fQueryDefinition.addGroupBy(fieldName, function, label, variable, binning, fillMissingCategories, dataSourceFunction);
	}
	
	/**
	 * Add a group expression to the query
	 * @param fieldName name of the field you want to aggregate on
	 * @param aggregate Aggregate to be applied
	 * @param label label for the resulting selectListItem
	 * @throws QueryException invalid table field name
	 */
	public void addGroupExpression(String fieldName, String aggregate, String label) throws QueryException
	{
		addGroupExpression(fieldName, aggregate, null, label, null);
	}
	
	/**
	 * Add a group expression to the query
	 * @param fieldName name of the field you want to aggregate on
	 * @param aggregate Aggregate to be applied
	 * @param aggregateOptions options for aggregation
	 * @param label label for the resulting selectListItem
	 * @param variable optional variable for this operation
	 * @throws QueryException invalid table field name
	 */
	public void addGroupExpression(String fieldName, String aggregate, AggregateOptions aggregateOptions, String label, String variable) throws QueryException
	{
		init();
		fQueryDefinition.addGroupExpression(fieldName, aggregate, aggregateOptions, label, variable);
	}
	
	/**
	 * Set the record limit on the query
	 * @param limit maximum number of records to retrieve
	 */
	public void setLimit(int limit)
	{
		fQueryDefinition.setLimit(limit);
	}
	
	/**
	 * Get the limit on the query
	 * @return limit of the query
	 */
	public int getLimit()
	{
		return fQueryDefinition.getLimit();
	}
	
	/**
	 * Set the formatter for a field in the row.
	 * @param fieldName name of the field to format
	 * @param formatter formatter to apply
	 */
	public void setFormatter(String fieldName, Formatter formatter)
	{
		fRow.setFormatter(fieldName, formatter);
	}
	
	/**
	 * Set the formatter for a field in the row.
	 * @param fieldName name of the field to format
	 * @param formatter formatter to apply
	 * @param add add flag passed on to the row
	 */
	public void setFormatter(String fieldName, Formatter formatter, boolean add)
	{
		fRow.setFormatter(fieldName, formatter, add);
	}
	
	/**
	 * @see ds.IRow#compareTo(ds.IRow)
	 */
	@Override
	public int compareTo(IRow otherRow)
	{
		return fRow.compareTo(otherRow);
	}

	/**
	 * True if this row contains the given field.
	 * @return True if this row contains the given field.
	 */
	@Override
	public boolean hasField(String fieldName)
	{
		return fRow.hasField(fieldName);
	}
	
	/**
	 * Get the select list for this query.
	 * @return SelectList for the query, or null if there is none
	 */
	public SelectList getSelectList()
	{
		return fQueryDefinition.getSelectList();
	}
	
	/**
	 * Get the query definition for this query.
	 * @return query definition for this query
	 */
	public QueryDefinition getQueryDefinition()
	{
		return fQueryDefinition;
	}
	
	/**
	 * Add a condition that requires user equal the current user
	 * @throws QueryException user field not found
	 */
	public void addUserCondition() throws QueryException
	{
		addCondition(new PredicateCondition("user", DataServer.getUserDsId()));
	}
	
	/**
	 * Add a condition that requires user is null or equal to the current user
	 * @throws QueryException user field not found
	 */
	public void addUserOrSharedCondition() throws QueryException
	{
		addCondition(new LogicalCondition(new PredicateCondition("user", Operator.IS_NULL), Operator.OR, new PredicateCondition("user", DataServer.getUserDsId())));
	}
	
	/**
	 * Set the field named user to the current user
	 * @throws QueryException user field not found
	 */
	public void setUserValue() throws QueryException
	{
		init();
		fRow.setUserValue();
	}
	
	/**
	 * Get the value for the override tenant separation flag.
	 * @return the overrideTenantSeparation
	 */
	public boolean isOverrideTenantSeparation()
	{
		return fOverrideTenantSeparation;
	}
	
	/**
	 * Set the value for the override tenant separation flag.
	 * @param overrideTenantSeparation is true to override tenant separation
	 */
	public void setOverrideTenantSeparation(boolean overrideTenantSeparation)
	{
		this.fOverrideTenantSeparation = overrideTenantSeparation;
	}
	
	/**
	 * Get the value for the override company separation flag.
	 * @return the overrideCompanySeparation
	 */
	public boolean isOverrideCompanySeparation()
	{
		return fOverrideCompanySeparation;
	}
	
	/**
	 * Set the value for the override company separation flag.
	 * @param overrideCompanySeparation is true to override company separation
	 */
	public void setOverrideCompanySeparation(boolean overrideCompanySeparation)
	{
		this.fOverrideCompanySeparation = overrideCompanySeparation;
	}
	
	/**
	 * Retrieve a row by primary key from the table identified by tableName in the given data source.
	 * @param tableName either a system table or a table in the designated data source
	 * @param dataSourceId id of the data source, or null for system tables
	 * @param key the primary key value
	 * @return the row if one is found, null otherwise
	 * @throws QueryException Don't have privileges or some other reason
	 */
	public static IRow querySingleRow(String tableName, String dataSourceId, String key) throws QueryException
	{
		Query query = new Query(tableName, dataSourceId);
		try
		{
			// Get the primary key name
			TableDescriptor table = DataServer.getTableDescriptor(dataSourceId, tableName);
			String primaryKey = table.getPrimaryKey().getName();
			
			// Run query and return row
			query.addCondition(primaryKey, key);
			query.query();
			if (!query.next())
				return null;
			// The copy stays usable after the query is closed in finally.
			return query.getRow();
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
		finally
		{
			query.close();
		}
	}
	
	/**
	 * Retrieve a row from the table identified by tableName.
	 * @param tableName either a system table or application table
	 * @param key the primary key value
	 * @return the row if one is found, null otherwise
	 * @throws QueryException Don't have privileges or some other reason
	 */
	public static IRow querySingleRow(String tableName, String key) throws QueryException
	{
		return querySingleRow(tableName, null, key);
	}
	
	/**
	 * Delete child records that match a field with an id
	 * @param tableName - the table to delete records from
	 * @param fieldName - the parent id foreign key on the child records
	 * @param id - parent id to match
	 * @throws QueryException
	 */
	public static void deleteChildRecords(String tableName, String fieldName, String id) throws QueryException
	{
		// No data source is given, so this always targets a system table.
		Query query = new Query(tableName);
		query.addCondition(fieldName, id);
		query.deleteAll();
	}
	
	/**
	 * Remove the order by
	 */
	public void removeOrderBy()
	{
		fQueryDefinition.removeOrderBy();
	}
	
	/**
	 * Set whether all data points should be returned
	 * @param allDataPoints true if all data points
	 */
	public void setAllDataPoints(boolean allDataPoints)
	{
		fQueryDefinition.setAllDataPoints(allDataPoints);
	}
	
	/**
	 * Get field descriptor for a field in the context of this query object
	 * @param fieldName name of the field
	 * @return field descriptor
	 * @throws QueryException on error
	 */
	public FieldDescriptor getFieldDescriptor(String fieldName) throws QueryException
	{
		return fQueryDefinition.getFieldDescriptor(fieldName);
	}
	
	/**
	 * Get the RDBMS for this particular query. We could be doing this for a system query or for any dataSourceId
	 */
	private String getRdbms() throws DataServerException
	{
		// OK for null data source id
		if (fDataSourceId == null)
			return DataServer.getSystemRdbms();
		
		// Get RDBMS off of the table
		return fTable.getDataSourceDescriptor().getRdbms();
	}
	
	/**
	 * @return the time zone of the active dataSourceDescriptor, or null for system queries.
	 */
	private TimeZone getDataSourceTimeZone() throws DataServerException
	{
		// A null zone tells bindConditionParameters to apply the system time zone. Otherwise
		// fTable must already be loaded by init().
		return fDataSourceId == null ? null : fTable.getDataSourceDescriptor().getTimeZoneObject();
	}

    /**
     * Return the name of the actor performing the action, taken from the current user.
     * @return name to put in ds_created_by and ds_updated_by, or "system" if there is no user
     * @throws QueryException exception fetching user data
     */
    private static String getActorName() throws QueryException
    {
    	IRow user = DataServer.getUser();
        // With no current user, the actor is recorded as "system".
        if (user == null)
            return "system";
        
        return getActorName(user);
    }

    /**
     * Return a display name for the given user built from first name, last name and email.
     * Falls back to the user id if none of these are set.
     * @return name textually associated with the given user. Max of 256 characters
     */
    public static String getActorName(IRow user) throws QueryException
    {

        String firstName = user.getValue("first_name");
        String lastName = user.getValue("last_name");
        String email = user.getValue("email");

        // This builds "F L (E)" from first name F, last name L and email E. With no name, the
        // email appears without parentheses. With only a first name, "F " becomes "F" once the
        // trailing space is removed.
        String ret = "";
        if (!StringUtil.empty(firstName))
            ret += firstName + " ";
        if (!StringUtil.empty(lastName))
            ret += lastName + " ";
        if (!StringUtil.empty(email))
        {
            // Put in parens if we had a name
            boolean hasName = !StringUtil.empty(ret);
            ret += (hasName ? "(" : "") + email + (hasName ? ")" : "");
        }

        // Take off the trailing space
        if (ret.endsWith(" "))
            ret = ret.substring(0, ret.length() - 1);

        // Pare to 256
        if (ret.length() > 256)
            ret = ret.substring(0, 256);

        // If first name, last name and email are all empty, user_id is used instead.
        if (ret.length() == 0)
            ret = user.getValue("user_id");

        return ret;
    }

	/**
	 * Warning, as returned by the data source, if any
	 * @return warning returned by the data source upon query or null if
	 * there was no warning or if no query has occurred
	 */
	public String getWarning()
	{
		// A binned query reports its own warning.
		if (fBinnedQuery != null)
			return fBinnedQuery.getWarning();
		return fWarning;
	}
	
	/**
	 * @return True if this row is visible to the current user based on the
	 * read roles field. If there is no read roles value, then return true. Note that this
	 * does not impact rows based on tenant or company.
	 * @throws DataServerException some problem determining user visibility
	 */
	private boolean hasRowLevelRoles() throws DataServerException
	{
		return hasRowLevelRoles(this);
	}
	
	/**
	 * @return True if this row is visible to the current user based on the
	 * read roles field. If there is no read roles value, then return true. Note that this
	 * does not impact rows based on tenant or company.
	 * @throws DataServerException some problem determining user visibility
	 */
	public static boolean hasRowLevelRoles(IRow row) throws DataServerException
	{
		// Check to see if we have any value set. :)
		String readRoles = row.getValue("read_roles");
		// An empty read_roles value makes the row visible to everyone. Otherwise the user needs
		// one of the listed roles, or tenant_admin.
		if (StringUtil.empty(readRoles))
			return true;
		
		// Let's see if the user has one of the roles. Tenant admins can see the row too
		return DataServer.userHasRole(readRoles) || DataServer.userHasRole("tenant_admin");
	}
	
	/**
	 * Apply filter to see if this row is tagged with the tags in this query
	 * @return True if the row's tags match fCheckForTags
	 * @throws QueryException on error
	 */
	private boolean hasTags() throws QueryException
	{
		// Make sure we are tagged with the tags
		String tags = getValue("tags");
		// The current row's tags field is matched against the requested tags. The all flag decides
		// whether every tag or just one must match.
		return StringUtil.matchTags(fCheckForTags, tags, fCheckForTagsAll);
	}
	
	/**
	 * Set to true if we need to check for row level roles
	 * @param checkRowLevelRoles True if the query should check row level roles
	 */
	public void setCheckRowLevelRoles(boolean checkRowLevelRoles)
	{
		fCheckRowLevelRoles = checkRowLevelRoles;
	}
	
	/**
	 * Set the tags that rows must be tagged with
	 * @param tags list of tags I want to see
	 * @param all True if I want to demand all of the tags, false if I can see as little as one
	 */
	public void setCheckForTags(String tags, boolean all)
	{
		fCheckForTags = tags;
		fCheckForTagsAll = all;
	}
	
	/**
	 * These identifiers are passed to the query timer and to binned queries, so they must be set
	 * before query().
	 */
	public void setObject(String objectTable, String objectId, String objectName)
	{
		fObjectTable = objectTable;
		fObjectId = objectId;
		fObjectName = objectName;
	}
	
	/**
	 * @return the objectTable
	 */
	public String getObjectTable()
	{
		return fObjectTable;
	}

	/**
	 * @return the objectId
	 */
	public String getObjectId()
	{
		return fObjectId;
	}

	/**
	 * @return the objectName
	 */
	public String getObjectName()
	{
		return fObjectName;
	}
	
	/**
	 * @param noData True if the query does NOT want to retrieve ANY data.
	 * The query is still prepared, so the column names and table descriptor are available.
	 */
	public void setNoData(boolean noData)
	{
		fNoData = noData;
	}
	
}
