/*
 * Server-side context of one device, parameterized by its own context and manager types. It ties a
 * DeviceDriver to the device's cached settings and exposes the controls of synchronization:
 * per-variable options, custom handlers and access-setting reinitializers, a lock, direct
 * execution with parameters and requests for reconnection, synchronization or an asset update.
 * Values can also arrive outside a synchronization, pushed by the device or taken from its
 * history.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The context of a device on the server. Its driver reaches the device; the context keeps the
 * device settings ("remote" variables) in its cache and synchronizes them with the device.
 */
public interface DeviceContext<C extends ServerContext, M extends ServerContextManager> extends ServerContext<C, M>
{
  /**
   * The driver whose connect, read and write methods reach the device; AbstractDeviceDriver keeps
   * this context in turn once setupDeviceContext is called.
   */
  public DeviceDriver getDriver();
  
  public CallerController getCallerController();
  
  /**
   * @return the primary address of the device, as its driver tells it
   */
  public String getAddress();
  
  public List<DeviceAssetDefinition> getAssets();
  
  public void setDeviceType(String type) throws ContextException;
  
  public boolean isOnline();
  
  public void setOnline(boolean online);
  
  public void setDefaultSynchronizationPeriod(long period);
  
  public SettingSynchronizationOptions getSynchronizationOptions(String variable);
  
  public void setDefaultSynchronizationOptions(String variable, SettingSynchronizationOptions options);
  
  /**
   * @param local true to keep the options for this device only, false to define them for all
   *          devices
   */
  public void setDefaultSynchronizationOptions(String variable, boolean local, SettingSynchronizationOptions options);
  
  /**
   * @param forceCustomSyncMode true to use the handler whatever synchronization mode is set
   */
  public void setCustomSynchronizationHandler(String variable, SynchronizationHandler handler, boolean forceCustomSyncMode);
  
  /**
   * Undoes setCustomSynchronizationHandler for that variable.
   */
  public void removeCustomSynchronizationHandler(String variable);
  
  public DeviceSettingStatus getSettingStatus(String variable);
  
  /**
   * The reinitializer's boolean result tells whether a changed access setting needs a reconnection
   * and a new synchronization.
   */
  public void setAccessSettingReinitializer(String variable, AccessSettingReinizializer reinitializer);
  
  /**
   * A ReentrantLock, so the thread holding it may lock it again and must unlock it as many times.
   */
  public ReentrantLock getSynchronizationLock();
  
  /**
   * Takes explicit parameters and returns a SynchronizationResult, unlike the request methods
   * below, which return nothing.
   */
  public SynchronizationResult executeSynchronization(SynchronizationParameters parameters);
  
  public void requestReconnection();
  
  public void requestSynchronization();
  
  public void requestSynchronization(boolean useExtendedStatus);
  
  public void requestSynchronization(String variable);
  
  public void requestSynchronization(SynchronizationParameters parameters);
  
  public void requestAssetsUpdate();
  
  /**
   * Takes a value the device sent by itself and synchronizes it as if it was read.
   */
  public void asyncVariableUpdate(String variable, DataTable value) throws DisconnectionException, ContextException, DeviceException;
  
  /**
   * Takes a value the device kept from the past: fires its change events and statistics at its
   * own time.
   */
  public void processHistoricalValue(String variable, Date timestamp, DataTable value) throws ContextException;
  
  /**
   * Unlike the DeviceDriver discover methods, these also take a timeout.
   */
  public VariableDefinition discoverDeviceVariable(String name, int timeout, Object helper) throws ContextException;
  
  public FunctionDefinition discoverDeviceFunction(String name, int timeout, Object helper) throws ContextException;
  
  public EventDefinition discoverDeviceEvent(String name, int timeout, Object helper) throws ContextException;
}
