// Stands in for HA-JDBC's logger lookup: the first enabled LoggingProvider that java.util.ServiceLoader finds, else
// java.util.logging.
package net.sf.hajdbc.logging;

import java.util.ServiceLoader;

public class LoggerFactory
{
  public static Logger getLogger(Class<?> targetClass)
  {
    for (LoggingProvider provider : ServiceLoader.load(LoggingProvider.class, LoggerFactory.class.getClassLoader()))
    {
      if (provider.isEnabled())
      {
        return provider.getLogger(targetClass);
      }
    }
    
    final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(targetClass.getName());
    
    return new AbstractLogger()
    {
      public void log(Level level, Throwable e, String pattern, Object... args)
      {
        java.util.logging.Level l = level == Level.ERROR ? java.util.logging.Level.SEVERE : level == Level.WARN ? java.util.logging.Level.WARNING : level == Level.INFO ? java.util.logging.Level.INFO : java.util.logging.Level.FINE;
        
        if (logger.isLoggable(l))
        {
          logger.log(l, format(pattern, args), e);
        }
      }
    };
  }
}
