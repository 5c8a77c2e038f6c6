/*
 * Writes one long column value into a message, replacing a repeat of the previous non-null value
 * with an unchanged marker. The comparison state, lastValue plus the shared lastNull flag, is kept
 * in the handler. So one instance serves one column and must see its rows in order.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class LongColumnHandler extends ValueWriter
{
	final static int TYPE_CODE = 8;
//----------------------------------------------------------------------------------
	// Fields
//----------------------------------------------------------------------------------

    private long lastValue;

//----------------------------------------------------------------------------------
	// Construction
//----------------------------------------------------------------------------------

	LongColumnHandler(DDCloudImplConnection connection)
	{
		super(connection);
		setExactNumeric(true);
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
				writer.writeNull();
				lastNull = true;
			}
			else
			{
				long value = data.getLong(connection.exceptions); 
				// The values 10, 10, 11 write code 8 with 10, then unchanged, then code 8 with 11.
				// A null between the two 10s would force the second 10 to be sent in full.
				if (lastNull || value != lastValue)
				{
					writer.writeByte(TYPE_CODE);
					lastValue = value;
					writer.writeLong(lastValue);
					lastNull = false;
				}
				else
					writer.writeUnchanged();
			}
		}
		catch (IOException e)
		{
			throw connection.exceptions.create(e);
		}
	}
}
