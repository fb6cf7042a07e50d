/*
 * Feeds hand-written bodies to HdaBinderSerializer and HdaSerializerUtils and checks both what
 * they take out and what they leave in the stream.
 */
package oracle.stellent.ridc.model.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import oracle.stellent.ridc.common.util.StreamUtil;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;

import org.junit.Test;

/**
 * The rules of reading a response body that the socket and HTTP clients rest on but the stand-in's
 * answers do not reach.
 */
public class HdaSerializationTest
{
	private static InputStream stream(String text) throws Exception
	{
		// BufferedInputStream supports mark and reset. A reader that looks ahead can therefore
		// leave bytes in place, as the plain case at the end checks.
		return new BufferedInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}
	
	@Test
	public void parsePassesOverHeaderLineAndOtherSections() throws Exception
	{
		// Only the LocalData section lands in local data, so the ResultSet's name=skipped line is
		// passed over. A line is split at its first '=' only, so a=1=2 gives "1=2". The escapes \n
		// and \\ become a newline and one backslash.
		DataBinder binder = new HdaBinderSerializer("UTF-8", new DataFactoryImpl()).parseBinder(stream(
				"<?hda jcharset=UTF-8?>\n@ResultSet Rows\n2\nname=skipped\n@end\n@Properties LocalData\n"
				+ "a=1=2\nb=x\\ny\\\\z\n@end\n"));
		
		assertEquals("1=2", binder.getLocal("a"));
		assertEquals("x\ny\\z", binder.getLocal("b"));
		assertNull(binder.getLocal("name"));
	}
	
	@Test
	public void formatAndFileLengthLineAreReadAhead() throws Exception
	{
		// A body that starts with the whole "@Properties LocalData" line counts as HDA; the
		// cut-off "@Pr" is taken as a plain stream.
		assertEquals(HdaSerializerUtils.FormatType.HDA_TYPE, HdaSerializerUtils.determineFormat(stream("@Properties LocalData\n"), "UTF-8"));
		assertEquals(HdaSerializerUtils.FormatType.STREAM_TYPE, HdaSerializerUtils.determineFormat(stream("@Pr"), "UTF-8"));
		
		InputStream download = stream(HdaSerializerUtils.IDC_CONTENT_LENGTH + "4\nbody");
		// Reading the length line consumes it, so the next read starts at the file's bytes.
		assertEquals(4, HdaSerializerUtils.readIdcContentLength(download));
		assertEquals("body", StreamUtil.readLine(download, "UTF-8"));
		
		// A body without the line is left as it was.
		InputStream plain = stream("no length line\r\nrest");
		assertEquals(-1, HdaSerializerUtils.readIdcContentLength(plain));
		assertEquals("no length line\r\n", StreamUtil.readLine(plain, "UTF-8"));
	}
}
