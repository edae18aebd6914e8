/*
 * Connects to an OPC DA server over DCOM and exposes that server's tree of items as device assets
 * and context variables. connect reads the single connectionProperties record, opens a Server
 * backed by its own thread pool and adds one Group to it. readAssets mirrors the server's branch
 * tree as assets. readVariableDefinitions then walks the enabled assets, adds each leaf item to
 * the group and records it in variableToItem. Reading values, writing values, quality status and
 * modification times all look items up in that map, so they depend on readVariableDefinitions
 * having run after connect; disconnect releases the server and then the pool.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.openscada.opc.dcom.common.Result;
import org.openscada.opc.dcom.da.OPCITEMRESULT;
import org.openscada.opc.dcom.da.OPCSERVERSTATUS;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.AddFailedException;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.browser.Branch;
import org.openscada.opc.lib.da.browser.Leaf;
import org.openscada.opc.lib.da.browser.TreeBrowser;

/**
 * Device driver for OPC DA servers accessed over DCOM.
 */
public class OpcDeviceDriver extends AbstractDeviceDriver
{
  /**
   * Loggers name constant.
   */
  public static final String LOG = "ag.device.opc";
  
  /**
   * System property that connect sets from the timeout field, only for the duration of
   * server.connect.
   */
  private static final String RPC_SOCKET_TIMEOUT = "rpc.socketTimeout";
  
  private static final String V_OPC_SERVER_STATUS = "opcServerStatus";
  
  static final String VF_CONNECTION_PROPERTIES_HOST = "host";
  static final String VF_CONNECTION_PROPERTIES_DOMAIN = "domain";
  static final String VF_CONNECTION_PROPERTIES_USER = "user";
  static final String VF_CONNECTION_PROPERTIES_PASSWORD = "password";
  static final String VF_CONNECTION_PROPERTIES_CLSID = "clsid";
  static final String VF_CONNECTION_PROPERTIES_PROGID = "progid";
  static final String VF_CONNECTION_PROPERTIES_TIMEOUT = "timeout";
  static final String VF_CONNECTION_PROPERTIES_GROUP = "group";
  
  /**
   * At least one record and no upper bound; its only fields are domain, user and password, added
   * by the static block at the end of the class.
   */
  static final TableFormat FORMAT_DISCOVERY_CONNECTION_OPTIONS = new TableFormat (1, Integer.MAX_VALUE);
  
  /**
   * Exactly one record; its eight fields are added by the static block, which runs after these
   * field initializers because static initialization follows textual order.
   */
  static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat (1, 1);
  
  public static final String DEVICE_TYPE = "opc";
  
  /**
   * Milliseconds to wait for the server state in readVariableDefinitions.
   */
  private static final int GET_STATE_TIMEOUT = 10000;
  
  /**
   * Core thread count of the executor that each connect creates for the Server.
   */
  public static final int CORE_POOL_SIZE = 4;
  
  private Server server;
  
  private ScheduledThreadPoolExecutor executor;
  
  private Group group;
  
  /**
   * Maps a variable name to its OPC item; filled by readVariableDefinitions and read by every
   * value, write, status and timestamp method, keeping insertion order.
   */
  private final Map <String, Item> variableToItem = new LinkedHashMap <String, Item> ();
  
  /**
   * Consulted before any live read in fetchItemState and emptied at the start of each
   * synchronization.
   */
  private final Map <String, ItemState> itemStateCache = new LinkedHashMap <String, ItemState> ();
  
  /**
   * Last state fetched in readVariableDefinitions; it keeps its previous value, or null, when that
   * fetch fails, and it is what the opcServerStatus getter reports.
   */
  private OPCSERVERSTATUS serverStatus;
  
  public OpcDeviceDriver ()
  {
    // The short and full driver names come from localized resources; the connection settings use
    // the one-record format built in the static block.
    super (Lres.get ().getString ("opc"), Lres.get ().getString ("opcFull"), VFT_CONNECTION_PROPERTIES);
  }
  
  public boolean isUsesAssets ()
  {
    return true;
  }
  
  @Override
  public DiscoveryProvider createDiscoveryProvider ()
  {
    return new OpcDiscoveryProvider (this);
  }
  
