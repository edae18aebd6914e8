package com.renretec.linkserver.plugin.context.netmanagement.topology;

/**
 * Level3TopologyProvider включает в топологию только соединения типа "l3".
 */

public class Level3TopologyProvider extends AbstractNetworkTopologyProvider {

  public Level3TopologyProvider() {
    // Keeps only links whose type is exactly "l3".
    super("l3");
  }

}
