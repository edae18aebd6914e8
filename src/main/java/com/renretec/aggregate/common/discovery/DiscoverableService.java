package com.renretec.aggregate.common.discovery;

import java.util.List;

/**
 * Checks whether a host runs a service.
 */
public interface DiscoverableService
{
  /**
   * The ways the service was found at the address, each with the connection properties that
   * worked; null or empty when it was not found.
   */
  List<DiscoveryResultItem> check(DiscoverableServiceDefinition serviceDefinition, String address, long timeout, int retriesCount);
}
