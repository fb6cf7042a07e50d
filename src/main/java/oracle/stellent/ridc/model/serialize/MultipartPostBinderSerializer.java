/*
 * Writes a binder as an HTTP upload body in two steps. prepareMultipartPost builds all header text
 * into an ordered list of byte arrays and files; countBytes then sums that list, and writeBinder
 * streams it. prepareMultipartPost must run first, and the count and the write must come from the
 * same preparation, since each preparation picks a new random boundary.
 */
package oracle.stellent.ridc.model.serialize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;

/**
 * Writes a binder as a multipart/form-data body: a part for each local value, then a part for
 * each file. The body's first line is "--" and the boundary, which tells a reader the boundary.
 */
public class MultipartPostBinderSerializer
{
	private static final String LINE_END = "\r\n";
	
	private DataBinder m_binder = null;
	private String m_encoding = null;
	
	/**
	 * The body in order: byte arrays for the text between the files, and the files themselves.
	 */
	private List<Object> m_segments = null;
	
	public MultipartPostBinderSerializer(DataBinder binder, String encoding)
	{
		m_binder = binder;
		m_encoding = encoding;
	}
	
	/**
	 * Builds the body's text parts, so that countBytes can tell the length before writeBinder
	 * writes it.
	 */
	public void prepareMultipartPost() throws IOException
	{
		String boundary = "--ridc" + UUID.randomUUID().toString().replace("-", "");
		m_segments = new ArrayList<Object>();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		
		for (Map.Entry<String, String> entry : m_binder.getLocalData().entrySet())
		{
			// Names and values go in unescaped, each part ending with a line end before the next
			// delimiter.
			write(text, boundary + LINE_END + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\""
					+ LINE_END + LINE_END + entry.getValue() + LINE_END);
		}
		
		for (String name : m_binder.getFileNames())
		{
			TransferFile file = m_binder.getFile(name);
			write(text, boundary + LINE_END + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
					+ file.getFileName() + "\"" + LINE_END + "Content-Type: " + file.getContentType() + LINE_END + LINE_END);
			// The text so far becomes one segment and the file another; the buffer then restarts
			// with the line end that closes the file's part.
			m_segments.add(text.toByteArray());
			m_segments.add(file);
			text.reset();
			write(text, LINE_END);
		}
		
		// The closing delimiter always lands in the last segment, so with no files the whole body
		// is a single byte array.
		write(text, boundary + "--" + LINE_END);
		m_segments.add(text.toByteArray());
	}
	
	/**
	 * @return the number of bytes that writeBinder writes
	 */
	public long countBytes()
	{
		long count = 0;
		for (Object segment : m_segments)
		{
			// File sizes come from File.length, so a file that changes between countBytes and
			// writeBinder makes the count wrong.
			count += (segment instanceof byte[]) ? ((byte[])segment).length : ((TransferFile)segment).getContentLength();
		}
		return count;
	}
	
	public void writeBinder(OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		for (Object segment : m_segments)
		{
			if (segment instanceof byte[])
			{
				out.write((byte[])segment);
				continue;
			}
			
			InputStream in = ((TransferFile)segment).getInputStream();
			try
			{
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				// Each file stream is closed even when writing fails; out itself is left open.
				in.close();
			}
		}
	}
	
	private void write(ByteArrayOutputStream out, String text) throws IOException
	{
		out.write(text.getBytes(m_encoding));
	}
}
