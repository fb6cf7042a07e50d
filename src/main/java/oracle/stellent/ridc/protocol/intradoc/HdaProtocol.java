package oracle.stellent.ridc.protocol.intradoc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.common.io.LengthLimitedInputStream;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.common.util.HttpUtils;
import oracle.stellent.ridc.common.util.StreamUtil;
import oracle.stellent.ridc.common.util.StringTools;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.stellent.ridc.model.serialize.HdaSerializerUtils;
import oracle.stellent.ridc.model.serialize.MultipartPostBinderSerializer;
import oracle.stellent.ridc.protocol.Protocol;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.intradoc.socket.SocketConnection;

/**
 * Protocol implementation for the legacy Intradoc HDA binary protocol
 * 
 */
public class HdaProtocol implements Protocol
{
	public static final String END_HEADERS = "$$$$\n";
	public static final String HEADER_LINE = "\r\n";
	public static final String END_SERVER_HEADERS = "\r\n\r\n";
	public static final String END_MESSAGE = "$$\r\n";
	public static final String END_HEADER_LINE = "\r\n";
	public static final String BEGIN_HDA = "<?hda";
	public static final String BEGIN_HDA_NO_HEADER = "@Prop";
	public static final String END_HDA = "@end";
	public static final String HTTP_HOST = "CIS";
	public static final int  RETRY_COUNT = 2;
	public static final String  CONTENT_LENGTH   = "Content-Length";
	
	public static final String IDC_FILE = "idc-file";
	
	// Default charset for reading headers
	private String m_headerCharset = "UTF-8";
	
	private ILog m_log = null;
	
	/**
	 * Per-response state set by readHeaders and readHdaStream. readResponse relies on readHeaders
	 * running first on this instance.
	 */
	private int m_contentLength;
	private int m_totalLength;
	private int m_headerLength;
	private Map<String, String> m_headers;
	private DataFactory m_dataFactory = null;
	private ServiceRequest<SocketConnection> m_serviceRequest = null;
	private BufferedInputStream m_inputStream = null;
	private BufferedOutputStream m_outputStream = null;
	
	public HdaProtocol(DataFactory dataFactory,
					   ServiceRequest<SocketConnection> serviceRequest)
	{
		m_log = LogFactory.getLog(getClass());
		m_headers = null;
		m_contentLength = 0;
		m_headerLength = 0;
		m_dataFactory = dataFactory;
		m_serviceRequest = serviceRequest;
	}
	
	public DataFactory getDataFactory()
	{
		return m_dataFactory;
	}
	
	public ServiceRequest<SocketConnection> getServiceRequest()
	{
		return m_serviceRequest;
	}
	
	public SocketConnection getSocketConnection()
	{
		return getServiceRequest().getConnection();
	}
	
	public BufferedInputStream getInputStream()
					    throws IOException
	{
		if(null == m_inputStream)
		{
			// Created once and reused, so the mark and the bytes buffered by readHeaders survive
			// later reads. writeRequest sets it back to null after reconnecting.
			m_inputStream = new BufferedInputStream(getSocketConnection().getInputStream());
		}
		
		return m_inputStream;
	}
	
	public BufferedOutputStream getOutputStream()
					    throws IOException
	{
		if(null == m_outputStream)
		{
			m_outputStream = new BufferedOutputStream(getSocketConnection().getOutputStream());
		}
		
		return m_outputStream;
	}
	
	public String getHeaderCharset()
	{
		return m_headerCharset;
	}
	
	public void setHeaderCharset(String headerCharset)
	{
		m_headerCharset = headerCharset;
	}
	
	public String getEncoding()
	{
		return getServiceRequest().getUserContext().getEncoding();
	}
	
