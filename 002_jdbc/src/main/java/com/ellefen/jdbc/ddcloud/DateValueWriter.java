/*
 * Writes one date column value per call to a MessageWriter: a null marker, an unchanged marker
 * when the value equals the last non-null date sent, or the full encoded date. lastDate and the
 * inherited lastNull carry this state from row to row.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;

/**
 * Writes date values as DateResponse reads them: length 4, a two-byte year, the month (1-12) and
 * the day, in the default time zone.
 */
class DateValueWriter extends ValueWriter
{
	final static int TYPE_CODE = 4;

	private Date lastDate;

	DateValueWriter(DDCloudImplConnection connection)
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
				Date value = data.getDate(connection.exceptions);
				// lastDate starts null and Date.equals(null) is false, so the first non-null value
				// is always written in full.
				if (lastNull || !value.equals(lastDate))
				{
					LocalDate date = value.toLocalDate();
					writer.writeByte(TYPE_CODE);
					writer.writeShort(date.getYear());
					writer.writeByte(date.getMonthValue());
					writer.writeByte(date.getDayOfMonth());
					// The reference value changes only after all four writes succeed, so an
					// IOException part-way leaves the previous date as the one compared against.
					lastDate = value;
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
