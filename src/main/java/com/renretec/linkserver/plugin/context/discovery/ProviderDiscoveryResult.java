/*
 * Groups the discovery results that one provider produced for a single address into per-device
 * entries. Items are bucketed by device name in the devices map, with each entry created on first
 * use; services that were not found share the entry under the null key. Address, device type and
 * address name come from the owning result, while name and description come from the provider.
 * Record building, service listing and the active check all walk the same map.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Aggregates device discovery results of one discovery provider.
 */
public class ProviderDiscoveryResult {
  
  protected DiscoveryResult owner;
  protected DiscoveryProvider provider;
  
  public ProviderDiscoveryResult(DiscoveryResult ownerDiscoveryResult, DiscoveryProvider aDiscoveryProvider) {
    owner = ownerDiscoveryResult;
    provider = aDiscoveryProvider;
  }
  
  /**
   * Returns one record per active device and skips inactive ones; the list is empty when no device
   * is active or none was added.
   */
  public List<DataRecord> getRecords(DiscoveryOptions aDiscoveryOptions, CallerController aCallerController, String userNameString) {
    
    List<DataRecord> records = new LinkedList<DataRecord>();
    
    for (DeviceDiscoveryResult eachDevice : devices.values()) {
      if (!eachDevice.isActive()) {
        continue;
      }
      records.add(eachDevice.getRecord(aDiscoveryOptions, aCallerController, userNameString));
    }
    
    return records;
  }
  
  public String getAddress() {
    return owner.getAddress();
  }
  
  public String getDeviceType() {
    return owner.getDeviceType();
  }
  
  public String getAddressName() {
    return owner.getAddressName();
  }
  
  public String getName() {
    return provider.getName();
  }
  
  public String getDescription() {
    return provider.getDescription();
  }
  
  /**
   * Delegates to the owner, which looks up an existing device for this provider for the given
   * caller and user.
   */
  public boolean doesDeviceExist(CallerController aCallerController, String userNameString) {
    if (owner.findDevice(provider, aCallerController, userNameString) != null) {
      return true;
    }
    return false;
  }
  
  public void addDiscoveredItem(DiscoveryResultItem aDiscoveryResultItem) {
    getOrCreateDeviceData(aDiscoveryResultItem).addDiscoveredItem(aDiscoveryResultItem);
  }
  
  public void addUndiscoveredService(DiscoverableServiceDefinition aDiscoverableServiceDefinition) {
    getOrCreateDeviceData(null).addUndiscoveredService(aDiscoverableServiceDefinition);
  }
  
  private DeviceDiscoveryResult getOrCreateDeviceData(DiscoveryResultItem aDiscoveryResultItem) {
    // An item with no device name also maps to the null key, so it shares an entry with the
    // undiscovered services. Example: two items with the same device name land in one entry, which
    // is seeded from the first of them.
    String key = aDiscoveryResultItem == null ? null : aDiscoveryResultItem.getDeviceName();
    DeviceDiscoveryResult deviceData = devices.get(key);
    if (deviceData == null) {
      deviceData = new DeviceDiscoveryResult(this, aDiscoveryResultItem);
      devices.put(key, deviceData);
    }
    return deviceData;
  }
  
  /**
   * Concatenates the discovered services of every device in HashMap iteration order, which is not
   * fixed.
   */
  public Collection<? extends DiscoveredServiceData> getDiscoveredServices() {
    List<DiscoveredServiceData> services = new LinkedList<DiscoveredServiceData>();
    for (DeviceDiscoveryResult each : devices.values()) {
      services.addAll(each.getDiscoveredServices());
    }
    return services;
  }
  
  /**
   * True as soon as any device entry is active; false for an empty map.
   */
  public boolean isActive() {
    for (DeviceDiscoveryResult each : devices.values()) {
      if (each.isActive()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Map of device name to its discovery result. null key means undiscovered
   * services wrapper.
   */
  protected Map<String, DeviceDiscoveryResult> devices = new HashMap<String, DeviceDiscoveryResult>();
  
}
