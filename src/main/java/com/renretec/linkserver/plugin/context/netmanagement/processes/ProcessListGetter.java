/*
 * Builds a per-process table for a device from the host-resources running-software performance
 * table, one output row per entry that has a run index. Before the loop it reads the processor
 * count and total memory size when those variables are defined, and it looks up the CPU statistics
 * channel once. Each row copies the name, path, parameters, type and status fields, then derives
 * CPU load per processor, absolute memory and memory as a percentage of total memory. Any of these
 * derived values stays null when its source is missing.
 */
package com.renretec.linkserver.plugin.context.netmanagement.processes;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.statistics.Statistics;

import org.apache.log4j.Logger;

public class ProcessListGetter implements VariableGetter {
    
    /**
     * Casts the context to a device context unchecked, so this getter works only when bound to a
     * device context.
     */
    @Override
    public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        
        DefaultDeviceContext deviceContext = (DefaultDeviceContext) con;
        DataTable res = new DataTable(def.getFormat());
        
        // Without the performance table definition, the getter returns an empty table in the
        // requested format rather than failing.
        if (con.getVariableDefinition("hrSWRunPerfTable", caller) == null) {
            
            return res;
        }
        
        DataTable perfTable = con.getVariable("hrSWRunPerfTable", caller);
        // Defaults to 1, and Math.max keeps it at least 1 when the processor table has no records,
        // so the CPU division below never divides by zero.
        int processorCount = 1;
        
        if (deviceContext.getVariableDefinition("hrProcessorTable") != null) {
            
            try {
                
                processorCount = Math.max(1, deviceContext.getVariable("hrProcessorTable", Server.getCallerController())
                        .getRecordCount());
                
            } catch (Exception ex) {
                
                // On failure the count stays at 1, so CPU load is not divided.
                Logger.getLogger("ag.netmanagement").error("Error getting number of CPUs", ex);
            }
        }
        
        // Stays null when the size is unknown, unreadable or not positive, which leaves the
        // relative memory column null.
        Integer memorySize = null;
        
        if (deviceContext.getVariableDefinition("hrMemorySize") != null) {
            
            try {
                
                memorySize = deviceContext.getVariable("hrMemorySize", Server.getCallerController())
                        .rec().getInt("hrMemorySize");
                
            } catch (Exception ex) {
                
                Logger.getLogger("ag.netmanagement").error("Error getting memory size", ex);
            }
        }
        
        // May be null, in which case every row gets a null CPU value.
        Statistics cpuStats = deviceContext.getContextStatistics().getStatisticsChannel("hrSWRunPerfCPU");
        
        for (DataRecord prRec : perfTable) {
            
            // Entries without an index are skipped, so the result can have fewer rows than the
            // source table.
            Integer index = prRec.getInt("hrSWRunIndex");
            
            if (index == null) {
                
                continue;
            }
            
            DataRecord rec = res.addRecord();
            
            // The statistics channel is keyed by the index as a string. Example: a last value of
            // 150.7 truncates to 150, is capped at 100, and with 4 processors gives 25. A value of
            // 90 gives 90 / 4 = 22 with integer division.
            Double cpu = cpuStats != null ? cpuStats.getLastValue(String.valueOf(index), 2, 0) : null;
            Integer mem = prRec.getInt("hrSWRunPerfMem");
            
            // Values are appended by position, so the call order must match the column order of
            // the variable's format.
            rec.addInt(index);
            rec.addString(prRec.getString("hrSWRunName"));
            rec.addString(prRec.getString("hrSWRunPath"));
            rec.addString(prRec.getString("hrSWRunParameters"));
            rec.addInt(prRec.getInt("hrSWRunType"));
            rec.addInt(prRec.getInt("hrSWRunStatus"));
            // CPU load is capped at 100% and spread over all processors
            rec.addLong(cpu != null ? (Long) (Math.min(100L, (long) (double) cpu) / (long) processorCount) : null);
            rec.addLong(mem != null ? (Long) (long) mem : null);
            // The multiplication runs in long, so large memory figures do not overflow int.
            // Example: 2048 used out of 8192 total gives 2048 * 100 / 8192 = 25.
            rec.addLong(mem != null && memorySize != null && memorySize > 0 ? (Long) (long) mem * 100L / (long) (int) memorySize : null);
        }
        
        return res;
    }
    
}