	/**
	 * Write an HDA request
	 * 
	 * @throws ProtocolException
	 */
	public void writeRequest()
				throws ProtocolException
	{
		// Get the service
		ServiceRequest serviceRequest = getServiceRequest();
		
		// Grab any headers we need to send (Indicated as IdcHeader:<key>)
		Map<String, String> additionalHeaders = getAdditionalHeaders(serviceRequest.getDataBinder());
		
		// The socket that is in use may not be valid any longer,
		//  enable retries to clear up such an error.
		int retryCount = 0;
		// Headers are extracted once before the loop because getAdditionalHeaders removes the
		// IdcHeader: keys from the binder, so a retry reuses the same map. The loop makes at most
		// RETRY_COUNT passes, and a successful write leaves through break.
		do
		{
			try
			{
				if(serviceRequest.getDataBinder().containsFiles())
				{
					writeMultipartRequest(additionalHeaders);
				}
				else
				{
					writeStandardRequest(additionalHeaders);
				}
				break;
			}
			catch(IOException ioErr)
			{
				// The last pass gives up, with or without files: TransferFile reopens its file for a retry
				if(retryCount + 1 >= RETRY_COUNT)
				{
					throw new ProtocolException(ioErr);
				}
				
				// We were interrupted, rethrow exception to outer caller
				if(Thread.currentThread().isInterrupted())
				{
					// An interrupted thread stops here instead of reconnecting.
					throw new ProtocolException(ioErr);
				}
				
				m_log.log("Bad socket detected, attempting retry [" + (retryCount + 1) + "]", ILog.Level.WARN);
				
				// Try to open another socket connection and retry
				if(null != getSocketConnection())
				{
					getSocketConnection().close();
					getSocketConnection().connect();
					// The cached wrappers belong to the closed socket. Clearing them makes the
					// next getInputStream and getOutputStream wrap the new one.
					m_inputStream = null;
					m_outputStream = null;
				}
			}
		}while(++retryCount < RETRY_COUNT);
	}
	
	/**
	 * Read a response
	 * @return Service response
	 * @throws ProtocolException
	 */
	public ServiceResponse readResponse()
						   throws ProtocolException
	{
		ServiceResponse response = null;
		try
		{
			// Read the headers off the socket
			boolean hasHeaders = readHeaders();
			if(!hasHeaders)
			{
				m_log.log("Did not read any headers from input", ILog.Level.WARN);
			}
			else if(m_log.isLogEnabled(ILog.Level.TRACE))
			{
				m_log.log("Read headers: " + getHeaders(), ILog.Level.TRACE);
			}
			
			// Determine our response type by processing a bit of the stream
			//  after the headers
			HdaSerializerUtils.FormatType formatType = HdaSerializerUtils.determineFormat(getInputStream(), getEncoding());
			// readHeaders has left the stream just past the headers, or at its start when none
			// were found. determineFormat inspects what follows.
			switch(formatType)
			{
			case HDA_TYPE:
				// readHdaStream() is evaluated before m_contentLength is read as the next
				// argument, so a length it computes when the header gave none is the one used.
				response = new ServiceResponse(getDataFactory(), getEncoding(), getHeaders(),
						new LengthLimitedInputStream(readHdaStream(), m_contentLength), 
						ServiceResponse.ResponseType.BINDER);
				break;
			case STREAM_TYPE:
				// A stream response is bounded by the Content-Length header, or by the IDC length
				// read in readHeaders for a file response.
				InputStream in = new LengthLimitedInputStream(getInputStream(), m_contentLength);
				response = new ServiceResponse(getDataFactory(), getEncoding(), getHeaders(),
						in, ServiceResponse.ResponseType.STREAM);
				break;
			default:
				throw new ProtocolException("Unable to determine type of response");
			}
		}
		catch(IOException exp)
		{
			throw new ProtocolException(exp);
		}
	 
		return response;
	}
	
