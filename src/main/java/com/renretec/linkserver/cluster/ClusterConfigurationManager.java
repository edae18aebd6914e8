/*
 * Declares a single hook for saving the cluster configuration.
 */
package com.renretec.linkserver.cluster;

public interface ClusterConfigurationManager {
  void saveConfiguration();
}
