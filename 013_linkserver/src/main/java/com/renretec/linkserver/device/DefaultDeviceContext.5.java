package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.sync.Synchronizable;
import com.renretec.linkserver.event.EventHelper;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import org.apache.log4j.Logger;

public class DefaultDeviceContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildContext<C, M> implements Synchronizable<SynchronizationParameters>, DeviceContext<C, M>, DeviceContextConstants {
  
  private static final String DEV_READING_METADATA = Lsres.get().getString("devReadingMetadata");
  private static final String DEV_SYNCHRONIZING_SETTINGS = Lsres.get().getString("devSynchronizingSettings");
  
  private boolean fullSynchronizationOnConnect = false;

  private boolean reconnectionRequired;
  private SynchronizationParameters currentSyncParameters;
  private boolean lastSyncFailed;
  private boolean dependencyFailed;
  private DeviceDriver driver;
  
  
  @Override
  public SynchronizationResult executeSynchronization(SynchronizationParameters parameters) {
    Logger log = Log.DEVICE_SYNCHRONIZATION;
    SynchronizationResult result = null;
    SynchronizationResult asr = null;

    VirtualDeviceNetwork vd = null;

    try {
      Callable<SynchronizationResult> custom;
      
      // Queued custom tasks run first; the first non-null result ends the synchronization
      while ((custom = (Callable) getCustomSyncTasks().poll()) != null) {
        SynchronizationResult customResult = custom.call();
        
        if (customResult != null) {
          return customResult;
        }
      }
      
      currentSyncParameters = parameters;
      lastSyncFailed = false;
      dependencyFailed = false;
      
      DeviceDriver driver = getDriver();
      
      asr = checkSynchronizationAllowed(parameters, log);

      if (asr != null) {
        return asr;
      }

      vd = getVirtualNetwork();
      awaitVirtualNetwork(vd);

      driver.startSynchronization();

      List<VariableDefinition> virtualizableVariables = null;

      try {
        boolean freshlyConnected = false;

        updateCurrentSyncStatus(0, Lsres.get().getString("devConnectingToDevice"), parameters);

        if (driver.isUsesConnections()) {
          boolean connected = driver.isConnected();
          if (connected
              && !reconnectionRequired) {
            setOnline(true);
          } else {
            // A live connection is dropped first when a reconnection was requested, so connect
            // starts clean.
            if (connected) {
              disconnect();
            }

            try {
              driver.connect();
              setOnline(true);
              freshlyConnected = true;
            } catch (DeviceException ex) {
              // After a failed connect the variables are still walked. The first non-null variable
              // result is returned instead of the connection error (40).
              virtualizableVariables = createVariablesList(parameters);

              for (VariableDefinition virtualizableVariable : virtualizableVariables) {
                result = syncVariable(parameters, log, virtualizableVariable, virtualizableVariables.size() == 1, true);

                if (result != null) {
                  return result;
                }
              }

              logConnectionError(parameters.isFull() ? 4 : 1, ex);

              setOnline(false);

              return new SynchronizationResult(40, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
          }
        }

        // Reached only when connected or when the driver doesn't use connections, so the request
        // is satisfied.
        reconnectionRequired = false;

        // Connect-only requests stop here unless fullSynchronizationOnConnect forces the rest.
        if (parameters.isConnectOnly() && !fullSynchronizationOnConnect) {
          return new SynchronizationResult(0);
        }

        // Metadata is always reread right after a fresh connection. Otherwise it is reread only
        // when requested and the metadata property is non-zero.
        if (freshlyConnected
            || (parameters.isShouldReadMetadata() && getGenericProperties().getMetadata() != 0)) {
          updateCurrentSyncStatus(1, DEV_READING_METADATA, parameters);

          try {
            readAssets();

            // Descriptors are read before definitions, and only when active entities equals 1. Any
            // non-null result aborts the sync.
            if (getGenericProperties().getActiveEntities() == 1) {
              SynchronizationResult result2 = readVariableDescriptors();

              if (result2 != null) {
                return result2;
              }

              result2 = readFunctionDescriptors();

              if (result2 != null) {
                return result2;
              }

              result2 = readEventsDescriptors();

              if (result2 != null) {
                return result2;
              }
            }

            SynchronizationResult result2 = readVariableDefinitions();

            if (result2 != null) {
              return result2;
            }

            result2 = readFunctionDefinitions();

            if (result2 != null) {
              return result2;
            }

            result2 = readEventDefinitions();

            if (result2 != null) {
              return result2;
            }
          } catch (DisconnectionException ex) {
            EventHelper.fireInfoEvent(this, 3, Lsres.get().getString("devDisconnectedWhileReadingMetadata") + ": " + ex.getMessage());
            log.info(Lsres.get().getString("devDisconnectedWhileReadingMetadata"), ex);

            // Every mid-sync disconnection goes offline, drops the link and schedules a reconnect,
            // returning 60.
            setOnline(false);
            
            driver.disconnect();
            
            requestReconnection();
            
            return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
          }
        }

        try {
          driver.readBufferedData();
        } catch (DisconnectionException ex) {
          EventHelper.fireInfoEvent(this, 3, Lsres.get().getString("devDisconnectedWhileReadingBufferedData") + ": " + ex.getMessage());
          log.info(Lsres.get().getString("devDisconnectedWhileReadingBufferedData"), ex);

          setOnline(false);
          
          driver.disconnect();
          
          requestReconnection();
          
          return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }

        updateCurrentSyncStatus(2, DEV_SYNCHRONIZING_SETTINGS, parameters);
        virtualizableVariables = createVariablesList(parameters);

        for (VariableDefinition virtualizableVariable : virtualizableVariables) {
          // syncing always for hidden variables, and only depending on disableSynchronousSettingValueRW for others
          if (virtualizableVariable.isHidden()
              || !getGenericProperties().isDisableSynchronousSettingValueRW()) {

            result = syncVariable(parameters, log, virtualizableVariable, virtualizableVariables.size() == 1, false);

            if (result != null) {
              return result;
            }
          }
        }
      } finally {
        // Pairs with startSynchronization on every path, early returns included. A disconnection
        // here returns 60, which replaces any result or exception pending from the try block.
        try {
          driver.finishSynchronization();
        } catch (DisconnectionException ex) {
          EventHelper.fireInfoEvent(this, 3, Lsres.get().getString("devDisconnectedDuringSync") + ": " + ex.getMessage());
          log.info(Lsres.get().getString("devDisconnectedDuringSync"));

          setOnline(false);
          
          driver.disconnect();
          
          requestReconnection();
          
          return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }

        if (parameters.isShouldPersistStatus()) {
          persistSettingStatuses();
          saveVariableStatuses();
        }

        updateLastSyncTime(new Date(), parameters.isShouldPersistStatus());
        unhideSettingsCache(virtualizableVariables);
        updateAddresses();

        if (parameters.isFull()) {
          fireEvent("synchronized");
        }
      }

      return new SynchronizationResult(0);
    } catch (Throwable ex) {
      result = processSynchronizationError(log, ex);
    } finally {
      try {
        currentSyncParameters = null;
        updateGlobalOnlineStatus();
        updateCurrentSyncStatus(null, null, parameters);

        // Status expressions are skipped only when the allowance check reported a suspended sync.
        if ((asr == null) || !asr.isSuspended()) {
          processStatusExpressions();
        }
        
        if (vd != null) {
          // Sleeping before the release keeps the network semaphore held for the whole transaction
          // delay.
          Thread.currentThread().sleep(vd.getTransactionDelay());
        }
      } catch (Throwable ex) {
        // A failure during cleanup returns its own error result, replacing whatever the sync
        // produced, including success.
        return processSynchronizationError(log, ex);        
      } finally {
        // Runs on every exit once vd has been obtained, even when awaiting the network threw, and
        // only after the transaction delay above. An early return from custom tasks or
        // checkSynchronizationAllowed leaves vd null, so nothing is released there.
        if (vd != null && vd.getSemaphore() != null) {
          vd.getSemaphore().release();
        }
      }
    }

    return result;
  }

}