	/**
	 * Write out an HDA request
	 * @param additionalHeaders Any additional headers that should be
	 *                          passed to the server
	 * 
	 * @throws IOException
	 */
	protected void writeStandardRequest(Map<String, String> additionalHeaders)
					throws IOException
	{
		// Grab our service
		ServiceRequest serviceRequest = getServiceRequest();
		DataBinder binder = serviceRequest.getDataBinder();
		
		// Initialize our HDA serializer
		HdaBinderSerializer serializer = new HdaBinderSerializer(getEncoding(),
						getDataFactory());
		
		// Setup an HDA header
		StringBuffer body = new StringBuffer();
		
		// Create the header of the HDA
		boolean isJava = binder.getLocalData().getBoolean("IsJava", true);
		// IsJava defaults to true when it is absent from local data.
		if(isJava)
		{
			// In the Java form a query line names the service, and it is followed by an <?hda
			// jcharset=...?> line that declares the body encoding.
			body.append("NoHttpHeaders=0&IsJava=1&IdcService=");
			body.append(serviceRequest.getService()).append(HEADER_LINE);
			body.append(BEGIN_HDA).append(" jcharset=");
			body.append(getEncoding()).append("?>").append(HEADER_LINE);
		}
		else
		{
			// In the non-Java form the local data is sent as a query line instead. It is built
			// before ClientEncoding is added below, so that value is absent from it unless the
			// caller set it.
			body.append(HttpUtils.createQueryFromParameters(binder.getLocalData()));
			body.append(HEADER_LINE);
		}
		
		// Add the client encoding
		if(StringTools.isEmpty(binder.getLocalData().get("ClientEncoding")))
		{
			// Filled in only when empty, so a caller's ClientEncoding is kept here, unlike the
			// multipart path, which always overwrites it.
			binder.getLocalData().put("ClientEncoding", getEncoding());
		}
		
		// Add data binder string
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		serializer.serializeBinder(bout, binder);
		body.append(bout.toString(getEncoding()));
		
		// Create the data stream
		byte[] bodyBytes = body.toString().getBytes(getEncoding());
		
		// Prepare the HTTP style headers
		String header = getHeaderString(false, bodyBytes.length,
						additionalHeaders);

		// Write headers out to the stream
		getOutputStream().write(header.getBytes(getEncoding()));
		// END_HEADERS separates the headers from the body and is not part of the content length.
		// That length counts bytes of bodyBytes, not characters, e.g. 2 for one "é" in UTF-8.
		getOutputStream().write(END_HEADERS.getBytes(getEncoding()));
		
		// Write data stream
		getOutputStream().write(bodyBytes);
		getOutputStream().flush();
	}
	
	/**
	 * Write out a multi part post to the server
	 * @param additionalHeaders Any additional headers that should be
	 *                          passed to the server
	 * 
	 * @throws IOException
	 */
	protected void writeMultipartRequest(Map<String, String> additionalHeaders)
					throws IOException
	{
		// Grab the request
		ServiceRequest request = getServiceRequest();
		DataBinder binder = request.getDataBinder();
		
		// Force client encoding to be proper for the request
		binder.putLocal("NoHttpHeaders", "0");
		// Set unconditionally, replacing any value the caller put in the binder.
		binder.putLocal("ClientEncoding", getEncoding());
		
		MultipartPostBinderSerializer serializer = new MultipartPostBinderSerializer(binder,
						getEncoding());
		
		// Generate serialized form of request before we write out
		//  so that we can tell content length
		serializer.prepareMultipartPost();
		
		// Compute the actual length of the data portion
		long length = serializer.countBytes();
		
		// generate headers
		String header = getHeaderString(true, length +
						END_MESSAGE.getBytes(getEncoding()).length,
			    additionalHeaders);
		
		// Write out headers
		getOutputStream().write(header.getBytes(getEncoding()));
		// The declared length covered the prepared body plus the END_MESSAGE trailer, so both must
		// follow these headers. For example, a 1000-byte body with the 4-byte "$$\r\n" trailer in
		// UTF-8 declares 1004.
		getOutputStream().write(END_HEADERS.getBytes(getEncoding()));
		
		// Write out the data stream for the request
		serializer.writeBinder(getOutputStream());
		getOutputStream().write(END_MESSAGE.getBytes(getEncoding()));
		getOutputStream().flush();
	}
	
