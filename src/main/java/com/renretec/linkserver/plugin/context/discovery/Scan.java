package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Scans one host address against a set of service definitions and collects the findings in a
 * DiscoveryResult. submitTo hands the scan to an executor and keeps the future, which the check
 * loop polls so that cancellation ends the scan with ScanCancelled. Ping is checked first and
 * decides whether the other services are checked. Each service is tried with retries and saved
 * either as discovered items or as an undiscovered service. getDiscoveryResult cancels the future
 * and returns whatever result is available, flagged as unfinished or failed.
 */
public class Scan implements Callable<DiscoveryResult> {
  
  static final String     FIELD_DISCOVER_PING_FAILED_DEVICES = "discoverPingFailedDevices";
  
  private String                       hostAddress;
  private DiscoveryResult              discoveryResult;
  private DiscoveryOptions             options;
  private Future<DiscoveryResult>      future;
  /**
   * Holds the clone() results of the caller's definitions; it stays null when no map is given.
   */
  private Map<String, DiscoverableServiceDefinition> serviceDefinitions;
  private TasksFeedbacker feedbacker;
  
  public Scan(String hostAddressString, Map<String, DiscoverableServiceDefinition> aMap, DiscoveryOptions aDiscoveryOptions, DiscoveryResultRepository aDiscoveryResultRepository) {
    hostAddress = hostAddressString;
    setServiceDefinitions(aMap);
    options = aDiscoveryOptions;
    discoveryResult = new DiscoveryResult(hostAddressString, aDiscoveryResultRepository);
  }
  
  public Scan(String hostAddressString, Map<String, DiscoverableServiceDefinition> aMap, DiscoveryOptions aDiscoveryOptions, TasksFeedbacker aTaskFeedbacker, DiscoveryResultRepository aDiscoveryResultRepository) {
    this(hostAddressString, aMap, aDiscoveryOptions, aDiscoveryResultRepository);
    feedbacker = aTaskFeedbacker;
  }
  
  public Scan() {
    // Leaves address, options and definitions null; call() on such a scan fails, and the failure
    // is stored as the scan exception.
    this(null, null, null, null);
  }
  
  private void setServiceDefinitions(Map<String, DiscoverableServiceDefinition> aMap) {
    if (aMap == null)
      return;
    serviceDefinitions = new HashMap<String, DiscoverableServiceDefinition>();
    for (String eachKey : aMap.keySet()) {
      serviceDefinitions.put(eachKey, aMap.get(eachKey).clone());
    }
  }
  
  @Override
  public DiscoveryResult call() {
    
    long start = System.currentTimeMillis();
    
    try {
      
      DeviceTypeHolder deviceTypeHolder = new DeviceTypeHolder();
      
      /* Ping and save results */
      DiscoverableServiceDefinition ping = serviceDefinitions.get("ping");
      if (ping == null) {
        DiscoveryPerformer.getLogger().debug("pingServiceDefinition is null for " + hostAddress);
      }
      // Without a ping definition the host counts as not alive, yet the other services are still
      // scanned below.
      boolean isAlive = ping == null ? false : checkAndSaveDiscoveredItems(ping, deviceTypeHolder);
      DiscoveryPerformer.getLogger().debug(hostAddress + " is " + (isAlive ? "" : "not") + " alive");
      discoveryResult.setIsAlive(isAlive);
      
      /* Scan and save other services if needed */
      if (isAlive == false && ping != null && options.discoverPingFailedDevices() == false) {
        /* Do nothing, no device found. */
      }
      else {
        // Reached when ping answered, when there is no ping definition, or when the options ask
        // for ping-failed devices; only an unanswered ping with that option off skips this step.
        scanServicesButPing(deviceTypeHolder);
      }
      
      // Device type and the finished flag are set only on a normal run; a cancelled or failed scan
      // leaves them untouched.
      discoveryResult.setDeviceType(deviceTypeHolder.getResult());
      discoveryResult.setFinished(true);
      
    }
    catch (ScanCancelled ex) {
      // Cancellation is recorded without logging, unlike the other failures below.
      discoveryResult.setScanException(ex);
    }
    catch (Exception ex) {
      discoveryResult.setScanException(ex);
      DiscoveryPerformer.getLogger().debug("Exception while scanning " + hostAddress, ex);
    }
    
    // Called on every path through call(), including cancellation and errors, so the completion
    // count stays accurate; it is skipped if no feedbacker was given.
    if (feedbacker != null) {
      feedbacker.oneMoreCompleted();
    }
    
    long finish = System.currentTimeMillis();
    DiscoveryPerformer.getLogger().debug("Scan of " + hostAddress + " finished in " + (finish - start) + " ms.");
    return discoveryResult;
    
  }
  
