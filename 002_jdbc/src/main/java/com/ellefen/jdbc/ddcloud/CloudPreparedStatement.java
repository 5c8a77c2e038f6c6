/*
 * Runs a prepared or plain SQL statement through a CloudExecutor and passes its results to the
 * base statement layer. execute and executeBatch build one ValueWriter per parameter from the
 * first parameter set and hand the writers to the executor. Both retry once after a reconnect when
 * one of two error codes comes back. Results, update counts, columns and parameter descriptions
 * are read back from the executor's rowBuffer, columns and updateCount fields. describeColumns and
 * describeParameters may run the executor's execute(sql) to get descriptions before any real
 * execution.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.DataValue;
import com.ellefen.jdbc.ddcloudbase.BaseImplConnection;
import com.ellefen.jdbc.ddcloudbase.BaseImplStatement;
import com.ellefen.jdbc.ddcloudbase.BaseResultSetMetaData;
import com.ellefen.jdbc.ddcloudbase.BasicResultSetMetaData;
import com.ellefen.jdbc.ddcloudbase.ParameterMetadata;
import com.ellefen.jdbc.ddcloudbase.ParameterDescriptor;
import com.ellefen.jdbc.ddcloudbase.ResultRow;
import com.ellefen.jdbc.ddcloudbase.StatementInfo;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

public class CloudPreparedStatement extends BaseImplStatement
{
	final static int DEFAULT_FLAG = 1;
	
	/**
	 * Holds rowBuffer, columns and updateCount, which the getters read. It is also shared with
	 * result set metadata through attachMetaData and createResultSetMetaData.
	 */
	private CloudExecutor cloudStatement;
	final DDCloudImplConnection connection;
	/**
	 * execute sets this to 2 on success and 3 otherwise; getResultState hands it out once and then
	 * resets it to 1.
	 */
	private int resultState;
	/**
	 * Set by setParameterized. When true, execute sends values through executePrepared instead of
	 * executeScroll.
	 */
	private boolean hasParamDescriptor;
	/**
	 * Cached on the first describeParameters call, so execute(sql) runs only once to get the
	 * descriptions.
	 */
	private ParameterMetadata[] paramDescriptors;
	/**
	 * The execute type from StatementInfo. Value 1 is passed to the executor as a flag and makes
	 * executeBatch refuse to run.
	 */
	private int mode;
	private String sql;
	private int[] updateCounts;

	CloudPreparedStatement(DDCloudImplConnection connection)
	{
		this.connection = connection;
		this.cloudStatement = new CloudExecutor(connection);
	}
	
	@Override
	public void initialize(StatementInfo stmtInfo) throws SQLException
	{
		super.initialize(stmtInfo);
		// mode and sql must be set here before execute, executeBatch or the describe methods run,
		// because they all read them.
		mode = stmtInfo.getExecuteType();
		sql = stmtInfo.getSql();
	}

	@Override
	public void setParameterized() throws SQLException
	{
		hasParamDescriptor = true;
	}

	@Override
	public boolean canPrepare()
	{
		return true;
	}

	@Override
	public void execute() throws SQLException
	{
		int timeout = getQueryTimeout();

		boolean success;

		// A second pass happens only when the catch block reconnects. Success breaks out and any
		// other error is rethrown, so at most two attempts are made.
		for(int failoverCount = 0; ; failoverCount += 1)
		{
			try
			{
				if(hasParamDescriptor)
				{
					// Only the first parameter set is read here; its descriptors choose each
					// parameter's writer.
					ParameterDescriptor paramDesc =
						(ParameterDescriptor)parameterSets.get(0);

					ValueWriter[] valueWriters = createValueWriters(paramDesc);

					success = cloudStatement.executePrepared(
						sql,
						cursorType,
						timeout,
						paramDesc,
						valueWriters,
						mode == 1);
				}
				else
				{
					success = cloudStatement.executeScroll(sql, cursorType, timeout, mode == 1, false);
				}
				
				if(success)
				{
					resultState = 2;
				}
				else
				{
					resultState = 3;
				}

				// The warning is added only when a retry succeeded, and it carries the reconnect
				// count, which is 1 here.
				if(failoverCount > 0)
				{
					warnings.addWarning(18006, new String[]{failoverCount + ""});
				}

				break;
			}
			catch(SQLException sqe)
			{
				int err = sqe.getErrorCode();
				
				// these errors allow a single retry after a failover login
				if((err==222206013 || err==222206026) && failoverCount<1)
				{
					connection.logger.config("Attempting failover login");
					// The flag is true only for the second error code. Warning 18007 is queued
					// before the loop tries again.
					connection.reconnect(err==222206026);
					warnings.addWarning(18007);
				}
				else
				{
					throw sqe;
				}
			}
		}
	}

	@Override
	public int[] getUpdateCounts()
	{
		return updateCounts;
	}

	@Override
	public void executeBatch() throws SQLException, BatchUpdateException
	{
		// For execute type 1, batches are refused with error 6053 before anything is sent.
		if(mode == 1)
		{
			throw
				connection.exceptions.create(
					6053);
		}

		// A null or empty list of sets gives an empty update-count array without calling the
		// executor.
		int batchSize = parameterSets==null?0:parameterSets.size();

		for(int failoverCount = 0; ; failoverCount += 1)
		{
			try
			{
				if(batchSize == 0)
				{
					updateCounts = new int[0];
					break;
				}
				else
				{	
					ParameterDescriptor paramDesc =
						(ParameterDescriptor)parameterSets.get(0);

					ValueWriter[] valueWriters = createValueWriters(paramDesc);

					// Every parameter set goes to the executor, but the writers are typed from the
					// first set only.
					updateCounts =
						cloudStatement.executeBatch(
							sql,
							parameterSets,
							valueWriters
						);

					if(failoverCount > 0)
					{
						warnings.addWarning(18006, new String[]{failoverCount + ""});
					}

					break;
				}
			}
			catch(SQLException sqe)
			{
				int err = sqe.getErrorCode();
				
				// these errors allow a single retry after a failover login
				if((err==222206013 || err==222206026) && failoverCount<1)
				{
					connection.logger.config("Attempting failover login");
					connection.reconnect(err==222206026);
					warnings.addWarning(18007);
				}
				else
				{
					throw sqe;
				}
			}
		}
	}

	@Override
	public ResultRow getResultRow() throws SQLException
	{
		// Returns null while the executor has no row buffer.
		return cloudStatement.rowBuffer!=null?cloudStatement.rowBuffer.rowSet:null;
	}

	@Override
	public BaseResultSetMetaData getResultSetMetaData() throws SQLException
	{
		BasicResultSetMetaData rd = null;
		if(cloudStatement.rowBuffer!=null)
		{
			rd = new BasicResultSetMetaData(cloudStatement.rowBuffer.rowSet);
		}
		
		return rd;
	}

	@Override
	public void setAcceptSize(int acceptSize) throws SQLException
	{
		// Stored on the connection object, not on this statement.
		connection.acceptSize = acceptSize;
	}

	@Override
	public int getResultState() throws SQLException
	{
		// Read-once: calling again without a new execute returns 1.
		int ret = resultState;

		resultState = 1;

		return ret;
	}

	/**
	 * The cast throws ClassCastException unless rd is a CloudResultSetMetaData.
	 */
	@Override
	public void attachMetaData(BaseResultSetMetaData rd) throws SQLException
	{
	    ((CloudResultSetMetaData)rd).cloudStatement = cloudStatement;
	}

	@Override
	public BaseResultSetMetaData createResultSetMetaData() throws SQLException
	{
		CloudResultSetMetaData result = new CloudResultSetMetaData(connection);

		result.cloudStatement = cloudStatement;

		return result;
	}

	@Override
	public ResultRow describeColumns(ResultRow rs) throws SQLException
	{
		// A new row is built from the executor's columns when describeMode is 0 or no row was
		// given; otherwise the caller's row is returned as it came in.
		if(describeMode==0 || rs == null)
		{	
			// With no columns yet, the statement is run through execute(sql) before the columns
			// are read.
			if(cloudStatement.columns.length == 0)
			{
				cloudStatement.execute(sql);
			}
			
			ResultRow dataRow = new ResultRow();
			
			for(int i=0; i<cloudStatement.columns.length; i++)
			{
				ColumnInfo cd = cloudStatement.columns[i];
		
				dataRow.addColumn(cd);
			}
			
			return dataRow;
		}
		else
		{
			return rs;
		}
	}

	@Override
	public void describeParameters(ParameterDescriptor params) throws SQLException
	{
		if(paramDescriptors == null)
		{
			paramDescriptors = cloudStatement.execute(sql);
		}
		
		for(int i=0; i<paramDescriptors.length; i++)
		{
			// Descriptors are set by their 0-based position.
			params.setDescriptor(i, paramDescriptors[i]);
		}
	}

	@Override
	public int getUpdateCount() throws SQLException
	{
		return cloudStatement.updateCount;
	}

	@Override
	public void clearResults() throws SQLException
	{
		cloudStatement.clear();
	}

	/**
	 * New writers are made on each call, one per parameter in order, so each writer's repeat-value
	 * state starts over for every execution.
	 */
	final private ValueWriter[] createValueWriters(ParameterDescriptor paramDesc)
		throws SQLException
	{
		int columnCount = paramDesc.getCount();

		ValueWriter[] valueWriters = new ValueWriter[columnCount];

		for(int i=0; i<columnCount; i++)
		{
			valueWriters[i] = createValueWriter(i+1, paramDesc);
		}

		return valueWriters;
	}

	final private ValueWriter createValueWriter(
			int columnIndex,
			ParameterDescriptor paramDesc)
		throws SQLException
	{
		// Both descriptors are looked up by 1-based index, and either may be null.
		final DataValue inFormalDesc = paramDesc.getParameter(columnIndex);
		final DataValue inActualDesc = paramDesc.getActualDescriptor(columnIndex);

		final boolean haveFormal = inFormalDesc != null;
		final boolean haveActual = inActualDesc != null;

		// storage format tells which of the two descriptors are present
		final int fillerFormat;

		if (haveFormal) {
			if (haveActual) {
				fillerFormat = 2;
			}
			else {
				fillerFormat = 1;
			}
		}
		else if (haveActual) {
			fillerFormat = 4;
		}
		else {
			fillerFormat = 0;
		}
		
		int columnType;
		// The actual descriptor's type wins when it is present; otherwise the formal type is used.
		if (haveActual) {
			columnType = inActualDesc.sqlType;
		}
		else {
			columnType = inFormalDesc.sqlType;
		}
		
		ValueWriter outColumn = null;
		
		switch(columnType)
		{
			case -16:
			case -10:
			case -1:
			case 2005:
			case 2011:
			{
				// All of these codes are sent as type -1 through CharacterColumnHandler.
				columnType = -1;
				outColumn = new CharacterColumnHandler(connection);

				break;
			}

			case -15:
			case -9:
			case -8:
			case 1:
			case 12:
			{
				// values at or above the configured length are sent as long data
				if(inFormalDesc != null)
				{
					// Only the formal descriptor's value is tested. Example: with getIntValue(31)
					// at 100, a 150-character value switches to type -1 and
					// CharacterColumnHandler, while a 20-character or null value uses
					// StringColumnHandler.
					DataValue value = inFormalDesc.getValue();

					if(value != null && !value.isNull()
						&& value.getString(-1, connection.exceptions).length()
							>= connection.connectionProperties.getIntValue(31))
					{
						columnType = -1;
						outColumn = new CharacterColumnHandler(connection);

						// This break leaves the switch and skips the StringColumnHandler
						// assignment below.
						break;
					}
				}

				outColumn = new StringColumnHandler(connection);

				break;
			}

			case -7:
			case 16:
			{
				outColumn = new BooleanValueWriter(connection);

				break;
			}

			case -6:
			{
				outColumn = new ByteValueWriter(connection);

				break;
			}

			case -5:
			{
				outColumn = new LongColumnHandler(connection);

				break;
			}

			case -4:
			case 2004:
			{
				// These codes are normalized to -4 for BytesColumnHandler.
				columnType = -4;
				outColumn = new BytesColumnHandler(connection);

				break;
			}

			case -3:
			case -2:
			{
				// values at or above the configured length are sent as long data
				if(inFormalDesc != null)
				{
					DataValue value = inFormalDesc.getValue();

					// This is the same threshold test as for strings, using getIntValue(32)
					// against the byte length.
					if(value != null && !value.isNull()
						&& value.getBytes(-1, connection.exceptions).length
							>= connection.connectionProperties.getIntValue(32))
					{
						columnType = -4;
						outColumn = new BytesColumnHandler(connection);

						break;
					}
				}

				outColumn = new ByteArrayValueWriter(connection);

				break;
			}

			case 2:
			case 3:
			{
				outColumn = new DecimalValueWriter(connection);

				break;
			}

			case 4:
			{
				outColumn = new IntColumnHandler(connection);

				break;
			}

			case 5:
			{
				outColumn = new ShortColumnHandler(connection);

				break;
			}

			case 6:
			case 7:
			{
				outColumn = new FloatColumnHandler(connection);

				break;
			}

			case 8:
			{
				outColumn = new DoubleValueWriter(connection);

				break;
			}

			case 91:
			{
				outColumn = new DateValueWriter(connection);

				break;
			}

			case 92:
			{
				outColumn = new TimeColumnHandler(connection);

				break;
			}

			case 93:
			{
				// Type 93 is sent as 2100.
				columnType = 2100;
				outColumn = new TimestampColumnHandler(connection);

				break;
			}

			default:
			{
				// Any code not listed fails with error 6022, so outColumn is never null at the
				// setters below.
				throw
					connection.exceptions.create(
						6022);
			}
		}

		// The writer is a ColumnDescriptor and keeps the normalized type and the
		// descriptor-presence format.
		outColumn.setSqlType(columnType);
		outColumn.setStorageFormat(fillerFormat);
		
		return outColumn;
	}
}
