package oracle.stellent.ridc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import contentserver.ContentServer;

/**
 * The services that both clients send, run against the content server stand-in; each subclass
 * makes its own client.
 */
public abstract class ClientTestBase
{
	protected static ContentServer s_server;
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		s_server = new ContentServer(0, 0, 0);
	}
	
	@AfterClass
	public static void stopServer() throws Exception
	{
		s_server.close();
	}
	
	/**
	 * @return a client of the stand-in with connection pool "pool" of the given size
	 */
	protected abstract IdcClient<?, ?, ?> newClient(int connectionSize);
	
	protected static DataBinder binder(IdcClient<?, ?, ?> client, String... namesAndValues)
	{
		DataBinder binder = client.createBinder();
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			binder.putLocal(namesAndValues[i], namesAndValues[i + 1]);
		}
		return binder;
	}
	
	protected static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count = in.read(buffer); count != -1; count = in.read(buffer))
		{
			bytes.write(buffer, 0, count);
		}
		return bytes.toByteArray();
	}
	
	/**
	 * Answers one connection with the given text, whatever it asks, then reads it to its end.
	 * 
	 * @return the port listened on
	 */
	protected static int answerOnce(final String answer) throws IOException
	{
		final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Socket socket = listener.accept();
					listener.close();
					socket.setSoTimeout(5000);
					socket.getOutputStream().write(answer.getBytes("UTF-8"));
					readAll(socket.getInputStream());
					socket.close();
				}
				catch (IOException ignored)
				{
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return listener.getLocalPort();
	}
	
	protected static DataBinder checkIn(IdcClient<?, ?, ?> client, String docName, byte[] content) throws Exception
	{
		File file = File.createTempFile("upload", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		DataBinder binder = binder(client, "IdcService", "CHECKIN_UNIVERSAL", "dDocName", docName);
		binder.addFile("primaryFile", new TransferFile(file));
		return client.sendRequest(new IdcContext("alice"), binder).getResponseAsBinder();
	}
	
	@Test
	public void requestEchoesValuesAndNamesUser() throws Exception
	{
		IdcClient<?, ?, ?> client = newClient(2);
		DataBinder answer = client.sendRequest(new IdcContext("bob", "secret"),
				binder(client, "IdcService", "PING_SERVER", "dDocTitle", "line one\nback\\slash é")).getResponseAsBinder();
		
		assertEquals("0", answer.getLocal("StatusCode"));
		assertEquals("You are logged in as bob.", answer.getLocal("StatusMessage"));
		assertEquals("line one\nback\\slash é", answer.getLocal("dDocTitle"));
	}
	
	@Test
	public void uploadGivesIdAndSize() throws Exception
	{
		DataBinder answer = checkIn(newClient(2), "UPLOAD", "twelve bytes".getBytes("UTF-8"));
		
		assertEquals("0", answer.getLocal("StatusCode"));
		assertNotNull(answer.getLocal("dID"));
		assertEquals("12", answer.getLocal("dFileSize"));
	}
	
	@Test
	public void downloadGivesBytesAndSizeAndHandsConnectionBack() throws Exception
	{
		IdcClient<?, ?, ?> client = newClient(1);
		byte[] content = "first line\r\n<?hda not a binder\n\u0000\u00ff".getBytes("UTF-8");
		checkIn(client, "DOWNLOAD", content);
		
		ServiceResponse response = client.sendRequest(new IdcContext("alice"),
				binder(client, "IdcService", "GET_FILE", "dDocName", "DOWNLOAD"));
		assertEquals(ServiceResponse.ResponseType.STREAM, response.getResponseType());
		assertArrayEquals(content, readAll(response.getResponseStream()));
		assertEquals(String.valueOf(content.length), response.getHeaders().get("Content-Length"));
		assertEquals(String.valueOf(content.length), response.getHeaders().get("idc-file"));
		response.close();
		
		// The pool holds one connection: the next request needs the one that close handed back.
		DataBinder missing = client.sendRequest(new IdcContext("alice"),
				binder(client, "IdcService", "GET_FILE", "dDocName", "NO_SUCH_DOC")).getResponseAsBinder();
		assertEquals("-1", missing.getLocal("StatusCode"));
		assertTrue(missing.getLocal("StatusMessage").contains("NO_SUCH_DOC"));
	}
}
