/*
 * Checks the defaults of IdcClientConfig's typed getters, and that property text which does not
 * parse falls back to the default instead of failing. Also checks how IntradocClientConfig splits
 * a connection string into scheme, host and port.
 */
package oracle.stellent.ridc;

import static org.junit.Assert.assertEquals;

import oracle.stellent.ridc.protocol.intradoc.IntradocClientConfig;

import org.junit.Test;

public class IdcClientConfigTest
{
	@Test
	public void typedSettingsFallBackToDefaultsAndConnectionStringFillsSocket()
	{
		IdcClientConfig config = new IdcClientConfig();
		assertEquals(20, config.getConnectionSize());
		assertEquals(30000L, config.getConnectionWaitTime());
		assertEquals(60000, config.getSocketTimeout());
		assertEquals("pool", config.getConnectionPool());
		
		// Neither "20x" nor "soon" parses as a number, so the getters below still give 20 and
		// 30000 rather than throwing; a typed setter's value, 5, is read back as set.
		config.setProperty("connectionSize", "20x");
		config.setProperty("connectionWaitTime", "soon");
		config.setSocketTimeout(5);
		assertEquals(20, config.getConnectionSize());
		assertEquals(30000L, config.getConnectionWaitTime());
		assertEquals(5, config.getSocketTimeout());
		
		IntradocClientConfig socketConfig = new IntradocClientConfig();
		socketConfig.setConnectionString("idcs://server.example:5555");
		assertEquals("idcs", socketConfig.getSocketType());
		assertEquals("server.example", socketConfig.getHostname());
		assertEquals(5555, socketConfig.getPort());
		socketConfig = new IntradocClientConfig();
		// With no port in the string, the port falls to 4444.
		socketConfig.setConnectionString("idc://other");
		assertEquals("idc", socketConfig.getSocketType());
		assertEquals("other", socketConfig.getHostname());
		assertEquals(4444, socketConfig.getPort());
	}
}
