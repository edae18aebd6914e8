package com.renretec.linkserver.plugin.context.netmanagement.topology;

/*
 * GenericNetworkTopologyProvider включает в топологию соединения любого типа.
 */
public class GenericNetworkTopologyProvider extends AbstractNetworkTopologyProvider {

  /*
   * Тип соединения не указывается, поэтому в модель попадают все соединения,
   * в том числе не имеющие определённого типа.
   */
  public GenericNetworkTopologyProvider() {
    // A null type disables type filtering in the base provider, so every link is kept.
    super(null);
  }

}
