/*
 * Holds the attribute names for the active and inactive database lists.
 */
package com.renretec.linkserver.cluster;

public class ClusterConstants {
  public static final String ATTRIBUTE_INACTIVE_DATABASES = "inactiveDatabases";
  public static final String ATTRIBUTE_ACTIVE_DATABASES = "activeDatabases";
}
