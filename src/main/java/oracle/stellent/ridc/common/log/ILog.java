/*
 * The logging interface used across the library. Each Level maps to a java.util.logging level:
 * TRACE to FINEST, WARN to WARNING and ERROR to SEVERE. isLogEnabled lets callers skip building
 * messages that would be dropped.
 */
package oracle.stellent.ridc.common.log;

/**
 * The library's log.
 */
public interface ILog
{
	/**
	 * The levels of the library's messages, each with the java.util.logging level that it is
	 * written at.
	 */
	enum Level
	{
		TRACE(java.util.logging.Level.FINEST),
		WARN(java.util.logging.Level.WARNING),
		ERROR(java.util.logging.Level.SEVERE);
		
		private final java.util.logging.Level m_level;
		
		Level(java.util.logging.Level level)
		{
			m_level = level;
		}
		
		public java.util.logging.Level getLoggingLevel()
		{
			return m_level;
		}
	}
	
	void log(String message, Level level);
	
	void log(String message, Throwable throwable, Level level);
	
	boolean isLogEnabled(Level level);
}
