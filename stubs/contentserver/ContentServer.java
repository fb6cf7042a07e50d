/*
 * A STAND-IN FOR THE CONTENT SERVER, not the server itself: the real one cannot be had here. It
 * serves the library's tests and example on loopback only, and computes every answer from the
 * request that it gets.
 */
package contentserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.stellent.ridc.common.util.StreamUtil;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.stellent.ridc.model.serialize.HdaSerializerUtils;

/**
 * Three listeners: the server's socket protocol (idc://), the same over TLS asking for a client
 * certificate (idcs://), and HTTP POSTs to /idcplg. Services: PING_SERVER, CHECKIN_UNIVERSAL
 * (files are kept in memory) and GET_FILE.
 */
public class ContentServer
{
	/**
	 * A self-signed key, which serves as the server's key, the client's key and the trust store.
	 */
	public static final String KEYSTORE = "stubs/contentserver/keystore.p12";
	public static final String KEYSTORE_PASSWORD = "stubpass";
	
	private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile(" filename=\"([^\"]*)\"");
	
	private final Map<String, String> m_fileNames = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> m_files = new ConcurrentHashMap<String, byte[]>();
	private final AtomicInteger m_lastId = new AtomicInteger();
	private volatile Map<String, String> m_lastHeaders = null;
	private final ServerSocket m_idc;
	private final ServerSocket m_idcs;
	private final ServerSocket m_http;
	
