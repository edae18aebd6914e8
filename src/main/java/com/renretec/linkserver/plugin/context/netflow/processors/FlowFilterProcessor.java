/*
 * Keeps, per device address, whether flow collection is switched off and which interface indexes
 * are switched off, as read from each device's flowSettings variable. The single instance is
 * created when the class loads and at once reads every device under the admin devices path;
 * changeDeviceSettings(DeviceContext) later refreshes one device. CacheProcessor calls isDisabled
 * for each incoming flow, using the flow's sensor as the device address.
 */
package com.renretec.linkserver.plugin.context.netflow.processors;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.map.HashedMap;

public class FlowFilterProcessor
{
    private static FlowFilterProcessor INSTANCE = new FlowFilterProcessor();
    
    /**
     * Addresses of devices whose collection flag is false.
     */
    private final Set<String> disableSensors;

    /**
     * Maps a device address to the ifIndex values whose enable flag is false.
     */
    private final Map<String, Set<Integer>> disableInterfaces;
    
    private FlowFilterProcessor()
    {
        disableSensors = new HashSet<String>();
        disableInterfaces = new HashedMap();
        
        changeDeviceSettings();
    }
    
    public static FlowFilterProcessor get()
    {
        return INSTANCE;
    }
        
    /**
     * Only the sensor set is cleared; disabled-interface sets from earlier reads are kept and
     * updated record by record.
     */
    private void changeDeviceSettings()
    {
        disableSensors.clear();
        
        String path = ContextUtils.devicesContextPath("admin");
        Context<ServerContext, ?> devicesContext = Server.getContextManager().get(path, Server.getCallerController());
        
        for (Context context : devicesContext.getChildren(Server.getCallerController()))
            changeDeviceSettings((DeviceContext) context);
    }
    
    public void changeDeviceSettings(DeviceContext context)
    {
        String address = context.getAddress();
        
        try
        {
            DataTable variable = context.getVariable("flowSettings", Server.getCallerController());
            
            Boolean b = variable.rec().getBoolean(NetFlowContextPlugin.VF_NETFLOW_SETTINGS_ENABLE_COLLECTION);
            if (!b)
                disableSensors.add(address);
            else
                disableSensors.remove(address);
            
            DataTable tableInterfaces = variable.rec().getDataTable(NetFlowContextPlugin.VF_NETFLOW_SETTINGS_INTERFACES);
            
            // An empty interface table changes nothing, so interfaces disabled earlier stay
            // disabled.
            if(tableInterfaces.getRecordCount() == 0)
                return;
            
            if(!disableInterfaces.containsKey(address))
                disableInterfaces.put(address, new HashSet<Integer>());
              
            Set<Integer> set = disableInterfaces.get(address);
            
            // Only interfaces listed in the table are updated; one missing from it keeps its
            // previous state.
            for (DataRecord rec : tableInterfaces)
            {
                Integer indexInterface = rec.getInt("ifIndex");
                
                if(!rec.getBoolean("enable"))
                    set.add(indexInterface);
                else
                    set.remove(indexInterface);
            }
        }
        catch (ContextException ex)
        {
            // A device whose settings cannot be read counts as enabled again, and its interface
            // set is left as it was.
            disableSensors.remove(address);
        }
    }
    
    public boolean isDisabled(String sensor)
    {
        return disableSensors.contains(sensor);
    }
    
    /**
     * Returns true when the sensor is disabled or any given interface index is in its disabled
     * set; e.g. isDisabled(s, 3, 7) is true when only interface 7 of s is disabled.
     */
    public boolean isDisabled(String sensor, Integer... interf)
    {
        if(isDisabled(sensor))
            return true;
        
        if (interf == null)
            return false;
        
        Set set = disableInterfaces.get(sensor);
        if(set == null)
            return false;
        
        boolean b = false;
        
        for (Integer i : interf)
            b |= set.contains(i);

        return b;
    }
}
