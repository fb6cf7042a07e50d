/*
 * Runs ClientTestBase's services over HTTP against ContentServer's /idcplg listener. It adds
 * checks that only HTTP has: Basic credentials sent preemptively and not carried over to the next
 * user of a pooled connection, HttpProtocolException for statuses outside the accepted set, and
 * IdcHeader: locals sent as request headers.
 */
package oracle.stellent.ridc.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import oracle.stellent.ridc.ClientTestBase;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;

import org.junit.Test;

public class IdcHttpClientTest extends ClientTestBase
{
	private static IdcHttpClient client(int port, String path, int connectionSize)
	{
		IdcHttpClientConfig config = new IdcHttpClientConfig();
		// The path is part of the connection string, so another path, such as /elsewhere below,
		// reaches ContentServer's 404 answer.
		config.setConnectionString("http://localhost:" + port + path);
		config.setConnectionSize(connectionSize);
		return new IdcHttpClient(new IdcClientManager(), config);
	}
	
	@Override
	protected IdcHttpClient newClient(int connectionSize)
	{
		return client(s_server.getHttpPort(), "/idcplg", connectionSize);
	}
	
	@Test
	public void credentialsGoOutPreemptivelyAndLeaveWithTheConnection() throws Exception
	{
		IdcHttpClient client = newClient(1);
		DataBinder answer = client.sendRequest(new IdcContext("bob", "secret"),
				binder(client, "IdcService", "PING_SERVER")).getResponseAsBinder();
		assertEquals("You are logged in as bob.", answer.getLocal("StatusMessage"));
		// The credentials went out with the first request, without waiting for an authentication
		// challenge.
		assertTrue(s_server.getLastHeaders().get("Authorization").startsWith("Basic "));
		
		// The pool's one connection served bob; the next user has no credentials.
		answer = client.sendRequest(new IdcContext("carol"), binder(client, "IdcService", "PING_SERVER")).getResponseAsBinder();
		// carol has no password, and bob's credentials did not stay on the reused connection. No
		// Authorization header arrives, so ContentServer names the user anonymous.
		assertEquals("You are logged in as anonymous.", answer.getLocal("StatusMessage"));
		assertNull(s_server.getLastHeaders().get("Authorization"));
	}
	
	@Test
	public void statusOutsideValidSetRaisesUnlessListed() throws Exception
	{
		IdcHttpClient client = client(s_server.getHttpPort(), "/elsewhere", 1);
		try
		{
			client.sendRequest(new IdcContext("bob"), binder(client, "IdcService", "PING_SERVER"));
			fail("a 404 answer was taken");
		}
		catch (HttpProtocolException exp)
		{
			// The exception carries the status and the headers of the refused answer.
			assertEquals(404, exp.getStatus());
			assertEquals("text/plain", exp.getHeaders().get("Content-Type"));
		}
		
		ServiceResponse response = client.sendRequest(new IdcContext("bob"),
				binder(client, "IdcService", "PING_SERVER", "ridc:valid-http-codes", "200, 404"));
		assertEquals(ServiceResponse.ResponseType.STREAM, response.getResponseType());
		assertTrue(new String(readAll(response.getResponseStream()), "UTF-8").contains("/elsewhere"));
		response.close();
		
		// A server or proxy that cannot serve the request is no service answer either.
		IdcHttpClient unavailable = client(answerOnce("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n"), "/idcplg", 1);
		try
		{
			unavailable.sendRequest(new IdcContext("bob"), binder(unavailable, "IdcService", "PING_SERVER"));
			fail("a 503 answer was taken");
		}
		catch (HttpProtocolException exp)
		{
			assertEquals(503, exp.getStatus());
		}
	}
	
	@Test
	public void idcHeaderLocalsGoAsHttpHeaders() throws Exception
	{
		IdcHttpClient client = newClient(1);
		// Closing the response at once hands the single connection back; only the header that
		// reached the server is checked.
		client.sendRequest(new IdcContext("bob"), binder(client, "IdcService", "PING_SERVER", "IdcHeader:X-Trace", "t-1")).close();
		
		// The local's name after the IdcHeader: prefix becomes the header name.
		assertEquals("t-1", s_server.getLastHeaders().get("X-Trace"));
	}
}
