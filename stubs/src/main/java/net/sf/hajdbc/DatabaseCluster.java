// Stands in for HA-JDBC's DatabaseCluster: the cluster as its JMX bean shows it.
package net.sf.hajdbc;

public interface DatabaseCluster<Z, D extends Database<Z>>
{
  String getId();
  
  D getDatabase(String id);
  
  void addListener(DatabaseClusterListener listener);
  
  void addSynchronizationListener(SynchronizationListener listener);
}
