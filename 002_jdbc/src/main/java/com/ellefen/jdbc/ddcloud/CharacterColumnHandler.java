/*
 * Writes one character column value into a message. The connection's shared converter serves both
 * as a reusable char buffer and as the encoder. Characters are read into that buffer up to a limit
 * taken from the connection properties. A shorter value is encoded and written as byte length plus
 * bytes. A value that fills the buffer is handed, with the rest of the reader, to the executor's
 * chunk uploader.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

class CharacterColumnHandler extends ValueWriter
{
	//----------------------------------------------------------------------------------
	// Fields
	//----------------------------------------------------------------------------------

	final int bufferSize;
	final com.ellefen.ddcloudutil.CharacterConverter converter;

	//----------------------------------------------------------------------------------
	// Construction
	//----------------------------------------------------------------------------------

	CharacterColumnHandler(DDCloudImplConnection connection)
	{
		super(connection);
		bufferSize = connection.connectionProperties.getIntValue(31);
		converter = connection.charConverter;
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
				writer.writeNullData();
			}
			else
			{
				Reader reader = data.getCharacterStream(-1, connection.streamContext, connection.exceptions);
				// The char buffer belongs to the converter shared through the connection, so it is
				// sized here before each use rather than kept by the handler.
				converter.ensureCapacity(bufferSize);
				char[] cbuffer = converter.getCharBuffer();
				int len = 0; 
				do
				{
					// Despite its name, bytesRead counts chars, so the limit applies to characters
					// before encoding.
					int bytesRead = reader.read(cbuffer, len, bufferSize-len);
					if (bytesRead == -1)
						break;
					len += bytesRead;
				} while (len < bufferSize);

				if (len < bufferSize)
				{
					// Sized for the worst case: 10 chars at 3 bytes per char ask for 30 bytes, and
					// encode returns how many of them were actually filled.
					byte[] bytes = converter.getByteBuffer(len * converter.maxBytesPerChar());
					int numBytes = converter.encode(cbuffer, 0, len, bytes, 0);
					writer.writeLength(numBytes);
					writer.writeBytes(bytes, 0, numBytes);
				}
				else
				{
					// Need to upload the value. len contains the number of chars in the buffer.
					CloudExecutor.UploadResult r = u.new ChunkUploader().uploadChars(cbuffer, len, reader);
					// Uses the same -4 marker as binary values, followed by the upload result's
					// data and total length.
					writer.writeLength(-4);
					r.data.writeTo(writer);
					writer.writeLength(r.length);
				}
			}
		}
		catch (IOException e)
		{
			throw connection.exceptions.create(e);
		}
		catch (com.ellefen.ddcloudutil.ConversionException e)
		{
			throw connection.exceptions.create(e);
		}
	}
}