	/**
	 * Scan the provided binder for any additional headers to be
	 * added.
	 * 
	 * @return Map of additional headers to be passed
	 */
	protected Map<String, String> getAdditionalHeaders(DataBinder binder)
	{
		Map<String, String> additionalHeaders = new HashMap<String, String>();
		DataObject localData = binder.getLocalData();
		
		// Iterate across the local data and determine
		//  if we have additional headers (denoted by prefix IdcHeader:<name>)
		for(String name : new ArrayList<String>(localData.keySet()))
		{
			// A key "IdcHeader:X" becomes header "X" and is removed from local data, so it is not
			// also serialized into the body.
			if(name.startsWith("IdcHeader:"))
			{
				String headerName = name.substring("IdcHeader:".length());
				String headerValue = localData.remove(name);
				additionalHeaders.put(headerName, headerValue);
			}
		}
		
		return additionalHeaders;
	}
	
	/**
	 * Get the string representation of the HTTP style headers
	 * to be passed along to the server
	 * 
	 * @param isMultiPart Whether or not the request is multi part or
	 *                    standard HDA request
	 * @param contentLength The content length to send the server
	 * @param additionalHeaders Additional parameters to be passed
	 * 
	 * @return String representation of headers to be passed
	 */
	protected String getHeaderString(boolean isMultiPart, long contentLength,
					Map<String, String> additionalHeaders)
	{
		// Retrieve the user information from the request
		String idcUser = getServiceRequest().getUserContext().getUser();
		String userAgent = getServiceRequest().getUserContext().getUserAgent();
		
		// Prepare header buffer
		StringBuffer header = new StringBuffer();
		// Both forms send the same fields. Only the field order and the content type differ, and
		// multipart uses application/x-unknown.
		if(isMultiPart)
		{
			// Default to an unknown content type
			appendHeaderParameter(header, "REQUEST_METHOD", "POST");
			appendHeaderParameter(header, "REMOTE_USER", idcUser);
			appendHeaderParameter(header, "CONTENT_LENGTH", String.valueOf(contentLength));
			appendHeaderParameter(header, "HTTP_HOST", HTTP_HOST);
			
			if(!StringTools.isEmpty(userAgent))
			{
				appendHeaderParameter(header, "USER-AGENT", userAgent);
			}
			
			appendHeaderParameter(header, "CONTENT_TYPE", "application/x-unknown");
		}
		else
		{
			appendHeaderParameter(header, "REQUEST_METHOD", "POST");
			appendHeaderParameter(header, "REMOTE_USER", idcUser);
			appendHeaderParameter(header, "CONTENT_TYPE", "text/html");
			appendHeaderParameter(header, "CONTENT_LENGTH", String.valueOf(contentLength));
			appendHeaderParameter(header, "HTTP_HOST", HTTP_HOST);
			
			if(!StringTools.isEmpty(userAgent))
			{
				appendHeaderParameter(header, "USER-AGENT", userAgent);
			}
		}
		
		// HEADER_ENCODING is always sent. Additional headers follow in HashMap order, which is
		// unspecified.
		appendHeaderParameter(header, "HEADER_ENCODING", getEncoding());
		
		// Write out any additional headers, if they exist
		for(String name : additionalHeaders.keySet())
		{
			String value = additionalHeaders.get(name);
			appendHeaderParameter(header, name, value);
		}
		
		return header.toString();
	}
	
	/**
	 * Append an individual header parameter to the buffer
	 * 
	 * @param headerBuffer Buffer to append header to
	 * @param name Name of the header parameter
	 * @param value Value of the header parameter
	 */
	protected void appendHeaderParameter(StringBuffer headerBuffer, String name,
					String value)
	{
		// One name=value line per header, ended by a bare \n rather than \r\n. END_HEADERS closes
		// the block.
		headerBuffer.append(name).append("=").append(value).append("\n");
	}
	
