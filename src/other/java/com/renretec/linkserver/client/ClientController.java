/*
 * Server-side controller for one connected desktop client, built on the generic client protocol
 * controller. The constructor creates a ClientCallerController that holds the client type, the
 * address and fresh ServerCallerData, then stores an ActionManager in that caller data. Later code
 * (encoding settings, shutdown, error reports and format-id updates) reads this per-client state
 * through getCallerController().getCallerData(). The inner caller controller keeps the login state
 * and sends feedback messages back to this client as events through the outer controller's
 * sendCommand.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.ActionHistoryItem;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FormatCache;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.protocol.DefaultClientController;
import com.renretec.aggregate.common.protocol.OutgoingAggreGateCommand;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.event.EventHelper;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ClientController extends DefaultClientController<ServerCallerData>
{
  
  /**
   * Format cache handed in by the owner; it is attached to encoding settings only when caching is
   * requested.
   */
  private final FormatCache formatCache;
  
  public ClientController(String type, String clientAddress, BlockingChannel dataChannel, ContextManager contextManager, ExecutorService commandExecutionService, FormatCache formatCache)
  {
    
    super(dataChannel, contextManager, commandExecutionService);
    
    this.formatCache = formatCache;
    
    CallerController<ServerCallerData> callerController = new ClientCallerController<>(type, clientAddress, new ServerCallerData());
    setCallerController(callerController);
    
    // The directory receives the caller controller that was just installed, and the manager is
    // kept in its caller data so shutdown can reach it later.
    ActionManager actionManager = new ActionManager(new ServerActionDirectory(callerController, contextManager));
    callerController.getCallerData().setActionManager(actionManager);
  }
  
  @Override
  protected ClassicEncodingSettings createClassicEncodingSettings(boolean useFormatCache)
  {
    ClassicEncodingSettings settings = super.createClassicEncodingSettings(useFormatCache);
    
    // The cache and the known format ids are added only when caching is requested and caller data
    // exists; otherwise the base settings are returned as they are.
    if (useFormatCache && getCallerController().getCallerData() != null)
    {
      settings.setFormatCache(formatCache);
      settings.setKnownTableFormatIds(getCallerController().getCallerData().getKnownTableFormatIds());
    }
    
    return settings;
  }
  
  @Override
  public void shutdown()
  {
    
    // Actions are destroyed first and the base controller shuts down after; this relies on the
    // caller data and its action manager, which the constructor set up.
    getCallerController().getCallerData().getActionManager().destroyAll();
    
    super.shutdown();
  }
  
  public boolean controllerShouldHandle(Event ev, ContextEventListener listener) throws EventHandlingException
  {
    return EventHelper.shouldHandleEvent(ev, getCallerController(), listener.getListenerCode());
  }
  
  protected void addCustomListeners(Context con)
  {
    // Subscribes the default listener to changes in the context's visible info and to visible
    // children being added or removed.
    addNormalListener(con.getPath(), "visibleInfoChanged", getDefaultEventListener());
    addNormalListener(con.getPath(), "visibleChildAdded", getDefaultEventListener());
    addNormalListener(con.getPath(), "visibleChildRemoved", getDefaultEventListener());
  }
  
  protected void updateCallerData()
  {
    ServerCallerData cd = getCallerController().getCallerData();
    
    if (cd == null)
    {
      return;
    }
    
    // Holds the lock on the map itself while iterating, so other code that synchronizes on the
    // same map cannot change it mid-loop; every known format id is marked true.
    synchronized (cd.getKnownTableFormatIds())
    {
      for (Map.Entry<Integer, Boolean> entry : cd.getKnownTableFormatIds().entrySet())
      {
        entry.setValue(true);
      }
    }
  }
  
  @Override
  protected String getErrorDetails(Exception error)
  {
    StringBuffer buf = new StringBuffer(super.getErrorDetails(error));
    
    buf.append("\n");
    
    buf.append(Cres.get().getString("actions") + ": \n");
    
    if (getCallerController() != null && getCallerController().getCallerData() != null)
    {
      int size = getCallerController().getCallerData().getActionHistory().size();
      
      for (int i = size - 1; i >= 0; i--)
      {
        ActionHistoryItem ahi = (ActionHistoryItem) getCallerController().getCallerData().getActionHistory().get(i);
        String input = ahi.getInput() != null ? " (" + ahi.getInput().dataAsString() + ")" : "";
        buf.append(ahi.getTime() + " > " + ahi.getMask() + ":" + ahi.getAction() + input + "\n");
      }
    }
    
    return buf.toString();
  }
  
  public class ClientCallerController<T extends CallerData> extends AbstractCallerController
  {
    
    private String username;
    /**
     * Starts as the checker's null permissions until login replaces them; logout puts this value
     * back but leaves username unchanged.
     */
    private Permissions perms = DefaultPermissionChecker.getNullPermissions();
    
    public ClientCallerController(String type, String clientAddress, T callerData)
    {
      super(callerData);
      
      setType(type);
      setAddress(clientAddress);
    }
    
    @Override
    public void login(String username, Permissions permissions)
    {
      this.username = username;
      this.perms = permissions;
      setLoggedIn(true);
    }
    
    @Override
    public Permissions getPerms()
    {
      return perms;
    }
    
    @Override
    public void logout()
    {
      setLoggedIn(false);
      perms = DefaultPermissionChecker.getNullPermissions();
    }
    
    @Override
    public boolean isHeadless()
    {
      return false;
    }
    
    @Override
    public String getUsername()
    {
      return username;
    }
    
    @Override
    public String toString()
    {
      // Yields "Client: 'name'" once a username is set, and "Client: user not logged in"
      // otherwise.
      String identifier = "Client";
      
      if (getUsername() != null)
      {
        return identifier + ": '" + getUsername() + "'";
      }
      
      return identifier + ": user not logged in";
    }
    
    @Override
    public void sendFeedback(String message)
    {
      try
      {
        // The payload table uses the format of the root context's "feedback" event and holds one
        // record containing the message string.
        EventDefinition ed = ((ServerContext) LinkServer.getContextManager().getRoot()).getEventDefinition("feedback");
        
        DataTable feedback = new DataTable(ed.getFormat());
        feedback.addRecord().addString(message);
        
        // On an interrupted thread the message is dropped without being sent.
        if (!Thread.currentThread().isInterrupted())
        {
          OutgoingAggreGateCommand cmd = new OutgoingAggreGateCommand();
          cmd.constructEvent("", "feedback", 0, feedback.encode(), null, null);
          ClientController.this.sendCommand(cmd);
        }
        
      } catch (Exception ex)
      {
        // Any failure is rethrown as an unchecked IllegalStateException that carries the original
        // cause.
        throw new IllegalStateException(ex.getMessage(), ex);
      }
    }
    
  }
  
}
