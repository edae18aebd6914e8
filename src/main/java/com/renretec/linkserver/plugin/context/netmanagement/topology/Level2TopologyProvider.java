package com.renretec.linkserver.plugin.context.netmanagement.topology;

/**
 * Level2TopologyProvider включает в топологию только соединения типа "l2".
 */

public class Level2TopologyProvider extends AbstractNetworkTopologyProvider {

  public Level2TopologyProvider() {
    // Keeps only links whose type is exactly "l2".
    super("l2");
  }

}
