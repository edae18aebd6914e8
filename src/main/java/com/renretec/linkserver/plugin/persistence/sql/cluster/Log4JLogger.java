/*
 * Routes HA-JDBC log calls to the shared cluster log4j logger, formatting each message from its
 * pattern and arguments and attaching the throwable only when one is given.
 */
package com.renretec.linkserver.plugin.persistence.sql.cluster;

import com.renretec.aggregate.common.Log;

import net.sf.hajdbc.logging.AbstractLogger;
import net.sf.hajdbc.logging.Level;

import org.apache.log4j.Logger;

/**
 * HA-JDBC logger that writes all messages to the cluster log.
 */
public class Log4JLogger extends AbstractLogger {

  private final Logger logger = Log.CLUSTER;

  /**
   * The target class is ignored, so all HA-JDBC components write through one logger.
   */
  public Log4JLogger(Class<?> targetClass) {    }

  @Override
  public void log(Level level, Throwable e, String pattern, Object... args){
    // DEBUG, INFO and TRACE messages are formatted only when their level is enabled, while ERROR
    // and WARN messages are always formatted before being passed on.
    switch (level){
      case DEBUG:
        if (logger.isDebugEnabled()){
          String message = format(pattern, args);
          if (e != null) {
            logger.debug(message, e);
          } else {
            logger.debug(message);
          }
        }
        break;
      case ERROR:
        // This variable stays in scope for the later cases, which assign it instead of declaring
        // their own.
        String message = format(pattern, args);
        if (e != null) {
          logger.error(message, e);
        } else {
          logger.error(message);
        }
        break;
      case INFO:
        if (logger.isInfoEnabled()){
          message = format(pattern, args);
          if (e != null) {
            logger.info(message, e);
          } else {
            logger.info(message);
          }
        }
        break;
      case TRACE:
        if (logger.isTraceEnabled()){
          message = format(pattern, args);
          if (e != null) {
            logger.trace(message, e);
          } else {
            logger.trace(message);
          }
        }
        break;
      case WARN:
        message = format(pattern, args);
        if (e != null) {
          logger.warn(message, e);
        } else {
          logger.warn(message);
        }
        break;
    }
  }
}
