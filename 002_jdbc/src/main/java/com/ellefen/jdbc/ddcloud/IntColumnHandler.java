/*
 * Writes one int column value into a message. A value equal to the last one this handler wrote,
 * with no null in between, becomes a single unchanged marker; otherwise it is written as type code
 * plus value. Because the comparison state lives in the handler across calls, one instance has to
 * see one column's values in row order.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class IntColumnHandler extends ValueWriter
{
	
	final static int TYPE_CODE = 4;
//----------------------------------------------------------------------------------
	// Fields
//----------------------------------------------------------------------------------

	private int lastValue;
	
//----------------------------------------------------------------------------------
	// Construction
//----------------------------------------------------------------------------------

	IntColumnHandler(DDCloudImplConnection connection)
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
				int value = data.getInt(connection.exceptions); 
				// lastNull is checked first because lastValue is stale after a null: the values 7,
				// null, 7 write 7 in full both times.
				if (lastNull || value != lastValue)
				{
					writer.writeByte(TYPE_CODE);
					lastValue = value;
					writer.writeInt(lastValue);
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
