/*
 * Turns the configured SQL dialect name into a Hibernate Dialect, adding Hibernate's dialect
 * package to bare names.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.server.ServerConfig;

import org.hibernate.dialect.Dialect;
import java.util.Properties;

import org.hibernate.cfg.Environment;

public class DialectHelper
{
  static String createDialectName(final ServerConfig config)
  {
    String dialect = config.getDatabaseSqlDialect();

    // A name without a dot, such as "H2Dialect", becomes "org.hibernate.dialect.H2Dialect"; a
    // dotted name is used as given.
    if (dialect.indexOf('.') == -1)
    {
      dialect = "org.hibernate.dialect." + dialect;
    }

    return dialect;
  }

  public static Dialect createDialect(final ServerConfig config)
  {
    Properties props = new Properties();
    props.put(Environment.DIALECT, createDialectName(config));
    return Dialect.getDialect(props);
  }
}