  @Override
  public void setupDeviceContext (DeviceContext deviceContext) throws ContextException
  {
    super.setupDeviceContext (deviceContext);
    
    // 2 * 60 * 1000 = 120000 ms, that is, two minutes between synchronizations by default.
    deviceContext.setDefaultSynchronizationPeriod (2 * 60 * 1000);
    
    // Holds the single connection settings record that connect reads; writing it requires manager
    // permissions.
    VariableDefinition vd = new VariableDefinition ("connectionProperties", VFT_CONNECTION_PROPERTIES, true, true, Cres.get ().getString ("connectionProperties"), "access");
    vd.setIconId ("var_connection");
    vd.setHelpId ("ls_drivers_opc");
    vd.setWritePermissions (ServerPermissionChecker.getManagerPermissions ());
    deviceContext.addVariableDefinition (vd);
    
    // Its value is not stored: opcServerStatusGetter builds it on each read from serverStatus.
    vd = new VariableDefinition (V_OPC_SERVER_STATUS, ServerStatusHelper.createFormat (), true, false, Lres.get ().getString ("opcServerStatus"), "status");
    vd.setGetter (opcServerStatusGetter);
    deviceContext.addVariableDefinition (vd);
    
    deviceContext.setDeviceType (DEVICE_TYPE);
  }
  
  @Override
  public void startSynchronization () throws DeviceException
  {
    // The cache is emptied before the base class starts synchronizing, so fetchItemState reads
    // item states again.
    itemStateCache.clear ();
    
    super.startSynchronization ();
  }
  
  @Override
  public void connect () throws DeviceException
  {
    try
    {
      // The record is read with the device context's own caller controller, not the caller's.
      DataRecord connProps = getDeviceContext ().getVariable ("connectionProperties", getDeviceContext ().getCallerController ()).rec ();
      
      ConnectionInformation ci = new ConnectionInformation ();
      ci.setHost (connProps.getString (VF_CONNECTION_PROPERTIES_HOST));
      ci.setDomain (connProps.getString (VF_CONNECTION_PROPERTIES_DOMAIN));
      ci.setUser (connProps.getString (VF_CONNECTION_PROPERTIES_USER));
      ci.setPassword (connProps.getString (VF_CONNECTION_PROPERTIES_PASSWORD));
      
      String clsid = connProps.getString (VF_CONNECTION_PROPERTIES_CLSID);
      
      // An empty CLSID or ProgID is left unset, so the connection uses whichever one is filled in;
      // discovery always fills the CLSID and fills the ProgID only when the server reports one.
      if (clsid.length () > 0)
        ci.setClsid (clsid);
      
      String progid = connProps.getString (VF_CONNECTION_PROPERTIES_PROGID);
      
      if (progid.length () > 0)
        ci.setProgId (progid);
      
      // Each connect creates a new pool; disconnect shuts it down and drops it.
      executor = new ScheduledThreadPoolExecutor (CORE_POOL_SIZE);
      server = new Server (ci, executor);
      
      // The global property is overwritten only around the connect call, and the earlier value is
      // restored afterwards when one was set.
      String oldTimeout = System.getProperty (RPC_SOCKET_TIMEOUT);
      
      try
      {
        // The timeout field is a long in milliseconds with a default of 30000 and a valid range of
        // 1 to 1000000, per its format.
        System.setProperty (RPC_SOCKET_TIMEOUT, String.valueOf (connProps.getLong (VF_CONNECTION_PROPERTIES_TIMEOUT)));
        server.connect ();
      }
      finally
      {
        if (oldTimeout != null)
          System.setProperty (RPC_SOCKET_TIMEOUT, oldTimeout);
      }
      
      // The group format offers a null selection labelled as auto generation.
      group = server.addGroup (connProps.getString (VF_CONNECTION_PROPERTIES_GROUP));
      
      TreeBrowser browser = server.getTreeBrowser ();
      
      // Without a browser no items could be listed, so the connection fails before super.connect
      // runs.
      if (browser == null)
        throw new DeviceException ("OPC server browser not available");
      
      super.connect ();
    }
    
    catch (Exception ex)
    {
      // Every failure, including the DeviceException thrown above, is wrapped in a new
      // DeviceException.
      throw new DeviceException (ex);
    }
  }
  
