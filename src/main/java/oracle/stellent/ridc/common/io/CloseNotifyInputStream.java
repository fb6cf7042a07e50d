/*
 * Wraps a stream so that a callback runs when it is closed; ServiceResponse uses it so that
 * closing a response body also runs the method set on the response.
 */
package oracle.stellent.ridc.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream wrapper that runs its close method once, the first time it is closed, after the
 * wrapped stream is closed.
 */
public class CloseNotifyInputStream extends FilterInputStream
{
	/**
	 * What to do when the stream is closed, such as handing a connection back to its pool.
	 */
	public interface CloseMethod
	{
		void close() throws IOException;
	}
	
	private CloseMethod m_closeMethod = null;
	private boolean m_closed = false;
	
	public CloseNotifyInputStream(InputStream in)
	{
		super(in);
	}
	
	/**
	 * @param closeMethod the method to run when the stream is closed
	 */
	public void setCloseMethod(CloseMethod closeMethod)
	{
		m_closeMethod = closeMethod;
	}
	
	@Override
	public synchronized void close() throws IOException
	{
		// m_closed is set before anything is closed, so a second call returns at once even when
		// the first threw, and the method runs at most once.
		if (m_closed)
		{
			return;
		}
		m_closed = true;
		
		try
		{
			super.close();
		}
		finally
		{
			// In finally, so the close method runs even when closing the wrapped stream throws.
			if (m_closeMethod != null)
			{
				m_closeMethod.close();
			}
		}
	}
}