	/**
	 * Read headers from the input
	 * @return Whether or not we retrieved headers
	 * 
	 * @throws IOException
	 */
	protected boolean readHeaders()
				   throws IOException
	{
		// Mark the stream, since reading the headers is a lookahead
		getInputStream().mark(2048);
		// The mark set above allows reset only while no more than 2048 bytes have been read past
		// it. Beyond that, BufferedInputStream's reset throws IOException.
		StringBuffer buffer = new StringBuffer();
		String line;
		List<String> list = new ArrayList<String>();
		
		// Read headers until we reach the end line
		try
		{
			boolean foundHeader = false;
			
			// Keep track of the number of bytes that we actually consumed
			m_headerLength = 0;
			do
			{
				line = StreamUtil.readLine(getInputStream(),
						getHeaderCharset());
	
				// A null or blank line ends the header block.
				if(line == null || line.trim().length() < 1)
				{
					buffer.append(line);
					break;
				}
	
				list.add(line);
				
				// Add the bytes we consumed
				m_headerLength += line.getBytes(getHeaderCharset()).length;
				
				// Lines without a ':' or "HTTP" are not standard headers
				if ((line.indexOf(":") == -1) && 							// Most headers will have a :
						(line.indexOf("HTTP") == -1) &&
						(line.trim().length() >= 1)) 						// Detect if we actually read line
				{
					// A non-standard line before any header means the input
					//  is not headers, so back up and ignore everything
					if(!foundHeader)
					{
						// A non-header line before any header means the input has no headers.
						// Resetting returns to the mark so determineFormat sees the body from its
						// start.
						m_log.log("Found non-standard line in header, skipping header read: " +
								line, ILog.Level.WARN);
						getInputStream().reset();
						return false;
					}
					else
					{
						m_log.log("Found non-standard line in header: " + line,
								ILog.Level.WARN);
					}
	
					// keep looking for more headers
					buffer.append(line);
					continue;
				}
				
				buffer.append(line);
				
				// Mark that we found at least a header
				if(!foundHeader)
				{
					foundHeader = true;
				}
			} while (buffer.toString().indexOf(END_SERVER_HEADERS) == -1);
		}
		catch(IOException ignored)
		{
			// Stop reading headers on an IO error
		}
	
		// A marker at position 0 also counts as not found, since no header text precedes it.
		int endHeaders = buffer.toString().indexOf(END_SERVER_HEADERS);
		if (endHeaders <= 0)
		{
			// Unable to find the ending header mark, reset the stream
			m_log.log("Unable to find end header mark! (" + buffer.toString() + ")",
					ILog.Level.WARN);
			getInputStream().reset();
			return false;
		}
	
		// Create a usable header string
		String headerString = buffer.toString().substring(0, endHeaders);
				            
		for(String headerLine : list)
		{
			// Split at the first ':' only, so "Date: 12:00" keeps "12:00" as its value. Values are
			// trimmed but names are not.
			int index = headerLine.indexOf(':');
			if (index >= 0)
			{
				String name = headerLine.substring(0, index);
				String value = headerLine.substring(index + 1).trim();
				getHeaders().put(name, value);
	
				if (m_log.isLogEnabled(ILog.Level.TRACE))
				{
					m_log.log("Adding message header [" + name + "," + value + "]",
							ILog.Level.TRACE);
				}
	
				// Matched ignoring case, but the map keeps the name as received. The
				// containsKey(CONTENT_LENGTH) check below therefore matches only the exact
				// spelling "Content-Length".
				if (name.equalsIgnoreCase(CONTENT_LENGTH))
				{
					try
					{
						m_contentLength = Integer.parseInt(value);
					}
					catch (ArrayIndexOutOfBoundsException arrErr)
					{
						// Reset the stream and report no headers
						m_log.log("Unable to parse Content length!", arrErr,
								ILog.Level.WARN);
						getInputStream().reset();
						return false;
					}
					catch (NumberFormatException numErr)
					{
						// Reset the stream and report no headers
						m_log.log("Content Length was not a number!", numErr,
								ILog.Level.WARN);
						getInputStream().reset();
						return false;
					}
				}
			}
			else
			{
				// Lines without ':', such as a status line, are stored under the empty key, and a
				// later one replaces an earlier one.
				getHeaders().put("", headerLine);
			}
		}
	
		if (endHeaders != -1)
		{
			// Recomputed from the text before the marker plus the marker's own bytes. For example,
			// 60 bytes of header text gives 64, which is where the body starts.
			m_headerLength = headerString.getBytes(getHeaderCharset()).length +
			                 END_SERVER_HEADERS.getBytes(getHeaderCharset()).length;
			m_totalLength = m_headerLength + m_contentLength;
		}
	
		if (m_totalLength <= 0)
		{
			return false;
		}
		
		// Reset stream before proceeding
		try
		{
			// Go back to the mark, then skip exactly the header bytes so the stream sits at the
			// first body byte.
			getInputStream().reset();
			getInputStream().skip(m_headerLength);
		}
		catch (IOException ioErr)
		{
			m_log.log("Failed to reset stream", ioErr, ILog.Level.WARN);
			return false;
		}
		
		// For a file response, the IDC length read from the stream replaces Content-Length and is
		// also stored under idc-file.
		if (m_headers != null && m_headers.containsKey("Content-Disposition"))
		{
			int contentLength = HdaSerializerUtils.readIdcContentLength(getInputStream());
			if (contentLength != -1 && m_headers.containsKey(CONTENT_LENGTH))
			{
				m_headers.put(CONTENT_LENGTH, String.valueOf(contentLength));
				m_headers.put(IDC_FILE, String.valueOf(contentLength));
				m_contentLength = contentLength;
			}
		}
		
		return true;
	}
	
