package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Writes double values: a full value only when it differs from the previous row's, otherwise an
 * "unchanged" marker.
 */
class DoubleValueWriter extends ValueWriter
{
	/**
	 * Type code 8 precedes the eight-byte double payload.
	 */
	final static int TYPE_CODE = 8;

	private double lastValue;

	DoubleValueWriter(DDCloudImplConnection connection)
	{
		super(connection);
	}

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
				double value = data.getDouble(connection.exceptions);
				if (lastNull || value != lastValue)
				{
					writer.writeByte(TYPE_CODE);
					lastValue = value;
					writer.writeDouble(value);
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
