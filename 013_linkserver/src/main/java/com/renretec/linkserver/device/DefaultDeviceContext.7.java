package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DeviceSettingStatus;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.aggregate.common.device.sync.ValueWriter;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.DateUtils;
import com.renretec.aggregate.common.util.Quality;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.sync.Synchronizable;
import com.renretec.linkserver.event.EventHelper;

import java.awt.Color;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DefaultDeviceContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildContext<C, M>
    implements Synchronizable<SynchronizationParameters>, DeviceContext<C, M>, DeviceContextConstants
{
  private static final String DEVICE = Cres.get().getString("device");
  
  /**
   * The two controllers are separate instances, so the sync code can tell them apart by identity.
   */
  public static final CallerController NORMAL_CALLER_CONTROLLER = new UncheckedCallerController();
  public static final CallerController SUPPRESSING_CALLER_CONTROLLER = new UncheckedCallerController();
  
  public static final RequestController DEVICE_CONTROLLER_REQUEST;
  
  public static final TableFormat EF_BACKDATED_CHANGE;
  
  private Evaluator evaluator;
  
  private String currentStatus;
  private Color currentColor;
  
  private DeviceDriver driver;
  
  private long statVariableReads = 0;
  private long statVariableWrites = 0;
  private long statEvents = 0;
  
  /**
   * Totals are shared by all device contexts and updated atomically; per-instance counters are
   * plain fields.
   */
  private static AtomicLong statTotalVariableReads;
  private static AtomicLong statTotalVariableWrites;
  private static AtomicLong statTotalEvents;
  
  protected boolean usePredefinedQualityCodes = true;
  
  public Date syncVariable(VariableDefinition vd, SettingSynchronizationOptions sso, int directionOverride, Date serverTime, Date deviceTime,
      boolean updatedInServerCache, boolean disconnected, ValueReader serverReader, ValueWriter serverWriter, ValueReader deviceReader,
      ValueWriter deviceWriter) throws DisconnectionException, ContextException, DeviceException
  {
    Logger log = Log.DEVICE_SYNCHRONIZATION;
    
    long syncStartTime = System.currentTimeMillis();
    
    boolean synched = false;
    Date thisTime = new Date();
    boolean haveBothTimes = deviceTime != null && serverTime != null;
    boolean canToServer = serverWriter != null;
    // Without both timestamps, the cache flag decides: a value not updated in the server cache is
    // pulled from the device.
    boolean shouldToServer = haveBothTimes ? serverTime.compareTo(deviceTime) < 0 : !updatedInServerCache;
    boolean canToDevice = deviceWriter != null && !disconnected;
    // With both timestamps the newer side wins; equal times set neither flag, so nothing is synced
    // unless a direction override is given.
    boolean shouldToDevice = haveBothTimes ? serverTime.compareTo(deviceTime) > 0 : updatedInServerCache;
    
    // Direction: -1 is unknown, 1 is device to server, 2 is server to device
    int direction = -1;
    
    DisconnectionException disconnectionError = null;
    ContextException internalError = null;
    DeviceException deviceError = null;
    
    // A non-zero override wins over the timestamps. A pending server-side change (to device) is
    // preferred over a device read.
    if(directionOverride != 0)
    {
      direction = directionOverride;
    } else if(shouldToDevice)
    {
      direction = 2;
    } else if(shouldToServer)
    {
      direction = 1;
    }
    
    // Change caller controller if statistics not needed for this sync iteration
    CallerController ioCaller = NORMAL_CALLER_CONTROLLER;
    
    // Only every N-th sync keeps statistics. With history rate 3, counters 0, 3 and 6 use the
    // normal controller and 1, 2, 4 and 5 use the suppressing one. The counter advances only on a
    // completed sync.
    if(sso.getHistoryRate() > 0)
    {
      if(sso.getSynchronizationsCounter() % sso.getHistoryRate() != 0)
      {
        ioCaller = SUPPRESSING_CALLER_CONTROLLER;
      }      
    }
    
    DeviceSettingStatus settingStatus = getSettingStatus(vd.getName());
    
    if(direction == 2)
    {
      if(canToDevice)
      {
        if(log.isDebugEnabled())
        {
          DateFormat formatter = DateUtils.createDateFormatter();
          log.debug("Synchronizing variable '" + vd.getName() + "' from " + serverReader + " to " + deviceWriter + " (updated: " + updatedInServerCache + ", server time: " + (serverTime != null ? formatter.format(serverTime) : serverTime) + ", device time: " + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + ", changing to: " + formatter.format(thisTime) + ")");
        }
        
        long writeStartTime = System.currentTimeMillis();
        
        DataTable value = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
        
        deviceWriter.write(value, ioCaller, DEVICE_CONTROLLER_REQUEST);
        
        long writeTime = System.currentTimeMillis() - writeStartTime;
        
        // Clearing the updated flag records that the cached change has reached the device, so the
        // next cycle stops pushing it.
        settingStatus.setUpdated(false);
        settingStatus.setTime(thisTime);
        settingStatus.setDuration(writeTime);
        settingStatus.setDirection(2);
        settingStatus.setError(null);
        
        statVariableWrites++;
        statTotalVariableWrites.incrementAndGet();
        
        synched = true;
      } else
      {
        log.info("Need to sync variable '" + vd.getName() + "' from server to device but operation is not allowed");
      }
    }
    
    if(direction == 1)
    {
      if(canToServer)
      {
        if(log.isDebugEnabled())
        {
          DateFormat formatter = DateUtils.createDateFormatter();
          log.debug("Synchronizing variable '" + vd.getName() + "' from " + deviceReader + " to " + serverWriter + " (updated: " + updatedInServerCache + ", server time: " + (serverTime != null ? formatter.format(serverTime) : serverTime) + ", device time: " + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + ", changing to: " + formatter.format(thisTime) + ")");
        }
        
        // Check for condition first
        if(isConditionSatisfied(vd, sso, serverReader, log, ioCaller))
        {
          long readStartTime = System.currentTimeMillis();
          
          DataTable newValue;
          
          try
          {
            if(disconnected)
            {
              // Try to read last known value in the server cache
              newValue = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
              
              // With predefined codes on, the fallback quality overwrites whatever quality the
              // cached table carried.
              if(usePredefinedQualityCodes || newValue.getQuality() == null)
              {
                newValue.setQuality(Quality.BAD_NOT_CONNECTED);                
              }
              
            } else
            {
              // Read from the device
              newValue = deviceReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
              
              if(newValue.getQuality() == null)
              {
                newValue.setQuality(getGenericProperties().getSettingsDefaultQuality());
              }
            }
          } catch (DisconnectionException ex)
          {
            // Try to read last known value in the server cache
            if(!sso.allowsOfflineValues())
            {
              throw ex;
            }
            
            newValue = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
            if(usePredefinedQualityCodes || newValue.getQuality() == null)
            {
              newValue.setQuality(Quality.BAD_NOT_CONNECTED);
            }
            disconnectionError = ex;
          } catch (ContextException ex)
          {
            if(!sso.allowsErroneousValues())
            {
              throw ex;
            }
            
            newValue = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
            if(usePredefinedQualityCodes || newValue.getQuality() == null)
            {
              newValue.setQuality(Quality.BAD_CONFIGURATION_ERROR);
            }
            internalError = ex;
          } catch (DeviceException ex)
          {
            if(!sso.allowsErroneousValues())
            {
              throw ex;
            }
            
            newValue = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
            if(usePredefinedQualityCodes || newValue.getQuality() == null)
            {
              newValue.setQuality(Quality.BAD_DEVICE_FAILURE);
            }
            deviceError = ex;
          }
          
          long readTime = System.currentTimeMillis() - readStartTime;
          
          boolean shouldSaveOnServer = true;
          
          if(sso.allowsChangesOnly())
          {
            // The cached value is read again here and compared with the new one. When they are
            // equal the write is skipped, unless the server time is missing.
            shouldSaveOnServer = serverReader != null && !Util.equals(serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST), newValue);
          }
          
          Expression filter = sso.getFilterExpression();
          Boolean passedFilter = true;
          if(filter != null)
          {
            try
            {
              evaluator.getDefaultResolver().setDefaultTable(newValue);
              Object filterResult = evaluator.evaluate(filter);
              // If the filter has evaluated to a new table object then use it for further processing
              if (filterResult != null && filterResult instanceof DataTable) 
                newValue = (DataTable)filterResult;
              else
                passedFilter = Util.convertToBoolean(filterResult, true, false);
            } catch (Exception ex)
            {
                log.warn("Error evaluating filter expression for '" + vd.getName() + "'", ex);
            } finally
            {
              // The evaluator's default table is shared state, so it is reset even on failure.
              evaluator.getDefaultResolver().setDefaultTable(null);
            }
          }
          
          if(passedFilter)
          {
            // A missing server time always forces a write, even when changes-only would skip it.
            if(serverTime == null || shouldSaveOnServer)
            {
              serverWriter.write(newValue, ioCaller, DEVICE_CONTROLLER_REQUEST);
            } else
            {
              // The cache is not rewritten, but statistics and the updated event are still
              // produced so the poll stays visible.
              updateStatistics(vd.getName(), ioCaller, thisTime, newValue);
              
              if(sso.getDeliverUpdates())
              {
                fireUpdatedEvent(vd, getCallerController(), newValue);
              }
              
              if(log.isDebugEnabled())
              {
                log.debug("Skipping cache update for '" + vd.getName() + "' as it was already cached and new value is equal to the old one: " + newValue);
              }
            }
          } else
          {
            if(log.isDebugEnabled())
            {
              log.debug("Device value for variable '" + vd.getName() + "' doesn't pass the filter: " + newValue.dataAsString());
            }
          }
          
          // Status and read counters are recorded even when the filter rejected the value or the
          // cache write was skipped.
          settingStatus.setDirection(1);
          settingStatus.setTime(thisTime);
          settingStatus.setDuration(readTime);
          settingStatus.setError(null);
          
          statVariableReads++;
          statTotalVariableReads.incrementAndGet();
          
          synched = true;
        } else
        {
          if(log.isDebugEnabled())
          {
            log.debug("Variable '" + vd.getName() + "' was not synchronized due to a condition was not satisfied");
          }
        }
      } else
      {
        log.info("Need to sync variable '" + vd.getName() + "' from device to server but server operation is not allowed");
      }
    }
    
    if(synched)
    {
      sso.incrementSynchronizationsCounter();
      updateVariableSyncStatus(vd.getName(), false);
    } else
    {
      if(log.isDebugEnabled())
      {
        DateFormat formatter = DateUtils.createDateFormatter();
        log.debug("Skipping synchronization of variable '" + vd.getName() + "' in context '" + getPath() + "': server time '" + (serverTime != null ? formatter.format(serverTime) : serverTime) + "', device time '" + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + "', updated in cache: '" + updatedInServerCache + "'");
      }
    }
    
    Long syncEndTime = System.currentTimeMillis();
    
    // Slow syncs are logged: 45 s gives DEBUG, 200 s (over 3 minutes) gives INFO, and anything up
    // to 30 s is not logged.
    if(syncEndTime - syncStartTime > 30 * 1000L)
    {
      Level level = syncEndTime - syncStartTime > 3 * 60 * 1000L ? Level.INFO : Level.DEBUG;
      Log.PERFORMANCE.log(level, "Synchronization of variable '" + vd.getName() + "' of '" + toString() + "' took " + (syncEndTime - syncStartTime) + " milliseconds");
    }
    
    // At most one of these errors is set, since only one catch branch can run.
    if(disconnectionError != null)
    {
      throw disconnectionError;
    }
    
    if(internalError != null)
    {
      throw internalError;
    }
    
    if(deviceError != null)
    {
      throw deviceError;
    }
    
    // Null tells the caller that nothing was synchronized in this call.
    return (synched ? thisTime : null);
  }
  
  private boolean isConditionSatisfied(VariableDefinition vd, SettingSynchronizationOptions sso, ValueReader serverReader, Logger log, CallerController ioCaller)
  {
    // Checking condition
    Expression condition = sso.getConditionExpression();

    // A missing condition, or one whose evaluation throws, counts as satisfied.
    if(condition != null)
    {
      try
      {
        DataTable value = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
        evaluator.getDefaultResolver().setDefaultTable(value);

        Object conditionResult = evaluator.evaluate(condition);
        return Util.convertToBoolean(conditionResult, true, false);
      } catch (Exception ex)
      {
        log.warn("Error evaluating condition expression for '" + vd.getName() + "'", ex);
      } finally
      {
        evaluator.getDefaultResolver().setDefaultTable(null);
      }
    }
    
    return true;
  }
  
  private void processStatusExpressions() throws SyntaxErrorException, EvaluationException, ContextException
  {
    boolean statusChanged = false;
    
    String oldStatus = currentStatus;    
    String statusExpression = getGenericProperties().getStatus();

    // An empty or missing expression keeps the previous status rather than clearing it.
    if(statusExpression != null && statusExpression.length() > 0)
    {
      currentStatus = evaluator.evaluateToString(new Expression(statusExpression));
    }
    statusChanged |= !Util.equals(currentStatus, oldStatus);
    
    Color oldColor = currentColor;
    String colorExpression = getGenericProperties().getColor();
    
    if(colorExpression != null && colorExpression.length() > 0)
    {
      currentColor = evaluator.evaluateToColor(new Expression(colorExpression));
    }
    statusChanged |= !Util.equals(oldColor, currentColor);
    
    // A single updated event covers a change in status text, color or both.
    if(statusChanged)
    {
      fireEvent("updated", new Object[] {"status", getVariable("status", ((ServerContextManager) getContextManager()).getCallerController())});
    }
    
    Double currentLatitude = null;
    Double currentLongitude = null;
    
    Boolean coordinatesUpdated = false;
    
    // Determining current coordinates
    String latitudeExpression = getGenericProperties().getLatitude();
    
    if(latitudeExpression != null && latitudeExpression.length() > 0)
    {
      Number cl = evaluator.evaluateToNumber(new Expression(latitudeExpression), false, true);
      currentLatitude = cl != null ? cl.doubleValue() : null;  
      coordinatesUpdated = true;
    }

    String longitudeExpression = getGenericProperties().getLongitude();
    
    if(longitudeExpression != null && longitudeExpression.length() > 0)
    {
      Number cl = evaluator.evaluateToNumber(new Expression(longitudeExpression), false, true);
      currentLongitude = cl != null ? cl.doubleValue() : null;
      coordinatesUpdated = true;
    }
    
    // If only one coordinate expression is set, the other coordinate is written as null.
    if(coordinatesUpdated)
    {
      setVariable("location", ((ServerContextManager) getContextManager()).getCallerController(), new Object[] {currentLatitude, currentLongitude});
    }
  }
  
  private void logConnectionError(int level, final Exception ex)
  {
    EventHelper.fireInfoEvent(this, level, Lsres.get().getString("devFailedToConnect") + ": " + ex.getMessage());
    
    Log.DEVICE_SYNCHRONIZATION.debug(Lsres.get().getString("devFailedToConnect"), ex);
  }
  
  @Override
  public void asyncVariableUpdate(final String variable, final DataTable value) throws DisconnectionException, ContextException, DeviceException
  {
    if(Log.DEVICE_SYNCHRONIZATION.isDebugEnabled())
    {
      Log.DEVICE_SYNCHRONIZATION.debug("Variable updated asynchronously: " + variable);
    }
    
    // The pushed value is served as the device reading. It is cloned if immutable, because the
    // sync may set its quality.
    ValueReader deviceReader = new AbstractValueReader(DEVICE)
    {
      @Override
      public DataTable read(CallerController callerController, RequestController requestController) throws ContextException, DeviceException
      {
        return value.cloneIfImmutable();
      }
    };
    
    SettingSynchronizationOptions sso = getSynchronizationOptions(variable);
    
    SynchronizationHandler sh = sso.getSynchronizationHandler();
    
    // Reader, writer and definition are resolved on the calling thread; the sync itself runs on
    // the async pool.
    final ValueReader serverReader = sh.createServerReader();
    final ValueWriter serverWriter = sh.createServerWriter();
    final VariableDefinition vd = getVariableDefinition(variable);
    
    Server.getAsyncUpdateThreadsPool().submit(new Runnable() {
      @Override
      public void run()
      {

        try
        {
          // The unknown-variable check happens inside the task, so the caller gets no error for
          // it.
          if(vd == null)
          {
            Log.DEVICE_SYNCHRONIZATION.debug("Cannot handle asynchronous update since variable as not found: " + variable);
            return;
          }
          
          // The device time is "now" and there is no device writer, so the pushed value normally
          // flows device-to-server only.
          syncVariableLicensed(vd, sso, 0, sh.getServerModificationTime(), new Date(), sh.isUpdatedOnTheServer(null), false, serverReader, serverWriter, deviceReader, null);
          
        } catch(Exception ex)
        {
          // Errors are only logged here, since nothing on the pool thread can return them to the
          // caller.
          Log.DEVICE_SYNCHRONIZATION.error("Error handling asynchronous update for variable: " + vd, ex);
        }
      }
    });
  }

  /**
   * The supplied timestamp, not the current time, is used for both events and the statistics.
   */
  public void processHistoricalValue(String variable, Date timestamp, DataTable value) throws ContextException
  {
    VariableDefinition vd = getVariableDefinition(variable);
    
    fireChangeEvent(vd, getCallerController(), timestamp, value);
    
    fireBackdatedChangeEvent(vd, getCallerController(), timestamp, value);
    
    updateStatistics(variable, getCallerController(), timestamp, value);
  }
  
  protected void fireBackdatedChangeEvent(VariableDefinition def, CallerController caller, Date timestamp, DataTable value)
  {
    // A null caller allows events. A caller whose properties contain "no_change_events" suppresses
    // them.
    final boolean callerAllowsChangeEvents = caller == null || !caller.getProperties().containsKey("no_change_events"); 
    
    if(isAllowUpdatedEvents(def) && callerAllowsChangeEvents)
    {
      fireEvent("backdatedChange", new SimpleDataTable(EF_BACKDATED_CHANGE, new Object[] {
        def.getName(), value
      }), 0, null, timestamp, null, caller, null);
    }
  }
  
  @Override
  protected Event fireEvent(EventDefinition ed, Event event, Integer listener, CallerController caller, FireEventRequestController request)
  {
    // Only events whose base group is "remote" count against the daily license quota and the event
    // counters.
    if (Util.equals(ContextUtils.getBaseGroup(ed.getGroup()), "remote"))
    {
      try
      {
        getLicenseContextStatisticsRegistry().checkAndIncrementCountableUnitToSet(getPath(), "events_per_day");
        
        statEvents++;
        
        statTotalEvents.incrementAndGet();
        
      } catch (Exception ex)
      {
        // A failed license check aborts the event: it is not fired and the counters are not
        // incremented.
        throw new ContextRuntimeException (ex.getMessage(), ex);
      }      
    }
     
    return super.fireEvent(ed, event, listener, caller, request);
  }
  
  public VariableDefinition discoverDeviceVariable(final String name, int timeout, final Object helper) throws ContextException
  {
    final VariableDefinition existing = getVariableDefinition(name);
    
    // An already-known variable is returned without asking the driver.
    if(existing != null)
      return existing;
    
    Callable<VariableDefinition> task = new Callable<VariableDefinition>()
    {
      @Override
      public VariableDefinition call() throws Exception
      {
        VariableDefinition vd = driver.discoverVariable(name, helper);

        // When the driver does not know the variable, the settings cache is left untouched.
        if(vd == null)
        {
          return null;
        }
        
        updateDeviceSettingsCache(Collections.singletonList(vd), true);
        
        return vd;
      }
    };

    // Discovery runs under the sync lock, so it does not overlap a synchronization. The timeout
    // bounds the wait.
    return executeInSyncLock(task, timeout);
  }
}
