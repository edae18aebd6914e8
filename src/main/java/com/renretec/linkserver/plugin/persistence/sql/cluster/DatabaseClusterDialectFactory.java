/*
 * Creates HA-JDBC dialects for a dialect key fixed at construction: each call looks up the class
 * ClusterHelper registers under that key and instantiates it reflectively, turning any failure
 * into an IllegalStateException naming the key.
 */
package com.renretec.linkserver.plugin.persistence.sql.cluster;

import net.sf.hajdbc.dialect.Dialect;
import net.sf.hajdbc.dialect.DialectFactory;

public class DatabaseClusterDialectFactory  implements DialectFactory {

  private final String dialect;

  public DatabaseClusterDialectFactory(String dialect) {
    this.dialect = dialect;
  }

  @Override
  public String getId() {
    return null;
  }

  @Override
  public Dialect createDialect() {
    try {
      return (Dialect) ClusterHelper.getClusterDialectClasses().get(dialect).newInstance();
    } catch (Exception ex) {
      throw new IllegalStateException("Error creating instance of cluster dialect: " + dialect, ex);
    }
  }
}
