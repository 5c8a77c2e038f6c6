/*
 * Writes a variable-length byte parameter as a null marker, as a length followed by the bytes, or
 * as a repeat marker when it equals the last non-null value. The lastNull flag from ValueWriter
 * and the lastValue field carry that state from one row to the next.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.BaseImplConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class ByteArrayValueWriter extends ValueWriter
{
	private byte[] lastValue;
	
	ByteArrayValueWriter(DDCloudImplConnection connection)
	{
		super(connection);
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
				outParamStream.writeNullData();
				lastNull = true;
			}
			else
			{
				final byte[] value =
					cd.getBytes(
						-1,
						connection.exceptions);

				// lastNull starts true, so lastValue is set before it is ever read. A change in
				// length skips the byte comparison.
				if(lastNull || value.length != lastValue.length)
				{						
					outParamStream.writeLength(value.length);
					outParamStream.writeBytes(value, 0, value.length);
				}
				else
				{
					int i=0;
					// Example: last {1,2,3} and now {1,2,3} stops with i at 3, so the repeat
					// marker is sent; now {1,2,4} stops at 2 and is sent in full.
					while(i < value.length && value[i] == lastValue[i])
					{
						i++;
					}
					
					// a value equal to the previous one is sent as a repeat marker
					if(i==value.length)
					{
						outParamStream.writeUnchangedString();
					}
					else
					{
						outParamStream.writeLength(value.length);
						outParamStream.writeBytes(value, 0, value.length);
					}
				}
				
				lastValue = value;
				lastNull = false;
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