	/**
	 * Starts the listeners; a port of 0 picks a free one.
	 */
	public ContentServer(int idcPort, int idcsPort, int httpPort) throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		m_idc = listen(new ServerSocket(idcPort, 50, loopback), false);
		SSLServerSocket tls = (SSLServerSocket)createSslContext().getServerSocketFactory()
				.createServerSocket(idcsPort, 50, loopback);
		tls.setNeedClientAuth(true);
		m_idcs = listen(tls, false);
		m_http = listen(new ServerSocket(httpPort, 50, loopback), true);
	}
	
	public static void main(String[] args) throws Exception
	{
		ContentServer server = new ContentServer(port(args, 0, 4444), port(args, 1, 4445), port(args, 2, 4446));
		System.out.println("Content server stand-in: idc://localhost:" + server.getIdcPort()
				+ " idcs://localhost:" + server.getIdcsPort() + " http://localhost:" + server.getHttpPort() + "/idcplg");
		Thread.currentThread().join();
	}
	
	public int getIdcPort()
	{
		return m_idc.getLocalPort();
	}
	
	public int getIdcsPort()
	{
		return m_idcs.getLocalPort();
	}
	
	public int getHttpPort()
	{
		return m_http.getLocalPort();
	}
	
	/**
	 * @return the headers of the last request: socket header lines or HTTP headers
	 */
	public Map<String, String> getLastHeaders()
	{
		return m_lastHeaders;
	}
	
	public void close() throws IOException
	{
		m_idc.close();
		m_idcs.close();
		m_http.close();
	}
	
	private static int port(String[] args, int index, int defaultPort)
	{
		return args.length > index ? Integer.parseInt(args[index]) : defaultPort;
	}
	
	private static SSLContext createSslContext() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEYSTORE);
		try
		{
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		finally
		{
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}
	
	private ServerSocket listen(final ServerSocket listener, final boolean http)
	{
		Thread acceptor = new Thread(new Runnable()
		{
			public void run()
			{
				while (!listener.isClosed())
				{
					try
					{
						final Socket socket = listener.accept();
						Thread worker = new Thread(new Runnable()
						{
							public void run()
							{
								serve(socket, http);
							}
						});
						worker.setDaemon(true);
						worker.start();
					}
					catch (IOException exp)
					{
						// closed, or one failed accept: the loop checks which
					}
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return listener;
	}
	
	/**
	 * Reads one request, answers it and closes the socket.
	 */
	private void serve(Socket socket, boolean http)
	{
		try
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			String user;
			String path = "/idcplg";
			boolean multipart;
			byte[] body;
			if (http)
			{
				// "POST /idcplg HTTP/1.1", then "Name: value" lines up to a blank line
				path = readLine(in).split(" ")[1];
				for (String line = readLine(in); line.length() > 0; line = readLine(in))
				{
					headers.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
				}
				body = readBytes(in, Integer.parseInt(headers.get("Content-Length")));
				String authorization = headers.get("Authorization");
				user = "anonymous";
				if (authorization != null && authorization.startsWith("Basic "))
				{
					String decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
					// Only the user name is taken from the Basic credentials and the password is
					// never checked, unlike the Content Server, which authenticates the user
					// before serving the request.
					user = decoded.substring(0, decoded.indexOf(':'));
				}
				multipart = String.valueOf(headers.get("Content-Type")).startsWith("multipart/form-data");
			}
			else
			{
				// "NAME=value" lines up to "$$$$", then CONTENT_LENGTH bytes
				for (String line = readLine(in); !line.equals("$$$$"); line = readLine(in))
				{
					headers.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
				}
				body = readBytes(in, Integer.parseInt(headers.get("CONTENT_LENGTH")));
				user = headers.get("REMOTE_USER") != null ? headers.get("REMOTE_USER") : "anonymous";
				multipart = "application/x-unknown".equals(headers.get("CONTENT_TYPE"));
			}
			m_lastHeaders = headers;
			
			OutputStream out = socket.getOutputStream();
			if (!path.split("\\?")[0].equals("/idcplg"))
			{
				write(out, "HTTP/1.1 404 Not Found", "text/plain", null, ("No service at " + path + "\n").getBytes(StandardCharsets.UTF_8));
				return;
			}
			
			Map<String, String> locals = new LinkedHashMap<String, String>();
			Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
			Map<String, String> fileNames = new LinkedHashMap<String, String>();
			if (multipart)
			{
				readMultipart(body, locals, files, fileNames);
			}
			else
			{
				readText(body, locals);
			}
			answer(out, http ? "HTTP/1.1 200 OK" : null, locals, files, fileNames, user);
		}
		catch (Exception exp)
		{
			System.err.println("Content server stand-in: " + exp);
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}
	
	private void answer(OutputStream out, String status, Map<String, String> locals, Map<String, byte[]> files,
			Map<String, String> fileNames, String user) throws IOException
	{
		String service = locals.get("IdcService");
		String docName = locals.get("dDocName");
		DataBinder binder = new DataFactoryImpl().createBinder();
		Map<String, String> answer = binder.getLocalData();
		answer.putAll(locals);
		answer.put("StatusCode", "-1");
		if ("PING_SERVER".equals(service))
		{
			answer.put("StatusCode", "0");
			answer.put("StatusMessage", "You are logged in as " + user + ".");
		}
		else if ("CHECKIN_UNIVERSAL".equals(service))
		{
			byte[] file = files.get("primaryFile");
			// A check-in succeeds here with only dDocName and a primaryFile part, unlike the
			// Content Server, which also requires metadata such as the document's title, type and
			// security group.
			if (docName == null || file == null)
			{
				answer.put("StatusMessage", "CHECKIN_UNIVERSAL needs dDocName and a file part named primaryFile.");
			}
			else
			{
				// Files are held in memory and are lost when the process ends, unlike the Content
				// Server, which stores checked-in files in its repository.
				m_files.put(docName, file);
				m_fileNames.put(docName, fileNames.get("primaryFile"));
				answer.put("dID", String.valueOf(m_lastId.incrementAndGet()));
				answer.put("dOriginalName", fileNames.get("primaryFile"));
				answer.put("dFileSize", String.valueOf(file.length));
				answer.put("StatusCode", "0");
				answer.put("StatusMessage", "Checked in " + docName + ".");
			}
		}
		else if ("GET_FILE".equals(service))
		{
			byte[] file = docName != null ? m_files.get(docName) : null;
			if (file != null)
			{
				ByteArrayOutputStream download = new ByteArrayOutputStream();
				download.write((HdaSerializerUtils.IDC_CONTENT_LENGTH + file.length + "\n").getBytes(StandardCharsets.UTF_8));
				download.write(file);
				String disposition = "attachment; filename=\"" + m_fileNames.get(docName) + "\"";
				write(out, status, "application/octet-stream", disposition, download.toByteArray());
				return;
			}
			answer.put("StatusMessage", "No file is checked in as " + docName + ".");
		}
		else
		{
			answer.put("StatusMessage", "Unknown service " + service + ".");
		}
		
		ByteArrayOutputStream hda = new ByteArrayOutputStream();
		hda.write("<?hda jcharset=UTF-8?>\n".getBytes(StandardCharsets.UTF_8));
		new HdaBinderSerializer("UTF-8", new DataFactoryImpl()).serializeBinder(hda, binder);
		write(out, status, "text/hda; charset=UTF-8", null, hda.toByteArray());
	}
	
	/**
	 * Writes an answer: the HTTP status line if any, "Name: value" header lines, a blank line and
	 * the body.
	 */
	private static void write(OutputStream out, String status, String contentType, String disposition, byte[] body)
			throws IOException
	{
		StringBuilder head = new StringBuilder();
		if (status != null)
		{
			head.append(status).append("\r\nConnection: close\r\n");
		}
		head.append("Content-Type: ").append(contentType).append("\r\n");
		if (disposition != null)
		{
			head.append("Content-Disposition: ").append(disposition).append("\r\n");
		}
		head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}
	
	/**
	 * Reads the text form: a query line, then an optional "&lt;?hda ...?&gt;" line and HDA, whose
	 * local data overrides the query's values.
	 */
	private static void readText(byte[] body, Map<String, String> locals) throws IOException
	{
		String text = new String(body, StandardCharsets.UTF_8);
		for (String pair : text.substring(0, text.indexOf('\n')).trim().split("&"))
		{
			int index = pair.indexOf('=');
			if (index > 0)
			{
				locals.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		}
		locals.putAll(new HdaBinderSerializer("UTF-8", new DataFactoryImpl())
				.parseBinder(new ByteArrayInputStream(body)).getLocalData());
	}
	
	/**
	 * Reads a multipart/form-data body, whose first line gives the boundary.
	 */
	private static void readMultipart(byte[] body, Map<String, String> locals, Map<String, byte[]> files,
			Map<String, String> fileNames)
	{
		String data = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
		String boundary = data.substring(0, data.indexOf("\r\n", 2));
		for (String part : data.split(Pattern.quote(boundary)))
		{
			int headersEnd = part.indexOf("\r\n\r\n");
			if (part.startsWith("--") || headersEnd == -1)
			{
				continue;
			}
			String partHeaders = part.substring(0, headersEnd);
			byte[] content = part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = NAME.matcher(partHeaders);
			Matcher fileName = FILENAME.matcher(partHeaders);
			if (!name.find())
			{
				continue;
			}
			if (fileName.find())
			{
				files.put(name.group(1), content);
				fileNames.put(name.group(1), fileName.group(1));
			}
			else
			{
				locals.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
	}
	
	/**
	 * @return one line without its line end
	 */
	private static String readLine(InputStream in) throws IOException
	{
		String line = StreamUtil.readLine(in, "UTF-8");
		if (line == null || !line.endsWith("\n"))
		{
			throw new IOException("The request ended early");
		}
		return line.endsWith("\r\n") ? line.substring(0, line.length() - 2) : line.substring(0, line.length() - 1);
	}
	
	private static byte[] readBytes(InputStream in, int length) throws IOException
	{
		byte[] bytes = new byte[length];
		int count = 0;
		while (count < length)
		{
			int read = in.read(bytes, count, length - count);
			if (read == -1)
			{
				throw new IOException("The request ended early");
			}
			count += read;
		}
		return bytes;
	}
}
