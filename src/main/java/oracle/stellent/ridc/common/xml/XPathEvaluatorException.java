/*
 * Unchecked wrapper for an XPath failure; it carries only the cause, which callers get back
 * through getCause.
 */
package oracle.stellent.ridc.common.xml;

/**
 * Raised by XPathEvaluator for a document that cannot be read or an expression that cannot be
 * compiled or evaluated. Unchecked, since it is thrown from methods without a throws clause.
 */
public class XPathEvaluatorException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	public XPathEvaluatorException(Throwable cause)
	{
		super(cause);
	}
}
