/*
 * Writes one binary column value into a message, inline when it is small and through a chunked
 * upload when it is large. The stream is first read into a buffer whose size comes from the
 * connection properties. If the stream ends before the buffer fills, the length and bytes are
 * written directly. Otherwise the filled buffer and the rest of the stream go to the executor's
 * chunk uploader.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BytesColumnHandler extends ValueWriter
{
//----------------------------------------------------------------------------------
	// Fields
//----------------------------------------------------------------------------------

	final int bufferSize;
	
	/**
	 * Allocated once in the constructor and reused for every value this handler writes.
	 */
	byte[] buffer;
	
//----------------------------------------------------------------------------------
	// Construction
//----------------------------------------------------------------------------------

	BytesColumnHandler(DDCloudImplConnection connection)
	{
		super(connection);
		bufferSize = connection.connectionProperties.getIntValue(32);
		buffer = new byte[bufferSize];	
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
				writer.writeNullData();
			else
			{
				InputStream in = data.getBinaryStream(-1, connection.streamContext, connection.exceptions);
				int len = 0; 
				// Keeps reading because one read may return fewer bytes than asked for. It stops
				// at end of stream or once the buffer is full.
				do
				{
					int bytesRead = in.read(buffer, len, bufferSize-len);
					if (bytesRead == -1)
						break;
					len += bytesRead;
				} while (len < bufferSize);
				
				// A value of exactly bufferSize bytes is uploaded, because the loop stops before
				// it can see end of stream. With a size of 4096, a 100-byte value goes inline with
				// length 100, while a 4096-byte value is uploaded.
				if (len < bufferSize)
				{
					writer.writeLength(len);
					writer.writeBytes(buffer, 0, len);
				}
				else
				{
					// Need to upload the value. len contains the number of bytes in the buffer.
					CloudExecutor.UploadResult r = u.new ChunkUploader().uploadStream(buffer, len, in);
					// A length of -4 marks an uploaded value; the upload result's data and its
					// total length follow it.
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
	}
}
