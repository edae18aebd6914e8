/*
 * Stand-alone program that lists the OPC DA and XML DA servers registered on one fixed host and
 * logs each one's description, ProgID and CLSID. It sets up j-interop and log4j first, then
 * queries with fixed credentials; any failure is printed to standard error.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.Log;

import java.util.Collection;

import org.apache.log4j.xml.DOMConfigurator;
import org.jinterop.dcom.common.JISystem;
import org.openscada.opc.dcom.list.ClassDetails;
import org.openscada.opc.lib.list.Categories;
import org.openscada.opc.lib.list.Category;
import org.openscada.opc.lib.list.ServerList;

public class ServerListTest
{
  public static void main (String [] args)
  {
    try
    {
      // Turns off j-interop's built-in log handler and turns on automatic registration before any
      // connection is made.
      JISystem.setInBuiltLogHandler (false);
      JISystem.setAutoRegisteration (true);
      
      // Loads the logging configuration and checks the file for changes every 10000 ms.
      DOMConfigurator.configureAndWatch ("../linkserver-core/logging.xml", 10000);
      
      String host = "192.168.1.124";
      String domain = "";
      String user = "User";
      String password = "PASSWORD_PLACEHOLDER";
      
      ServerList sl = new ServerList (host, user, password, domain);
      
      Category [] implemented = new Category [] { Categories.OPCDAServer10, Categories.OPCDAServer20, Categories.OPCDAServer30, Categories.XMLDAServer10 };
      Category [] required = new Category [] {};
      
      Collection <ClassDetails> servers = sl.listServersWithDetails (implemented, required);
      
      for (ClassDetails cd : servers)
      {
        Log.CORE.info ("Server: " + cd.getDescription () + " (" + cd.getProgId () + " / " + cd.getClsId () + ")");
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace ();
    }
  }
}