  @Override
  public List <DeviceAssetDefinition> readAssets () throws ContextException, DeviceException, DisconnectionException
  {
    try
    {
      List <DeviceAssetDefinition> groups = new LinkedList <DeviceAssetDefinition> ();
      // The DisconnectionException thrown below is caught by this method's own handler and
      // rethrown as a DeviceException carrying its message.
      TreeBrowser browser = server.getTreeBrowser ();
      
      if (browser == null)
      {
        throw new DisconnectionException (Cres.get ().getString ("disconnected"));
      }
      
      Branch root = browser.browseBranches ();
      
      // Top-level branches become top-level assets, and each asset uses the branch name as both
      // its id and its description.
      fillGroup (browser, groups, root);
      
      return groups;
    }
    catch (Exception ex)
    {
      throw new DeviceException (ex.getMessage (), ex);
    }
  }
  
  /**
   * Works depth-first: each child branch is filled from the server before recursing so that its
   * sub-branches are known, and each asset is appended after its children are built, which keeps
   * the server's branch order.
   */
  private void fillGroup (TreeBrowser browser, List <DeviceAssetDefinition> groups, Branch root) throws IllegalArgumentException, UnknownHostException, JIException
  {
    for (Branch br : root.getBranches ())
    {
      browser.fill (br);
      
      DeviceAssetDefinition group = new DeviceAssetDefinition (br.getName (), br.getName ());
      
      fillGroup (browser, group.getChildren (), br);
      
      groups.add (group);
    }
  }
  
  /**
   * Returns the item's timestamp only when it is later than the server start time; an older
   * timestamp, a missing state or an unknown variable gives null.
   */
  public Date getVariableModificationTime (String variable) throws DeviceException, DisconnectionException
  {
    ItemState state = fetchItemState (variable);
    Date md = (state != null) ? state.getTimestamp ().getTime () : null;
    
    return (md != null && md.getTime () > com.renretec.linkserver.Server.getStartTime ().getTime ()) ? md : null;
  }
  
  public VariableStatus getCustomVariableStatus (String variable) throws DeviceException, DisconnectionException
  {
    ItemState state = fetchItemState (variable);
    
    if (state == null)
    {
      return null;
    }
    
    Short quality = state.getQuality ();
    int majorQuality = ItemQuality.getMajorQuality (quality);
    // The error code is shown in hex, so a code of 26 appends " (" plus the localized error word
    // plus ": 1a)"; a code of 0 appends nothing.
    String errorCode = state.getErrorCode () != 0 ? (" (" + Cres.get ().getString ("error") + ": " + Integer.toHexString (state.getErrorCode ())) + ")" : "";
    String description = ItemQuality.getQualityString (quality) + errorCode;
    
    // BAD maps to a sync error and UNCERTAIN to uncertain; GOOD maps to server-to-device when the
    // local override bit is set and to device-to-server otherwise.
    switch (majorQuality)
    {
      case ItemQuality.BAD:
        
        return new VariableStatus ("vs_sync_error", description);
      
      case ItemQuality.UNCERTAIN:
        
        return new VariableStatus ("vs_sync_uncertain", description);
      
      case ItemQuality.GOOD:
        
        if (ItemQuality.isLocalOverride (quality))
        {
          return new VariableStatus ("vs_sync_server_to_device", description);
        }
        
        return new VariableStatus ("vs_sync_device_to_server", description);
      
      default:
        // Any other major quality value ends in an IllegalStateException, which is not wrapped in
        // a DeviceException.
        throw new IllegalStateException ("Unknown OPC major quality: " + majorQuality);
    }
  }
  
