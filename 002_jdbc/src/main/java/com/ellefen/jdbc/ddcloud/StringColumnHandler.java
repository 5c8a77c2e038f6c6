/*
 * Writes one string column value into a message. It sends the full string when it differs from the
 * previous non-null string, and a string-specific unchanged marker otherwise. Nulls use
 * writeNullData and set lastNull, so the following string is sent in full.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class StringColumnHandler extends ValueWriter
{
//----------------------------------------------------------------------------------
	// Fields
//----------------------------------------------------------------------------------

	private String lastValue;
	
//----------------------------------------------------------------------------------
	// Construction
//----------------------------------------------------------------------------------

	StringColumnHandler(DDCloudImplConnection connection)
	{
		super(connection);
	}

//----------------------------------------------------------------------------------
	// Implementation of inherited method
//----------------------------------------------------------------------------------

	@Override
	final void writeValue(DataValue data, MessageWriter writer, CloudExecutor u) throws SQLException
	{
		try
		{
			if (data.isNull())
			{
				writer.writeNullData();
				lastNull = true;
			}
			else
			{
				String value = data.getString(-1, connection.exceptions); 
				// The length test is a cheap early exit before the full equals. "ab" then "abc"
				// differ by length alone, while "ab" then "ab" reaches equals and yields the
				// unchanged marker.
				if (lastNull || value.length() != lastValue.length() || !value.equals(lastValue))
				{
					lastValue = value;
					writer.writeString(value);
					lastNull = false;
				}
				else
					writer.writeUnchangedString();
			}
		}
		catch (IOException e)
		{
			throw connection.exceptions.create(e);
		}
	}
}
