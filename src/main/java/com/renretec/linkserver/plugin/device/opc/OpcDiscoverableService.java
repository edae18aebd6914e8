/*
 * Scans one address for OPC servers using each credential record in turn and turns every server
 * found into a device recommendation. For each record it opens a DCOM session, lists the classes
 * in the OPC DA 1.0, 2.0, 3.0 and XML DA 1.0 categories, and builds connection properties from the
 * record plus the host, CLSID and ProgID. The session is destroyed after every attempt, and all
 * results are returned in one list.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.discovery.DeviceRecommendation;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.Util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.JISession;
import org.openscada.opc.dcom.list.ClassDetails;
import org.openscada.opc.lib.list.Categories;
import org.openscada.opc.lib.list.Category;
import org.openscada.opc.lib.list.ServerList;

public class OpcDiscoverableService implements DiscoverableService
{
  /**
   * Credential records, each tried independently; results from all of them are gathered into one
   * list.
   */
  private final DataTable connectionPropertiesVariants;
  
  public OpcDiscoverableService (DataTable connectionPropertiesVariants)
  {
    this.connectionPropertiesVariants = connectionPropertiesVariants;
  }
  
  @Override
  public List <com.renretec.aggregate.common.discovery.DiscoveryResultItem> check (DiscoverableServiceDefinition serviceDefinition, String address, long timeout, int retriesCount)
  {
    List <DiscoveryResultItem> res = new LinkedList <DiscoveryResultItem> ();
    for (DataRecord rec : connectionPropertiesVariants)
    {
      // Makes up to retriesCount attempts per record, and none when it is zero or less; a
      // successful listing breaks out, while an exception is logged at debug level and the loop
      // tries again.
      int retry = retriesCount;
      while (retry > 0)
      {
        JISession session = null;
        try
        {
          String domain = rec.getString (OpcDeviceDriver.VF_CONNECTION_PROPERTIES_DOMAIN);
          String user = rec.getString (OpcDeviceDriver.VF_CONNECTION_PROPERTIES_USER);
          String password = rec.getString (OpcDeviceDriver.VF_CONNECTION_PROPERTIES_PASSWORD);
          session = JISession.createSession (domain, user, password);
          // The timeout applies to the sockets of this session.
          session.setGlobalSocketTimeout ((int) timeout);
          ServerList sl = new ServerList (session, address);
          
          Category [] implemented = new Category [] { Categories.OPCDAServer10, Categories.OPCDAServer20, Categories.OPCDAServer30, Categories.XMLDAServer10 };
          Category [] required = new Category [] {};
          
          Collection <ClassDetails> servers = sl.listServersWithDetails (implemented, required);
          
          int i = 1;
          
          for (ClassDetails server : servers)
          {
            // Each result gets a new record in the driver's format: the credential fields are
            // copied from rec, then host and CLSID are set, and ProgID is set only when the server
            // reports one.
            DataRecord parameters = new DataRecord (OpcDeviceDriver.VFT_CONNECTION_PROPERTIES);
            DataTableReplication.copyRecord (rec, parameters);
            
            parameters.setValue (OpcDeviceDriver.VF_CONNECTION_PROPERTIES_HOST, address);
            parameters.setValue (OpcDeviceDriver.VF_CONNECTION_PROPERTIES_CLSID, server.getClsId ());
            if (server.getProgId () != null)
            {
              parameters.setValue (OpcDeviceDriver.VF_CONNECTION_PROPERTIES_PROGID, server.getProgId ());
            }
            
            // The counter adds a suffix from the second server on, so an address that
            // descriptionToName turns into N gives N_opc, N_opc2, N_opc3; i starts again at 1 for
            // each credential record.
            DeviceRecommendation dr = new DeviceRecommendation (Util.descriptionToName (address) + "_opc" + (i > 1 ? String.valueOf (i) : ""), server.getDescription ());
            DiscoveryResultItem item = new DiscoveryResultItem (serviceDefinition, parameters, dr);
            res.add (item);
            
            i++;
            
          }
          
          break;
        }
        catch (Exception ex)
        {
          Logger.getLogger (OpcDeviceDriver.LOG).debug ("OPC servers discovery error", ex);
        }
        finally
        {
          // The session is destroyed whether the listing succeeded or not; errors while destroying
          // it are only logged.
          if (session != null)
          {
            try
            {
              JISession.destroySession (session);
            }
            catch (Exception ex)
            {
              Logger.getLogger (OpcDeviceDriver.LOG).debug ("OPC session destroy error", ex);
            }
          }
        }
        
        retry--;
      }
    }
    
    return res;
  }
  
}
