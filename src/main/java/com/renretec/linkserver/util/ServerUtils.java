/*
 * Static helpers over the server's global runtime settings: they allow restarts only in service
 * mode, save event storages and the main config file, and choose the host the server reports for
 * itself. The host methods chain, each falling back to the next: getSelfHost, then
 * getSelfHostOrNull, then getServerHostOrNull, then the local address.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.ConfigManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerUtils
{
  /**
   * Call this before a restart; outside service mode it throws a localized ContextException.
   */
  public static void checkRestartAllowed() throws ContextException
  {
    if (!Server.getRuntimeConfig().isServiceMode())
    {
      throw new ContextException(Lsres.get().getString("conRestartUnavailable"));
    }
  }
  
  public static void saveEventStorages(EventDao eventDao, ContextManager cm) throws DaoException, ContextException
  {
    // Any of these three cases falls through to the storage manager saving its own storages: a
    // null manager, no config context, or a config context without an eventStorages definition.
    Context configContext = cm != null ? cm.get("config", Server.getCallerController()) : null;
    
    if (configContext != null && configContext.getVariableDefinition("eventStorages", Server.getCallerController()) != null)
    {
      final DataTable storages = eventDao.getStorageManager().getStoragesAsTable();
      
      configContext.setVariable("eventStorages", Server.getCallerController(), storages);
    } else
    {
      eventDao.getStorageManager().saveEventStorages();
    }
  }
  
  public static void saveConfig() throws AggreGateException
  {
    String filename;
    
    if (Server.getRuntimeConfig().getCommandLineConfigFilename() != null)
    {
      filename = Server.getRuntimeConfig().getCommandLineConfigFilename();
    } else
    {
      // The home directory is joined to the file name with no separator added, so it must end with
      // one.
      filename = Server.getRuntimeConfig().getHomeDirectory() + "server.xml";
    }
    
    try
    {
      ConfigManager.save(filename, Server.getConfig());
    } catch (Exception ex)
    {
      throw new AggreGateException(Lsres.get().getString("confErrSavingConfig") + ex.getMessage(), ex);
    }
  }
  
  public static String getServerHostOrNull()
  {
    // An empty string means the setting is unset. The host name wins over the IP, and null comes
    // back when both are empty.
    if (Server.getConfig().getServerHostName().length() > 0)
    {
      return Server.getConfig().getServerHostName();
    }
    if (Server.getConfig().getServerIp().length() > 0)
    {
      return Server.getConfig().getServerIp();
    }
    
    return null;
  }
  
  public static String getSelfHostOrNull()
  {
    final String host = getServerHostOrNull();
    
    if (host != null)
    {
      return host;
    }
    
    try
    {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException ex)
    {
      return null;
    }
  }
  
  public static String getSelfHost()
  {
    final String sh = getSelfHostOrNull();
    
    return sh != null ? sh : "localhost";
  }
}
