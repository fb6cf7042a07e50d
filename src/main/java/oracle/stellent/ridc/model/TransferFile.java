/*
 * Describes a local file for upload: its name, content type, length and a fresh stream, each read
 * from the file at call time.
 */
package oracle.stellent.ridc.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * A file to send with a request.
 */
public class TransferFile
{
	private File m_file = null;
	
	public TransferFile(File file)
	{
		m_file = file;
	}
	
	public String getFileName()
	{
		return m_file.getName();
	}
	
	/**
	 * @return the content type that the file's name suggests, else application/octet-stream
	 */
	public String getContentType()
	{
		// Guessed from the name alone, so "notes.txt" gives text/plain, and a name with no known
		// extension gives application/octet-stream.
		String contentType = URLConnection.guessContentTypeFromName(getFileName());
		return (contentType != null) ? contentType : "application/octet-stream";
	}
	
	public long getContentLength()
	{
		// File.length is read at each call and is 0 for a missing file, so the file must stay
		// unchanged between counting and sending.
		return m_file.length();
	}
	
	/**
	 * @return a new stream over the file's bytes, which the caller closes
	 */
	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(m_file);
	}
}
