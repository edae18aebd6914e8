/*
 * Binds a handler to one device context, variable and options through initialize, and offers the
 * hooks a synchronizer queries: modification times on both sides, whether the server holds an
 * unsent change, a direction override, and hooks for reading and writing the cache. The server
 * reader and writer it creates act through the device context's getVariable and setVariable. They
 * read the bound context at call time, so they need initialize to have run first. Both the
 * server-side time and the updated flag come from the device context's status for the variable;
 * the device-side time comes from its driver.
 */
package com.renretec.aggregate.common.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.util.Date;

/**
 * Decides how one variable of one device is synchronized in its synchronization mode. The base
 * class is the normal mode: the server keeps the value in its cache, a change made on the server
 * is written to the device, otherwise the device value is read into the cache on each pass.
 * Subclasses override the parts their mode changes.
 */
public class SynchronizationHandler
{
  /**
   * Name given to the server reader and writer, so logs show Server for the cache side.
   */
  private static final String SERVER = "Server";
  
  private DeviceContext deviceContext;
  private String variable;
  private SettingSynchronizationOptions synchronizationOptions;
  
  /**
   * Null unless set; this class only stores and returns it.
   */
  private VariableStatus customStatus;
  /**
   * Starts true. This class only stores the flag; callers act on it.
   */
  private boolean synchronizationEnabled = true;
  
  /**
   * Binds the handler to a variable of a device context. Called once, before any other method.
   * 
   * @param check true when the options are to be checked against the device
   */
  public void initialize(DeviceContext deviceContext, String variable, SettingSynchronizationOptions synchronizationOptions, boolean check) throws ContextException
  {
    // This base class ignores check and only stores the three bindings.
    this.deviceContext = deviceContext;
    this.variable = variable;
    this.synchronizationOptions = synchronizationOptions;
  }
  
  /**
   * Called when the options holding this handler are replaced or the device is destroyed.
   */
  public void deinitialize()
  {
  }
  
  public DeviceContext getDeviceContext()
  {
    return deviceContext;
  }
  
  public String getVariable()
  {
    return variable;
  }
  
  public SettingSynchronizationOptions getSynchronizationOptions()
  {
    return synchronizationOptions;
  }
  
  /**
   * Called at the start of each synchronization of the variable.
   */
  public void startSynchronization() throws DeviceException, ContextException
  {
  }
  
  public boolean isSynchronizationEnabled()
  {
    return synchronizationEnabled;
  }
  
  public void setSynchronizationEnabled(boolean synchronizationEnabled)
  {
    this.synchronizationEnabled = synchronizationEnabled;
  }
  
  /**
   * @return the status shown for the variable instead of the synchronization direction, or null
   */
  public VariableStatus getCustomStatus()
  {
    return customStatus;
  }
  
  public void setCustomStatus(VariableStatus customStatus)
  {
    this.customStatus = customStatus;
  }
  
  /**
   * @return 0 to let modification times decide, 1 to always read the device, 2 to always write it
   */
  public int getDirectionOverride()
  {
    return 0;
  }
  
  /**
   * The definition under which the device setting is kept on the server.
   */
  public VariableDefinition getPersistentDefinition(VariableDefinition vd)
  {
    // Returns vd.clone(), not vd itself. Subclasses override this to change how the setting is
    // kept.
    return vd.clone();
  }
  
  /**
   * Time of the last change of the value known to the server: the last write on the server or the
   * last synchronization, whichever came later.
   */
  public Date getServerModificationTime() throws ContextException
  {
    // Returns null before initialize binds a context. Otherwise it returns the time held in the
    // context's status for the variable.
    return deviceContext != null ? deviceContext.getSettingStatus(variable).getTime() : null;
  }
  
  /**
   * Time of the last change on the device, when its driver can tell it.
   */
  public Date getDeviceModificationTime() throws ContextException, DeviceException, DisconnectionException
  {
    // Returns null when no context is bound or the context has no driver. getDriver is called
    // twice, so it must give the same driver for the check and for the call.
    return deviceContext != null && deviceContext.getDriver() != null ? deviceContext.getDriver().getVariableModificationTime(variable) : null;
  }
  
  /**
   * True while a value written on the server has not reached the device yet.
   */
  public boolean isUpdatedOnTheServer(CallerController caller) throws ContextException
  {
    // False when no context is bound. This base version ignores the caller argument.
    return deviceContext != null && deviceContext.getSettingStatus(variable).isUpdated();
  }
  
  /**
   * A value that replaces the one kept in the cache when the variable is read, or null to use the
   * cache.
   */
  public DataTable readFromCache(CallerController caller, RequestController request) throws ContextException
  {
    // Drops the request and delegates to the one-argument form, so a subclass can override either
    // one.
    return readFromCache(caller);
  }
  
  public DataTable readFromCache(CallerController caller) throws ContextException
  {
    // The base handler never replaces the cached value.
    return null;
  }
  
  /**
   * Called after a value written on the server was stored in the cache.
   */
  public void writeToCache(CallerController caller, RequestController request, DataTable value) throws ContextException
  {
  }
  
  /**
   * Reads the server side of the variable: its cached value.
   * 
   * @return null when nothing can be read from the server side
   */
  public ValueReader createServerReader()
  {
    return new AbstractValueReader(SERVER)
    {
      @Override
      public DataTable read(CallerController callerController, RequestController requestController) throws ContextException
      {
        // getDeviceContext is called when read runs, not when the reader is created. With no
        // context bound, this throws NullPointerException.
        return getDeviceContext().getVariable(getVariable(), callerController, requestController);
      }
    };
  }
  
  /**
   * Writes the server side of the variable: stores a value read from the device in the cache.
   * 
   * @return null when nothing may be written to the server side
   */
  public ValueWriter createServerWriter()
  {
    return new AbstractValueWriter(SERVER)
    {
      @Override
      public void write(DataTable value, CallerController callerController, RequestController requestController) throws ContextException
      {
        // Stores the value through the context's setVariable. As in the reader, the context is
        // looked up when write runs.
        getDeviceContext().setVariable(getVariable(), callerController, requestController, value);
      }
    };
  }
  
  @Override
  public String toString()
  {
    // Example: a base handler bound to temp prints as SynchronizationHandler (temp); before
    // initialize it prints only the class name.
    return getClass().getSimpleName() + (variable != null ? " (" + variable + ")" : "");
  }
}