  @Override
  public List <VariableDefinition> readVariableDefinitions (List <DeviceAssetDefinition> groups) throws ContextException, DeviceException, DisconnectionException
  {
    try
    {
      try
      {
        // A failure here is only logged, so the definitions are still read and serverStatus keeps
        // its earlier value.
        serverStatus = server.getServerState (GET_STATE_TIMEOUT);
      }
      catch (Throwable ex)
      {
        Logger.getLogger (LOG).warn ("Error reading OPC server status", ex);
      }
      
      List <VariableDefinition> defs = new LinkedList <VariableDefinition> ();
      List <Leaf> leafs = new LinkedList <Leaf> ();
      
      TreeBrowser browser = server.getTreeBrowser ();
      
      if (browser == null)
      {
        throw new DisconnectionException (Cres.get ().getString ("disconnected"));
      }
      
      Branch root = browser.browseBranches ();
      
      // Only enabled assets, and the enabled parts of their subtrees, contribute leaves.
      for (DeviceAssetDefinition group : groups)
      {
        fillGroupItems (browser, group, leafs, root);
      }
      
      List <String> items = new LinkedList <String> ();
      
      for (Leaf leaf : leafs)
      {
        items.add (leaf.getItemId ());
      }
      
      // All item ids are validated in one batch, and the per-id results are looked up again in the
      // loop below.
      Map <String, Result <OPCITEMRESULT>> itemData = group.validateItems (items.toArray (new String [items.size ()]));
      
      // Each leaf is handled on its own: a failure to add, read or convert one item is logged and
      // only that item is left out.
      for (Leaf leaf : leafs)
      {
        try
        {
          Item item = group.addItem (leaf.getItemId ());
          ItemState state = readItemState (item);
          OPCITEMRESULT info = itemData.get (leaf.getItemId ()).getValue ();
          
          VariableDefinition vd = FormatConverter.constructVariableDefinition (item, state, info);
          defs.add (vd);
          
          // The map is keyed by the generated variable name, which is what the later value and
          // write calls pass in.
          variableToItem.put (vd.getName (), item);
        }
        
        catch (AddFailedException ex)
        {
          Logger.getLogger (LOG).warn ("Cannot add an item '" + leaf.getItemId () + "': add failed exception received for items (" + ex.getItems () + "), errors codes (" + ex.getErrors () + ")", ex);
        }
        
        catch (Exception ex)
        {
          Logger.getLogger (LOG).warn ("Cannot read value of item '" + leaf.getItemId () + "' to convert its format to context variable format", ex);
        }
      }
      
      return defs;
    }
    catch (Exception ex)
    {
      throw new DeviceException (ex);
    }
  }
  
  /**
   * A disabled asset is skipped together with its whole subtree. Each asset is matched by id
   * against the direct sub-branches of its parent's branch, so the asset tree must mirror the
   * branch tree that readAssets produced.
   */
  private void fillGroupItems (TreeBrowser browser, DeviceAssetDefinition group, List <Leaf> leafs, Branch root) throws UnknownHostException, JIException
  {
    if (!group.isEnabled ())
      return;
    
    Branch br = getSubbranch (root, group.getId ());
    
    if (br == null)
    {
      Logger.getLogger (LOG).error ("Branch " + group.getId () + " not found in " + root.getName ());
      return;
    }
    
    Logger.getLogger (LOG).debug ("Filling " + group.getId () + " in " + root.getName ());
    browser.fill (br);
    
    for (Leaf leaf : br.getLeaves ())
    {
      Logger.getLogger (LOG).debug ("Found leaf " + leaf.getItemId () + " (" + leaf.getName () + ") in " + br.getName ());
      leafs.add (leaf);
    }
    
    for (DeviceAssetDefinition subgroup : group.getChildren ())
    {
      fillGroupItems (browser, subgroup, leafs, br);
    }
  }
  
  /**
   * Returns the first direct child whose name equals id exactly, or null when there is none.
   */
  private Branch getSubbranch (Branch root, String id)
  {
    for (Branch cur : root.getBranches ())
    {
      if (cur.getName ().equals (id))
      {
        return cur;
      }
    }
    
    return null;
  }
  
  @Override
  public DataTable readVariableValue (VariableDefinition vd) throws ContextException, DeviceException
  {
    try
    {
      Item item = variableToItem.get (vd.getName ());
      // The item's state is read again for each call and its value is converted into the
      // variable's table format.
      ItemState state = readItemState (item);
      
      return FormatConverter.constructDataTable (vd.getName (), vd.getFormat (), state.getValue ());
    }
    catch (JIException ex)
    {
      throw new DeviceException (ex);
    }
  }
  
  /**
   * The cache is checked first, then the item is read from the server; an unknown variable gives
   * null instead of an error.
   */
  private ItemState fetchItemState (String variable) throws DeviceException
  {
    ItemState state = itemStateCache.get (variable);
    
    if (state != null)
    {
      return state;
    }
    
    Item item = variableToItem.get (variable);
    
    try
    {
      return (item != null) ? readItemState (item) : null;
    }
    catch (JIException ex)
    {
      throw new DeviceException (ex.getMessage (), ex);
    }
  }
  
  private ItemState readItemState (Item item) throws JIException
  {
    return item.read (true);
  }
  
