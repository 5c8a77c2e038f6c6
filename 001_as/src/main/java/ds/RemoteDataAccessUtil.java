package ds;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads lines from data agent responses, stripping out DEBUG messages.
 */
public class RemoteDataAccessUtil implements IConstants
{
	private String fSQL;
	private String fVersion;
	
	public String readLine( BufferedReader bufferedReader) throws IOException, DataServerException
	{
		String line = bufferedReader.readLine();
		if( line == null)
		{
			return null;
		}
		else if( line.startsWith( "DEBUG:"))
		{
			if( line.startsWith( "DEBUG: SQL: "))
			{
				fSQL = line.substring( "DEBUG: SQL: ".length());
			}
			DataServer.logDebug( line.substring( "DEBUG:".length()));
			return readLine( bufferedReader);
		}
		else if( line.startsWith( "VERSION:"))
		{
			fVersion = line.substring( "VERSION:".length()).trim();
			return readLine( bufferedReader);
		}
		else if( line.startsWith( "USER ERROR:"))
		{
			throw new DataServerException( "Agent returned error message: " + line.substring( "USER ERROR:".length()), null);
		}
		else if( line.startsWith( "ERROR:"))
		{
			DataServer.logError( line);
			throw new DataServerException( "Agent returned error message: " + line.substring( "ERROR:".length()));
		}
		return line;
	}
	
	/**
	 * As a little hack, we store the last SQL statement read
	 * 
	 * @return the last SQL statement read, or blank
	 */
	public String getSQL()
	{
		return StringUtil.nullToBlank( fSQL);
	}
	
	/**
	 * @return data agent version
	 */
	public String getVersion()
	{
		return fVersion;
	}
	
	/**
	 * Convenience method for reading the header line, which must be the first
	 * line of any data representation
	 */
	public String[] readHeaderLineFields(BufferedReader bufferedReader) throws IOException, DataServerException
	{
		String header = this.readLine( bufferedReader);
		if( header == null)
		{
			throw new QueryException( "RemoteDataAccess: headers missing from query results");
		}
		return StringUtil.splitCSV( header);
	}
	
	/**
	 * Strip any multi-column FK select statements out of the default FK query results
	 * 
	 * @param rowSet
	 * @return rowSet where multi-column FKs are removed
	 * @throws QueryException 
	 */
	public static RowSet removeMultiColumnFK( RowSet rowSet) throws QueryException
	{
		RowSet rowSet2 = new RowSet( rowSet.getTableDescriptor());
		boolean removing = false;
		for( int i=0; i<rowSet.size(); i++)
		{
			IRow row = rowSet.getRow( i);
			int position = Integer.parseInt( row.getValue( "position"));
			if( removing)
			{
				if( position == 1)
				{
					removing = false;
				}
			}
			else
			{
				if( position > 1)
				{
					removing = true;
				}
				else
				{
					rowSet2.add( row);
				}
			}
		}
		return rowSet2;
	}
}
