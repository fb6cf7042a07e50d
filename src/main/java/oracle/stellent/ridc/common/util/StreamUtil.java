/*
 * Reads a single line from a raw stream with no read-ahead, leaving the stream just past the line
 * end.
 */
package oracle.stellent.ridc.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class StreamUtil
{
	/**
	 * Reads one line byte by byte, so that nothing past it is taken from the stream.
	 * 
	 * @return the line with its line end ("\r\n" or "\n"), or null at the end of the stream
	 */
	public static String readLine(InputStream in, String charset) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int value;
		while ((value = in.read()) != -1)
		{
			line.write(value);
			if (value == '\n')
			{
				break;
			}
		}
		
		// Null only when no byte was read; a last line without a line end comes back as it is, so
		// "ab\r\ncd" gives "ab\r\n", then "cd", then null.
		if (line.size() == 0)
		{
			return null;
		}
		return line.toString(charset);
	}
}