  @Override
  public void writeVariableValue (VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException
  {
    try
    {
      Item item = variableToItem.get (vd.getName ());
      // The current state is passed to FormatConverter together with the new value to build the
      // variant that is written.
      ItemState state = item.read (false);
      Integer code = item.write (FormatConverter.constructVariant (vd, item, state, value));
      
      // A null or zero result counts as success; any other code becomes a DeviceException carrying
      // FormatConverter's text for that code.
      if (code != null && code.intValue () != 0)
      {
        throw new DeviceException (FormatConverter.getOpcErrorText (code));
      }
    }
    catch (JIException ex)
    {
      throw new DeviceException (ex);
    }
  }
  
  @Override
  public void disconnect () throws DeviceException
  {
    // Each field is set to null after release, so a second disconnect skips it and the next
    // connect builds fresh ones.
    if (server != null)
    {
      server.disconnect ();
      server = null;
    }
    
    if (executor != null)
    {
      executor.shutdown ();
      executor = null;
    }
    
    super.disconnect ();
  }
  
  public OPCSERVERSTATUS getServerStatus ()
  {
    return serverStatus;
  }
  
  /**
   * Reads serverStatus at call time, so it reports whatever the latest readVariableDefinitions
   * stored.
   */
  private final VariableGetter opcServerStatusGetter = new VariableGetter ()
  {
    public DataTable get (Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
      return ServerStatusHelper.getStatus (def, getServerStatus ());
    }
  };
  
  static
  {
    // The discovery options reuse the same domain, user and password field objects; host, CLSID
    // and ProgID are set by discovery itself.
    FieldFormat host = FieldFormat.create ("<" + VF_CONNECTION_PROPERTIES_HOST + "><S><D=" + Cres.get ().getString ("ipOrHost") + ">");
    FieldFormat domain = FieldFormat.create ("<" + VF_CONNECTION_PROPERTIES_DOMAIN + "><S><D=" + Lres.get ().getString ("domain") + ">");
    FieldFormat user = FieldFormat.create ("<" + VF_CONNECTION_PROPERTIES_USER + "><S><D=" + Cres.get ().getString ("username") + ">");
    FieldFormat password = FieldFormat.create ("<" + VF_CONNECTION_PROPERTIES_PASSWORD + "><S><D=" + Cres.get ().getString ("password") + "><E=" + "password" + ">");
    FieldFormat clsid = FieldFormat.create ("<" + VF_CONNECTION_PROPERTIES_CLSID + "><S><D=" + Lres.get ().getString ("clsid") + ">");
    FieldFormat progid = FieldFormat.create ("<" + VF_CONNECTION_PROPERTIES_PROGID + "><S><D=" + Lres.get ().getString ("progid") + ">");
    // Timeout is a long with a default of 30000 and valid values from 1 to 1000000, edited as a
    // period with the options shown.
    FieldFormat timeout = FieldFormat.create ("<" + VF_CONNECTION_PROPERTIES_TIMEOUT + "><L><A=30000><D=" + Cres.get ().getString ("timeout") + "><V=<L=1 1000000>><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions (0, 3) + ">");
    FieldFormat group = FieldFormat.create ("<" + VF_CONNECTION_PROPERTIES_GROUP + "><S><F=NE><D=" + Lres.get ().getString ("groupName") + ">");
    
    // Adds a null choice to the group field, labelled as auto generation.
    group.addSelectionValue (null, Lres.get ().getString ("autoGeneration"));
    
    VFT_CONNECTION_PROPERTIES.addField (host);
    VFT_CONNECTION_PROPERTIES.addField (domain);
    VFT_CONNECTION_PROPERTIES.addField (user);
    VFT_CONNECTION_PROPERTIES.addField (password);
    VFT_CONNECTION_PROPERTIES.addField (clsid);
    VFT_CONNECTION_PROPERTIES.addField (progid);
    VFT_CONNECTION_PROPERTIES.addField (timeout);
    VFT_CONNECTION_PROPERTIES.addField (group);
    
    FORMAT_DISCOVERY_CONNECTION_OPTIONS.addField (domain);
    FORMAT_DISCOVERY_CONNECTION_OPTIONS.addField (user);
    FORMAT_DISCOVERY_CONNECTION_OPTIONS.addField (password);
  }
}
