/*
 * Writes a one-byte parameter as a null marker, as a changed flag followed by the byte, or as an
 * unchanged marker when it repeats the previous non-null byte.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.BaseImplConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class ByteValueWriter extends ValueWriter
{
	final static int CHANGED_MARKER = 1;

	private byte lastValue;

	ByteValueWriter(DDCloudImplConnection connection)
	{
		super(connection);
		this.setFixedLength(true);
	}
	
	@Override
	final void writeValue(
		final DataValue cd,
		com.ellefen.cloud.message.MessageWriter outParamStream,
		CloudExecutor cloudStatement)
		throws SQLException
	{
		try
		{
			if(cd.isNull())
			{
				outParamStream.writeNull();
				lastNull = true;
			}
			else
			{
				final byte value =
					cd.getByte(
						connection.exceptions);
					
				// lastNull is true on the first row and after a null, so the byte is then always
				// sent with the flag. lastValue and lastNull change only on this path.
				if(lastNull || value != lastValue)
				{	
					outParamStream.writeFlag(CHANGED_MARKER);
					lastValue = value;
					outParamStream.writeByte(value);
					lastNull = false;
				}
				else
				{
					outParamStream.writeUnchanged();
				}
			}
		}
		catch(IOException ioe)
		{
			throw
				connection.exceptions.create(
					ioe);
		}
	}
}
