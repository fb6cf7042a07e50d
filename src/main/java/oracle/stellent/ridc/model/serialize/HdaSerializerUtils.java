/*
 * Looks at the start of a response body without consuming what it does not use. determineFormat
 * peeks five bytes to tell HDA from raw data. readIdcContentLength takes a file-length line off
 * the front when one is there. Both rely on mark and reset, so the stream must support them.
 */
package oracle.stellent.ridc.model.serialize;

import java.io.IOException;
import java.io.InputStream;

/**
 * Looks ahead in a response body to tell what it holds.
 */
public class HdaSerializerUtils
{
	public enum FormatType
	{
		HDA_TYPE, STREAM_TYPE, UNKNOWN_TYPE
	}
	
	/**
	 * A file download's body begins with this, the file's byte count and a line feed, such as
	 * "IdcContentLength=1024\n"; the file's bytes follow.
	 */
	public static final String IDC_CONTENT_LENGTH = "IdcContentLength=";
	
	/**
	 * The longest file-length line that readIdcContentLength looks at.
	 */
	private static final int MAX_LENGTH_LINE = 64;
	
	/**
	 * Peeks at the stream's first bytes with mark and reset.
	 * 
	 * @return HDA_TYPE for data that begins with "&lt;?hda" or "@Prop", else STREAM_TYPE
	 */
	public static FormatType determineFormat(InputStream in, String encoding) throws IOException
	{
		byte[] start = new byte[5];
		in.mark(start.length);
		int count = 0;
		int read;
		// Loops because one read may return fewer bytes than asked; a body shorter than five bytes
		// cannot match and gives STREAM_TYPE.
		while (count < start.length && (read = in.read(start, count, start.length - count)) != -1)
		{
			count += read;
		}
		in.reset();
		
		String text = new String(start, 0, count, encoding);
		return (text.equals("<?hda") || text.equals("@Prop")) ? FormatType.HDA_TYPE : FormatType.STREAM_TYPE;
	}
	
	/**
	 * Reads and consumes the file-length line at the start of a file download's body.
	 * 
	 * @return the file's byte count, or -1 with the stream reset when the body does not begin
	 *         with that line
	 */
	public static int readIdcContentLength(InputStream in) throws IOException
	{
		// The limit is one more than MAX_LENGTH_LINE because the loop can read a 65th byte before
		// its length test stops it, and reset must still work after that.
		in.mark(MAX_LENGTH_LINE + 1);
		StringBuilder line = new StringBuilder();
		int value;
		while ((value = in.read()) != -1 && value != '\n' && line.length() < MAX_LENGTH_LINE)
		{
			line.append((char)value);
		}
		
		String text = line.toString().trim();
		// Only a complete line counts: "IdcContentLength=1024\r\n" gives 1024 once trim drops the
		// \r. A longer line, the end of the stream or a non-number resets the stream and gives -1.
		if (value == '\n' && text.startsWith(IDC_CONTENT_LENGTH))
		{
			try
			{
				return Integer.parseInt(text.substring(IDC_CONTENT_LENGTH.length()));
			}
			catch (NumberFormatException exp)
			{
				// not a file-length line
			}
		}
		
		in.reset();
		return -1;
	}
}
