/*
 * Checked base of the library's request failures; ProtocolException extends it, so one catch of
 * IdcClientException also covers connection and transfer errors.
 */
package oracle.stellent.ridc;

/**
 * The checked exception of a client's initialization and of its service requests.
 */
public class IdcClientException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public IdcClientException(String message)
	{
		super(message);
	}
	
	public IdcClientException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public IdcClientException(Throwable cause)
	{
		super(cause);
	}
}
