/*
 * Runs ClientTestBase's services over the socket protocol against ContentServer and adds checks
 * that only the socket client has. These cover TLS with keystore and trust files, IdcHeader:
 * locals as header lines, and IsJava=0 query lines. They also cover socket factories registered
 * per scheme, failures on write and on connect, answers without a length, and the bound of the
 * "pool" pool and the fallback for a pool name that is not registered.
 */
package oracle.stellent.ridc.protocol.intradoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.stellent.ridc.ClientTestBase;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.impl.SimpleConnectionPool;
import oracle.stellent.ridc.protocol.intradoc.socket.SocketConnection;
import oracle.stellent.ridc.protocol.intradoc.socket.SocketConnectionManager;

import org.junit.Test;

import contentserver.ContentServer;

public class IntradocClientTest extends ClientTestBase
{
	/**
	 * Static, because the pool manager builds CountingPool from its class and the test never holds
	 * the instance.
	 */
	private static final AtomicInteger s_countingPoolAcquires = new AtomicInteger();
	
	/**
	 * A pool class registered by a test.
	 */
	public static class CountingPool<T extends SocketConnection> extends SimpleConnectionPool<T>
	{
		@Override
		public T acquireConnection() throws ProtocolException
		{
			// The count is taken before delegating, so an acquire that fails is still counted.
			s_countingPoolAcquires.incrementAndGet();
			return super.acquireConnection();
		}
	}
	
	private static IntradocClientConfig config(String connectionString, int connectionSize, String pool)
	{
		IntradocClientConfig config = new IntradocClientConfig();
		config.setConnectionString(connectionString);
		config.setConnectionSize(connectionSize);
		config.setConnectionPool(pool);
		// A wait of 300, against the default of 30000 that IdcClientConfigTest checks, keeps the
		// refused second request of the bounded-pool test from waiting long.
		config.setConnectionWaitTime(300);
		return config;
	}
	
	private static String idc()
	{
		return "idc://localhost:" + s_server.getIdcPort();
	}
	
	@Override
	protected IntradocClient newClient(int connectionSize)
	{
		// "pool" names the bounded pool, whose size is connectionSize;
		// boundedPoolWaitsThenFailsUntilResponseIsClosed depends on that bound.
		return new IntradocClient(new IdcClientManager(), config(idc(), connectionSize, "pool"));
	}
	
	private static DataBinder ping(IntradocClient client, String... namesAndValues) throws Exception
	{
		DataBinder binder = binder(client, namesAndValues);
		// IdcService is put after the given pairs, so it replaces any IdcService among them.
		binder.putLocal("IdcService", "PING_SERVER");
		// Every ping goes as alice with no password; over the socket protocol ContentServer takes
		// the user from the REMOTE_USER header line alone.
		return client.sendRequest(new IdcContext("alice"), binder).getResponseAsBinder();
	}
	
	@Test
	public void requestOverTlsUsesKeystoreAndTrustSettings() throws Exception
	{
		IntradocClientConfig config = config("idcs://localhost:" + s_server.getIdcsPort(), 1, "pool");
		// The same keystore file gives the client's key, under alias stub, and the trust store.
		// ContentServer's TLS listener requires a client certificate, so without the key the
		// handshake would fail.
		config.setKeystoreFile(ContentServer.KEYSTORE);
		config.setKeystorePassword(ContentServer.KEYSTORE_PASSWORD);
		config.setKeystoreAlias("stub");
		config.setKeystoreAliasPassword(ContentServer.KEYSTORE_PASSWORD);
		config.setTrustManagerFile(ContentServer.KEYSTORE);
		config.setTrustManagerPassword(ContentServer.KEYSTORE_PASSWORD);
		
		DataBinder answer = ping(new IntradocClient(new IdcClientManager(), config), "dDocTitle", "over TLS");
		assertEquals("You are logged in as alice.", answer.getLocal("StatusMessage"));
		assertEquals("over TLS", answer.getLocal("dDocTitle"));
	}
	
	@Test
	public void idcHeaderLocalsGoAsHeaderLinesAndLeaveTheBody() throws Exception
	{
		// The locals are not in name order, and the IdcHeader local sits among them. The checks
		// below show that it goes out as header line A while the locals after it still reach the
		// body.
		DataBinder answer = ping(newClient(1), "dDocName", "D", "zz", "1", "a", "2", "IdcHeader:A", "header value", "dDocTitle", "T");
		
		assertEquals("header value", s_server.getLastHeaders().get("A"));
		// ContentServer echoes every local it reads from the body, so null here means the
		// IdcHeader local was not written there.
		assertNull(answer.getLocal("IdcHeader:A"));
		assertEquals("T", answer.getLocal("dDocTitle"));
	}
	
	@Test
	public void isJavaZeroSendsLocalDataAsQueryLine() throws Exception
	{
		// IsJava=0 makes the client write local data as a query line. ContentServer's readText
		// splits that line at '&' and '=' and URL-decodes each side, so the value's '&', '=' and
		// space test the client's encoding.
		DataBinder answer = ping(newClient(1), "IsJava", "0", "dDocTitle", "a&b=c d");
		
		assertEquals("0", answer.getLocal("StatusCode"));
		assertEquals("a&b=c d", answer.getLocal("dDocTitle"));
		// An unencoded query line would have given the server a value named b.
		assertFalse(answer.getLocalData().containsKey("b"));
	}
	