	protected InputStream readHdaStream()
					  throws IOException 
	{
		InputStream rawStream = null;
		boolean done = false;
		int bytesRead = 0;
		byte [] message = null;
		String msg = null;

	    // With a known length, the socket stream is used directly and the caller bounds it.
	    if (m_contentLength > 0)
	    {
	      rawStream = getInputStream();
	    }
	    else
	    {
	      m_log.log("No content-length detected, attempting to read HDA via protocol",
	    		  ILog.Level.WARN);
	      
	      StringBuffer hdaBuffer = new StringBuffer();
	      message = new byte[1];
	      try
	      {
	        // Without a length, reads one byte at a time until "@end" appears or input ends. An
	        // IOException ends the read with whatever was collected.
	        do
	        {
	          if (done)
	          {
	            break;
	          }
	          bytesRead = getInputStream().read(message);
	          if (bytesRead == -1)
	          {
	            done = true;
	          }
	          else
	          {
	            // One char per byte, so that a character of several bytes is not split
	            hdaBuffer.append(new String(message, 0, bytesRead, "ISO-8859-1"));
	          }
	        }
	        while (hdaBuffer.indexOf(END_HDA) == -1);
	      }
	      catch (IOException exp)
	      {
	        m_log.log("Error reading HDA without content-length", exp, ILog.Level.ERROR);
	      }
	      msg = hdaBuffer.toString();
	      byte [] bytes = msg.getBytes("ISO-8859-1");

	      // The collected bytes set the content length, so the caller's length limit spans exactly
	      // this HDA.
	      m_contentLength = bytes.length;
	      rawStream = new ByteArrayInputStream(bytes);
	    }

	    return rawStream;
	  }

	
	protected Map<String, String> getHeaders()
	{
		// Created on first use so callers never see null.
		if(null == m_headers)
		{
			m_headers = new HashMap<String, String>();
		}
		
		return m_headers;
	}
}
