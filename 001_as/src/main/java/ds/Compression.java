package ds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses text so it can be stored as text: the UTF-8 bytes are gzipped and the result is
 * carried as Base64. decompress reverses compress exactly.
 */
public class Compression
{
	public static String compress(String str) throws DataServerException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes("UTF-8"));
			gzip.close();
			return StringUtil.byteToBase64(out.toByteArray());
		} catch (IOException e) {
			throw new DataServerException(e);
		}
	}

	public static String decompress(String str) throws DataServerException
	{
		try {
			return StringUtil.streamToString(new GZIPInputStream(new ByteArrayInputStream(StringUtil.base64ToByte(str))));
		} catch (IOException e) {
			throw new DataServerException(e);
		}
	}
}
