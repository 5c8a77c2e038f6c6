/*
 * Writes one short column value into a message. It emits the type code and the value when the
 * value differs from the last one written or follows a null, and an unchanged marker otherwise.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class ShortColumnHandler extends ValueWriter
{
	/**
	 * Sent as the leading byte of every value this handler writes in full.
	 */
	final static int TYPE_CODE = 2;
//----------------------------------------------------------------------------------
	// Fields
//----------------------------------------------------------------------------------

	private short lastValue;
	
//----------------------------------------------------------------------------------
	// Construction
//----------------------------------------------------------------------------------

	ShortColumnHandler(DDCloudImplConnection connection)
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
				// A null leaves lastValue as it was; lastNull alone makes the next value count as
				// changed.
				writer.writeNull();
				lastNull = true;
			}
			else
			{
				short value = data.getShort(connection.exceptions); 
				// Both operands are shorts promoted to int, so the comparison is exact: 3, 3, 4
				// gives full, unchanged, full.
				if (lastNull || value != lastValue)
				{
					writer.writeByte(TYPE_CODE);
					lastValue = value;
					writer.writeShort(value);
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
