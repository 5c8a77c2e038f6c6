package ds;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a gzip file made of several members (for example files joined with cat) through to the
 * end of its last member.
 * <p>
 * GZIPInputStream only looks for a further member when its source reports bytes as available,
 * and an upload stream may report none even though more follow. The source is therefore wrapped
 * so that available() looks ahead one byte whenever the stream itself reports nothing.
 */
public class MultiMemberGZIPInputStream extends GZIPInputStream
{
	public MultiMemberGZIPInputStream(InputStream in, int size) throws IOException
	{
		super(new LookAheadInputStream(in), size);
	}

	private static class LookAheadInputStream extends PushbackInputStream
	{
		LookAheadInputStream(InputStream in)
		{
			super(in, 1);
		}

		@Override
		public int available() throws IOException
		{
			int available = super.available();
			if (available > 0)
				return available;
			// Reading one byte blocks until data or the end of the stream arrives; the byte is
			// pushed back so the next read still gets it.
			int b = read();
			if (b == -1)
				return 0;
			unread(b);
			return 1;
		}
	}
}
