/*
 * Registers two WMI query resources in the repository under the "Network Management" category:
 * logged users and processes per user. Both are built by PropertiesResourceBuilder with WmiQueries
 * as their implementation class.
 */
package com.renretec.linkserver.plugin.context.netmanagement.os;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.context.PropertiesResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;

public class OsMonitoring
{
  ////////////////////////////////////////////////////////////////////////////
  //Methods
  public static void createResources()
  {
    RepositoryManager rm = RepositoryManager.get();
    
    String category = "Network Management";
    
    // Every query gets the same "%" queries context path and the same localized "query" type
    // string, so the two resources share one location and type.
    createQueries(rm, ContextUtils.queriesContextPath("%"), Cres.get().getString("query"), category);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  //Private methods
  private static void createQueries(RepositoryManager rm, String contextPath, String type, String category)
  {        
    rm.add(new PropertiesResourceBuilder(1, contextPath, "wmiLoggedUsers", type, category, "WMI Logged Users", true, WmiQueries.class));
    rm.add(new PropertiesResourceBuilder(1, contextPath, "wmiProcessesPerUser", type, category, "WMI Processes per User", true, WmiQueries.class));
  }
}
