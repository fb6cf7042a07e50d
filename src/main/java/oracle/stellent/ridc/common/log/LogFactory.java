/*
 * Adapts java.util.logging to ILog: getLog looks up the Logger named after the class, and the
 * returned object converts each Level before delegating to it.
 */
package oracle.stellent.ridc.common.log;

import java.util.logging.Logger;

/**
 * Hands out logs that write through java.util.logging, under the name of the class that asks.
 */
public class LogFactory
{
	public static ILog getLog(Class<?> type)
	{
		// Logger.getLogger gives the same logger for the same name, so every log made for one
		// class shares that logger's configured level.
		final Logger logger = Logger.getLogger(type.getName());
		
		return new ILog()
		{
			public void log(String message, Level level)
			{
				logger.log(level.getLoggingLevel(), message);
			}
			
			public void log(String message, Throwable throwable, Level level)
			{
				logger.log(level.getLoggingLevel(), message, throwable);
			}
			
			public boolean isLogEnabled(Level level)
			{
				return logger.isLoggable(level.getLoggingLevel());
			}
		};
	}
}
