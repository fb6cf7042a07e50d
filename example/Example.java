/*
 * Runs one full round trip against a content server as one user. args[0] picks the protocol
 * client, and args[1] is the file. Three requests follow: PING_SERVER, CHECKIN_UNIVERSAL of the
 * file under the fixed name EXAMPLE, and GET_FILE of that name. Binder replies are read and closed
 * by getResponseAsBinder, while the download is read as a raw stream and closed by hand, so each
 * request hands its connection back before the next one starts. The run ends by comparing the
 * downloaded bytes with the local file.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.http.IdcHttpClient;
import oracle.stellent.ridc.protocol.http.IdcHttpClientConfig;
import oracle.stellent.ridc.protocol.intradoc.IntradocClient;
import oracle.stellent.ridc.protocol.intradoc.IntradocClientConfig;

/**
 * Pings a content server as a named user, checks a file in, gets it back and prints what came
 * back. Usage: Example connection-string file, where the connection string is idc://host:port,
 * idcs://host:port or http://host:port/idcplg.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		String connectionString = args[0];
		File file = new File(args[1]);
		IdcClientManager manager = new IdcClientManager();
		IdcClient<?, ?, ?> client;
		if (connectionString.startsWith("http"))
		{
			IdcHttpClientConfig config = new IdcHttpClientConfig();
			config.setConnectionString(connectionString);
			client = new IdcHttpClient(manager, config);
		}
		else
		{
			IntradocClientConfig config = new IntradocClientConfig();
			config.setConnectionString(connectionString);
			if (connectionString.startsWith("idcs"))
			{
				// The content server stand-in's keystore holds the key and the certificate to trust.
				config.setKeystoreFile("stubs/contentserver/keystore.p12");
				config.setKeystorePassword("stubpass");
				config.setTrustManagerFile("stubs/contentserver/keystore.p12");
				config.setTrustManagerPassword("stubpass");
			}
			client = new IntradocClient(manager, config);
		}
		// Every request below is sent with this context.
		IdcContext user = new IdcContext("example", "secret");
		
		DataBinder ping = client.createBinder();
		ping.putLocal("IdcService", "PING_SERVER");
		// getResponseAsBinder closes the response itself, so the ping's connection is free again
		// before the check-in.
		System.out.println("Ping: " + client.sendRequest(user, ping).getResponseAsBinder().getLocal("StatusMessage"));
		
		DataBinder checkin = client.createBinder();
		checkin.putLocal("IdcService", "CHECKIN_UNIVERSAL");
		checkin.putLocal("dDocName", "EXAMPLE");
		checkin.putLocal("dDocTitle", file.getName());
		// TransferFile opens the file only when asked for a stream, so the file must still exist
		// when the request is sent.
		checkin.addFile("primaryFile", new TransferFile(file));
		DataBinder checkedIn = client.sendRequest(user, checkin).getResponseAsBinder();
		System.out.println("Check-in: " + checkedIn.getLocal("StatusMessage") + " dID=" + checkedIn.getLocal("dID"));
		
		DataBinder getFile = client.createBinder();
		getFile.putLocal("IdcService", "GET_FILE");
		getFile.putLocal("dDocName", "EXAMPLE");
		ServiceResponse response = client.sendRequest(user, getFile);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = response.getResponseStream();
		byte[] buffer = new byte[8192];
		// Reads until read returns -1 and writes only count bytes each time, since a read may fill
		// the buffer only partly.
		for (int count = in.read(buffer); count != -1; count = in.read(buffer))
		{
			bytes.write(buffer, 0, count);
		}
		// Closing hands the connection back. The headers stay readable afterwards because the
		// response holds them apart from the stream.
		response.close();
		System.out.println("Download: " + response.getHeaders().get("idc-file") + " bytes, "
				+ (Arrays.equals(bytes.toByteArray(), Files.readAllBytes(file.toPath())) ? "the same" : "NOT the same")
				+ " as " + file);
	}
}
