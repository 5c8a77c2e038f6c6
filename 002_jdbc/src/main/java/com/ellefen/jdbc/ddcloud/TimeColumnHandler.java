/*
 * Writes one time column value into a message as a type code followed by hours, minutes and
 * seconds. When the value equals the previous non-null time this handler wrote, an unchanged
 * marker is written instead.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Time;

class TimeColumnHandler extends ValueWriter
{
	final static int TYPE_CODE = 3;

//----------------------------------------------------------------------------------
	// Fields
//----------------------------------------------------------------------------------

    private Time lastTime;

//----------------------------------------------------------------------------------
	// Construction
//----------------------------------------------------------------------------------

	TimeColumnHandler(DDCloudImplConnection connection)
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
				Time value = data.getTime(connection.exceptions); 
				// Time.equals compares the full millisecond value, so two times with the same
				// hours, minutes and seconds but different milliseconds are both written in full.
				// When lastTime is still null, equals returns false.
				if (lastNull || !value.equals(lastTime))
				{
					writer.writeByte(TYPE_CODE);
					// These getters read the time in the JVM's default time zone, and each fits in
					// one byte.
					writer.writeByte(value.getHours());
					writer.writeByte(value.getMinutes());
					writer.writeByte(value.getSeconds());
					lastTime = value;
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
