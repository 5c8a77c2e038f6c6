package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Writes decimal values as DecimalResponse reads them: a length byte, the scale byte, then the
 * unscaled value in big-endian two's complement. A repeat of the previous value is sent as an
 * "unchanged" marker.
 */
class DecimalValueWriter extends ValueWriter
{
	private BigDecimal lastValue;

	DecimalValueWriter(DDCloudImplConnection connection)
	{
		super(connection);
		setExactNumeric(true);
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
				BigDecimal value = data.getBigDecimal(connection.exceptions);
				// A negative scale has no wire form, so such values are sent with scale 0.
				if (value.scale() < 0)
					value = value.setScale(0);
				if (lastNull || !value.equals(lastValue))
				{
					byte[] unscaled = value.unscaledValue().toByteArray();
					writer.writeByte(1 + unscaled.length);
					writer.writeByte(value.scale());
					writer.writeBytes(unscaled, 0, unscaled.length);
					lastValue = value;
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
