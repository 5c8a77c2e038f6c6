/*
 * Writes one timestamp column value into a message in one of two forms, chosen by whether the
 * nanosecond part is zero. When both millis and nanos match the previous non-null value, an
 * unchanged marker is written instead. The constructor sets precision 29 and scale 9 for the
 * column.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;
import com.ellefen.jdbc.ddcloudbase.DateTimeValue;

import java.io.IOException;
import java.sql.SQLException;

class TimestampColumnHandler extends ValueWriter
{
//----------------------------------------------------------------------------------
	// Fields
//----------------------------------------------------------------------------------

	private long lastMillis;
	private int lastNanos;
	
//----------------------------------------------------------------------------------
	// Construction
//----------------------------------------------------------------------------------

	TimestampColumnHandler(DDCloudImplConnection connection)
	{
		super(connection);
		setPrecision(29);
		setScale(9);	// 19 chars for date + '.' + at most 9 digits 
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
				DateTimeValue value = data.getTimestamp(connection.exceptions);
				long millis = value.getMillis();
				int nanos = value.getNanos();
				// Both parts must match, because two values can share millis and differ only in
				// nanos.
				if (lastNull || millis != lastMillis || nanos != lastNanos)
				{
					// Code 8 is followed by the millis alone; code 12 adds the nanos as an int, so
					// a value with nanos 0 skips that field.
					if (nanos == 0)
					{
						writer.writeByte(8);
						writer.writeLong(millis);
					}
					else	
					{
						writer.writeByte(12);
						writer.writeLong(millis);
						writer.writeInt(nanos);
					}
					// Both parts are stored whichever form was written, so the next comparison
					// sees both.
					lastMillis = millis;
					lastNanos = nanos;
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
