/*
 * Writes one float column value into a message, sending only a marker when it repeats the previous
 * non-null value from this handler. A null writes a null marker and sets lastNull, which forces
 * the next non-null value to be written in full.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class FloatColumnHandler extends ValueWriter
{
	final static int TYPE_CODE = 4;
	
	private float lastValue;

	
//----------------------------------------------------------------------------------
	// Construction
//----------------------------------------------------------------------------------

	FloatColumnHandler(DDCloudImplConnection connection)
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
				writer.writeNull();
				lastNull = true;
			}
			else
			{
				float value = data.getFloat(connection.exceptions); 
				// The values 1.5, 1.5, null, 1.5 produce full, unchanged, null, full. A NaN never
				// equals lastValue, so it is always written in full.
				if (lastNull || value != lastValue)
				{
					writer.writeByte(TYPE_CODE);
					lastValue = value;
					writer.writeFloat(lastValue);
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
