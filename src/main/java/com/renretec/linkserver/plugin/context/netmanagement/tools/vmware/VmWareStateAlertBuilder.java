/*
 * Defines an alert on a virtual machine's power state. The anonymous AlertSpecification returned
 * by getType supplies the default parameters: a comparison of == or !=, a state chosen from
 * poweredOff, suspended and poweredOn, and a message. It also creates a VmWareStateAlertBuilder
 * from a filled-in alert record. The builder reads the chosen state in its constructor and later
 * joins the comparison, virtual machine id and state into a trigger expression string. The type is
 * offered only where VMware.exists reports true for the context.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VMware;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This alert monitors virtual machine's power state.
 */
public class VmWareStateAlertBuilder extends VmWareComparingAlertBuilder
{
    /**
     * Key of the state field. getDefaultSpecificParameters creates the field under this key and
     * the constructor reads it back, so both must use the same name.
     */
    private static final String FIELD_STATE = "state";
    
    protected String stateName;
    
    public static NetworkManagementToolSpecification getType()
    {
        return new AlertSpecification("vmState", Lres.get().getString("alertVMState"), 10000L, 1000L, 3)
        {
            @Override
            public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
            {
                return new VmWareStateAlertBuilder(alertDataRecord, aDeviceContext);
            }
            
            // Maps each operator stored in the comparison field to its localized label. A HashMap
            // is used, so this code does not fix the order in which the choices are listed.
            private Map<String, String> getComparisonSelectionValues()
            {
                Map<String, String> map = new HashMap<String, String>();
                map.put("==", Lres.get().getString("equal"));
                map.put("!=", Lres.get().getString("notEqual"));
                return map;
            }
            
            private String getDefaultComparison()
            {
                return "==";
            }
            
            @Override
            public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
            {
                TableFormat rf = new TableFormat(1, 1);
                FieldFormat ffComparison = FieldFormat.create("comparison", 'S', Lres.get().getString("compare"), getDefaultComparison());
                ffComparison.setSelectionValues(getComparisonSelectionValues());
                rf.addField(ffComparison);
                
                FieldFormat ff = FieldFormat.create(FIELD_STATE, 'S', Cres.get().getString("state"), getDefaultStateName());
                ff.setSelectionValues(getStateSelectionValues());
                rf.addField(ff);
                
                // The default message is the localized text followed directly by the default state
                // name, so it ends in poweredOff.
                rf.addField(FieldFormat.create("message", 'S', "Message", Lres.get().getString("vmStateMessage") + getDefaultStateName()));
                return new DataTable(rf, true);
            }

            private String getDefaultStateName()
            {
                // Takes the first entry of getStates, so poweredOff is the default. Reordering
                // that list changes both the default state and the default message.
                return getStates().get(0);
            }
            
            private List<String> getStates()
            {
                return Arrays.asList("poweredOff", "suspended", "poweredOn");
            }
            
            // Each state is both key and label, so the stored value is the raw state name that the
            // trigger expression later quotes.
            private Map<String, String> getStateSelectionValues()
            {
                Map<String, String> map = new HashMap<String, String>();
                for (String each : getStates())
                {
                    map.put(each, each);
                }
                return map;
            }
            
            @Override
            public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
            {
                return VMware.exists(aContext, aCallerController);
            }
        };
    }
    
    public VmWareStateAlertBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext)
    {
        super(alertDataRecord, aDeviceContext, "vmTable");
        // Reads the state the user chose from the parameters record. The comparison and
        // virtualMachine fields used below are inherited from the superclass.
        stateName = getParametersDataRecord(alertDataRecord).getString(FIELD_STATE);
    }
    
    @Override
    public String getVariableTriggerExpression(DeviceContext aDeviceContext)
    {
        // Built by plain concatenation. For VM id 42, comparison == and state poweredOn it yields
        // select({}, 'vmState', 'vmVMID', 42) == 'poweredOn'. The state is wrapped in single
        // quotes and the id is not.
        return "select({}, 'vmState', 'vmVMID', " + virtualMachine.getId() + ") " + comparison + " '" + stateName + "'";
    }
}