	@Test
	public void registeredSocketFactoryServesItsScheme() throws Exception
	{
		final AtomicInteger created = new AtomicInteger();
		// The factory serves the scheme counted, which the connection string below uses; the
		// counter shows that the client built its connection through this factory.
		IntradocClient.registerSocketFactory("counted", new SocketConnectionManager()
		{
			@Override
			public SocketConnection createConnection(IntradocClientConfig clientConfig) throws ProtocolException
			{
				created.incrementAndGet();
				return super.createConnection(clientConfig);
			}
		});
		IntradocClient client = new IntradocClient(new IdcClientManager(),
				config("counted://localhost:" + s_server.getIdcPort(), 1, "pool"));
		
		assertEquals("0", ping(client).getLocal("StatusCode"));
		// One request over a pool of one created exactly one connection.
		assertEquals(1, created.get());
	}
	
	@Test
	public void failedWritesReachTheCaller() throws Exception
	{
		IntradocClient.registerSocketFactory("unwritable", new SocketConnectionManager()
		{
			@Override
			public SocketConnection createConnection(IntradocClientConfig clientConfig)
			{
				// The connection still connects through SocketConnectionManager's
				// initializeConnection but refuses every write, so the request fails after the
				// socket is open.
				return new SocketConnection(clientConfig)
				{
					@Override
					public OutputStream getOutputStream() throws IOException
					{
						throw new IOException("no writes");
					}
				};
			}
		});
		IntradocClientConfig config = config("unwritable://localhost:" + s_server.getIdcPort(), 1, "pool");
		// A timeout of 1000, against the default of 60000, keeps any read on the open socket from
		// waiting long.
		config.setSocketTimeout(1000);
		IntradocClient client = new IntradocClient(new IdcClientManager(), config);
		try
		{
			ping(client);
			fail("a request that was never written was answered");
		}
		catch (ProtocolException exp)
		{
			// The IOException comes back as the cause of a ProtocolException, with its message
			// kept.
			assertEquals("no writes", exp.getCause().getMessage());
		}
		try
		{
			// The same failure must reach the caller for a request that carries a file part.
			checkIn(client, "UNWRITTEN", new byte[1]);
			fail("an upload that was never written was answered");
		}
		catch (ProtocolException exp)
		{
			assertEquals("no writes", exp.getCause().getMessage());
		}
	}
	
	@Test
	public void answerWithoutContentLengthKeepsMultibyteCharacters() throws Exception
	{
		// The answer has no header lines and no Content-Length, so the client cannot size it in
		// advance. é takes two UTF-8 bytes and € three, and each must be decoded as a whole.
		int port = answerOnce("<?hda jcharset=UTF-8?>\n@Properties LocalData\ndDocTitle=\u00e9 \u20ac\n@end\n");
		DataBinder answer = ping(new IntradocClient(new IdcClientManager(), config("idc://localhost:" + port, 1, "pool")));
		
		assertEquals("\u00e9 \u20ac", answer.getLocal("dDocTitle"));
	}
	
	@Test
	public void boundedPoolWaitsThenFailsUntilResponseIsClosed() throws Exception
	{
		IntradocClient client = newClient(1);
		// The response is left open, so it keeps the pool's only connection.
		ServiceResponse open = client.sendRequest(new IdcContext("alice"), binder(client, "IdcService", "PING_SERVER"));
		try
		{
			// With the wait time of 300, the second request gives up soon, with the pool's
			// message.
			ping(client);
			fail("a second request got a connection from a pool of one");
		}
		catch (ProtocolException exp)
		{
			assertTrue(exp.getMessage().startsWith("Unable to obtain connection from pool"));
		}
		// Closing the first response hands the connection back, and the next ping gets it.
		open.close();
		assertEquals("0", ping(client).getLocal("StatusCode"));
	}
	
	@Test
	public void unknownPoolFallsBackToSimpleAndRegisteredPoolIsUsed() throws Exception
	{
		// no-such-pool is not registered, yet the client works; the lines below show its pool has
		// no bound.
		IntradocClient fallback = new IntradocClient(new IdcClientManager(), config(idc(), 1, "no-such-pool"));
		ServiceResponse open = fallback.sendRequest(new IdcContext("alice"), binder(fallback, "IdcService", "PING_SERVER"));
		// "simple" has no bound: a second request works while the first is open.
		assertEquals("0", ping(fallback).getLocal("StatusCode"));
		open.close();
		
		IdcClientManager manager = new IdcClientManager();
		manager.getConnectionPoolManager().registerConnectionPool("counting", CountingPool.class);
		// The counter is static, so the check compares against the value read before the request
		// rather than against zero.
		int before = s_countingPoolAcquires.get();
		assertEquals("0", ping(new IntradocClient(manager, config(idc(), 1, "counting"))).getLocal("StatusCode"));
		// One ping through the counting pool means exactly one acquire.
		assertEquals(before + 1, s_countingPoolAcquires.get());
	}
	
	@Test
	public void harmlessMistakesAreRefused() throws Exception
	{
		// Binding and then closing a ServerSocket gives a port where nothing listens right
		// afterwards.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		IntradocClient nowhere = new IntradocClient(new IdcClientManager(), config("idc://localhost:" + closed.getLocalPort(), 1, "pool"));
		// Running the same request twice shows that a failed connect does not use up the pool of
		// one: the second try fails with a ConnectException too, not with the pool's wait error.
		for (int i = 0; i < 2; i++)
		{
			try
			{
				ping(nowhere);
				fail("a request reached a port where nothing listens");
			}
			catch (ProtocolException expected)
			{
				// The pool of one still holds its connection: the second try fails to connect too.
				assertTrue(expected.getCause() instanceof ConnectException);
			}
		}
		try
		{
			// A connection string with two ports does not parse, and setConnectionString throws at
			// once rather than when a connection is made.
			new IntradocClientConfig().setConnectionString("idc://a:1:2");
			fail("a malformed connection string was taken");
		}
		catch (RuntimeException expected)
		{
		}
	}
}
