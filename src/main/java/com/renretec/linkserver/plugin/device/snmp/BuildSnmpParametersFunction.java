/*
 * Registers a server function that returns its input table unchanged, declaring the SNMP driver's
 * connection-properties format for both input and output. install simply delegates to
 * installFunction. That method builds the definition with a localized description, limits it to
 * manager permissions, attaches the echo implementation, and then adds it to the given context.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.context.BaseServerContext;

public class BuildSnmpParametersFunction {
    
    public static final String F_NAME = "buildSnmpParameters";
    
    /**
     * Input and output use the same format object, so the echoed parameters already match the
     * declared output format.
     */
    public static final TableFormat FOFT = SnmpDeviceDriver.VFT_CONNECTION_PROPERTIES;
    public static final TableFormat FIFT = SnmpDeviceDriver.VFT_CONNECTION_PROPERTIES;
    
    public static void install(BaseServerContext netmanagementContext){
        installFunction(netmanagementContext);
    }
    
    public static void installFunction(BaseServerContext netmanagementContext) {
        
        FunctionDefinition fd = new FunctionDefinition(F_NAME, FIFT, FOFT, Lres.get().getString("functionBuildSnmpParameters"));
        
        // Only callers holding manager permissions may invoke the function.
        fd.setPermissions(ServerPermissionChecker.getManagerPermissions());                

        fd.setImplementation(new FunctionImplementation() {
            // Context, definition, caller and request are all ignored; the same DataTable instance
            // passed in is what the caller receives.
            public DataTable execute(Context con,
                                     FunctionDefinition def,
                                     CallerController caller,
                                     RequestController request,
                                     DataTable parameters) throws ContextException {
                // Parameters are returned unchanged
                return parameters;
            }
        });
        
        // Registration comes last, after permissions and implementation are set, so the definition
        // is complete once the context exposes it.
        netmanagementContext.addFunctionDefinition(fd);
        
    }
    
}
