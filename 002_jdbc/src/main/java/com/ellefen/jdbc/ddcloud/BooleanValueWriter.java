/*
 * Writes a boolean parameter as a null marker or as flag 1 for true and 0 for false, and turns any
 * IOException from the stream into an SQLException built by the connection's exception factory.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.BaseImplConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class BooleanValueWriter extends ValueWriter
{	
	BooleanValueWriter(DDCloudImplConnection connection)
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
				outParamStream.writeNull();
			}
			else
			{
				final boolean value =
					cd.getBoolean(
						connection.exceptions);

				// No previous value is kept, so every non-null row is sent in full.
				outParamStream.writeFlag(value?1:0);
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
