/*
 * Converts a binder's local data to HDA text and back. serializeBinder writes one "name=value"
 * line per entry between the LocalData header and @end. parseBinder walks the lines, tracking the
 * current section and keeping only the pairs inside LocalData. Both sides share the encoding and
 * the escape rules that keep every value on one line.
 */
package oracle.stellent.ridc.model.serialize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;

/**
 * Writes a binder's local data as HDA and reads HDA back into a binder. In a name or a value a
 * backslash is written as "\\", a line feed as "\n" and a carriage return as "\r".
 */
public class HdaBinderSerializer
{
	public static final String LOCAL_DATA = "@Properties LocalData";
	public static final String END = "@end";
	
	private String m_encoding = null;
	private DataFactory m_dataFactory = null;
	
	public HdaBinderSerializer(String encoding, DataFactory dataFactory)
	{
		m_encoding = encoding;
		m_dataFactory = dataFactory;
	}
	
	/**
	 * Writes the local data section; the caller writes any "&lt;?hda ...?&gt;" line before it.
	 */
	public void serializeBinder(OutputStream out, DataBinder binder) throws IOException
	{
		// The writer is flushed but not closed, so out stays open for the caller.
		Writer writer = new OutputStreamWriter(out, m_encoding);
		writer.write(LOCAL_DATA + "\n");
		for (Map.Entry<String, String> entry : binder.getLocalData().entrySet())
		{
			// A null name or value makes escape throw NullPointerException.
			writer.write(escape(entry.getKey()) + "=" + escape(entry.getValue()) + "\n");
		}
		writer.write(END + "\n");
		writer.flush();
	}
	
	/**
	 * Reads HDA into a new binder, passing over a leading "&lt;?hda ...?&gt;" line and every
	 * section but the local data.
	 */
	public DataBinder parseBinder(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, m_encoding));
		DataBinder binder = m_dataFactory.createBinder();
		String section = null;
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (section == null)
			{
				// Outside a section only a section's first line matters.
				if (line.startsWith("@"))
				{
					section = line.trim();
				}
			}
			else if (line.trim().equals(END))
			{
				section = null;
			}
			else if (section.equals(LOCAL_DATA) && line.indexOf('=') > 0)
			{
				int index = line.indexOf('=');
				binder.putLocal(unescape(line.substring(0, index)), unescape(line.substring(index + 1)));
			}
		}
		return binder;
	}
	
	protected String escape(String text)
	{
		// Backslashes are doubled first, so the ones added for line ends are not doubled again: a
		// value holding a real line feed between a and b becomes a, backslash, n, b.
		return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	protected String unescape(String text)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length())
			{
				c = text.charAt(++i);
				// Only n and r are special after a backslash, and any other character stands for
				// itself, so a doubled backslash gives one. A trailing lone backslash is kept.
				c = (c == 'n') ? '\n' : (c == 'r') ? '\r' : c;
			}
			result.append(c);
		}
		return result.toString();
	}
}