  private void scanServicesButPing(DeviceTypeHolder deviceTypeHolder) throws ScanCancelled {
    /* Scan and save other services */
    for (DiscoverableServiceDefinition each : serviceDefinitions.values()) {
      // Ping was already checked in call(), so it is skipped here.
      if (each.getName().equals("ping")) {
        continue;
      }
      checkAndSaveDiscoveredItems(each, deviceTypeHolder);
    }
    
    // The address name is built only after all services are checked, using the same options and
    // definitions.
    discoveryResult.buildAddressName(options, serviceDefinitions);
  }
  
  public boolean checkAndSaveDiscoveredItems(DiscoverableServiceDefinition aServiceDefinition, DeviceTypeHolder aDeviceTypeHolder) throws ScanCancelled {
    // A definition that is switched off is never checked and is saved as undiscovered.
    List<DiscoveryResultItem> discoveredItems = aServiceDefinition.isUseService() ? checkServiceAndGetParametersOrNull(aServiceDefinition, hostAddress) : null;
    // Only a non-empty list counts as alive; null and empty both mean the service was not found.
    boolean isAlive = discoveredItems != null && discoveredItems.isEmpty() == false;
    if (isAlive) {
      discoveryResult.addDiscoveredItems(discoveredItems);
    }
    else {
      discoveryResult.addUndiscoveredService(aServiceDefinition);
    }
    
    if (isAlive) {
      aDeviceTypeHolder.consider(aServiceDefinition, hostAddress);
    }
    
    DiscoveryPerformer.getLogger().debug("Checked " + aServiceDefinition.getName() + " @ " + hostAddress + " -> " + isAlive);
    return isAlive;
  }
  
  public List<DiscoveryResultItem> checkServiceAndGetParametersOrNull(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String addressString) throws ScanCancelled {
    try {
      int discoveryRetries = aDiscoverableServiceDefinition.getDiscoveryRetries();
      // Each attempt checks for cancellation first. With a retry count of zero or less, no check
      // runs and null is returned. Example: with three retries where only the third check returns
      // items, those items are returned after two empty checks.
      for (int attemptNumber = 0; attemptNumber < discoveryRetries; attemptNumber++) {
        if (future != null && future.isCancelled()) {
          throw new ScanCancelled();
        }
        
        // The timeout comes from the definition, and this loop drives the retries.
        List<DiscoveryResultItem> checkResult = aDiscoverableServiceDefinition.check(addressString, aDiscoverableServiceDefinition.getDiscoveryTimeout(), 1);
        if (checkResult != null && checkResult.isEmpty() == false) {
          return checkResult;
        }
      }
    }
    catch (ScanCancelled ex) {
      throw ex;
    }
    catch (Exception ex) {
      // Any other failure ends the remaining attempts and is logged and reported as null, the same
      // as not found.
      DiscoveryPerformer.getLogger().error(ex.getMessage(), ex);
    }
    return null;
  }
  
  public void submitTo(ExecutorService executor) {
    // The stored future is needed for the cancellation checks, and submitTo must run before
    // getDiscoveryResult.
    future = executor.submit(this);
  }
  
  public DiscoveryResult getDiscoveryResult() {
    
    // Cancelling first means an unfinished scan is not waited for; on a completed future the
    // cancel has no effect and get returns its result.
    future.cancel(true);
    
    try {
      return future.get();
    }
    catch (CancellationException ex) {
      DiscoveryPerformer.getLogger().debug("Exception while getting future's result (" + this + ")", ex);
      // When cancelled or interrupted, the partly filled result is returned marked unfinished.
      discoveryResult.setFinished(false);
      return discoveryResult;
    }
    catch (InterruptedException ex) {
      DiscoveryPerformer.getLogger().debug("Exception while getting future's result (" + this + ")", ex);
      discoveryResult.setFinished(false);
      return discoveryResult;
    }
    catch (ExecutionException ex) {
      DiscoveryPerformer.getLogger().debug("Exception while getting future's result (" + this + ")", ex);
      discoveryResult.setFinished(false);
      // An execution failure also marks the result as failed.
      discoveryResult.setFailed(true);
      return discoveryResult;
    }
    
  }
  
}
