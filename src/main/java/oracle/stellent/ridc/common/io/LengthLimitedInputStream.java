/*
 * Caps how much can be read from a wrapped stream at a byte count given up front; every read and
 * skip path lowers m_remaining, and reads stop at zero.
 */
package oracle.stellent.ridc.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from the wrapped stream, then reports its end.
 */
public class LengthLimitedInputStream extends FilterInputStream
{
	/**
	 * The bytes that may still be read.
	 */
	private long m_remaining;
	
	public LengthLimitedInputStream(InputStream in, long length)
	{
		super(in);
		m_remaining = length;
	}
	
	@Override
	public int read() throws IOException
	{
		if (m_remaining <= 0)
		{
			return -1;
		}
		
		int value = super.read();
		if (value != -1)
		{
			m_remaining--;
		}
		return value;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (m_remaining <= 0)
		{
			return -1;
		}
		
		// Asks the wrapped stream for no more than is left: with 10 bytes remaining and an
		// 8192-byte buffer, at most 10 are requested. The cast is safe, since the minimum is never
		// above length.
		int count = super.read(buffer, offset, (int)Math.min(length, m_remaining));
		if (count > 0)
		{
			m_remaining -= count;
		}
		return count;
	}
	
	@Override
	public long skip(long count) throws IOException
	{
		long skipped = super.skip(Math.min(count, m_remaining));
		m_remaining -= skipped;
		return skipped;
	}
	
	@Override
	public int available() throws IOException
	{
		return (int)Math.min(super.available(), m_remaining);
	}
	
	@Override
	public boolean markSupported()
	{
		return false;
	}
}
