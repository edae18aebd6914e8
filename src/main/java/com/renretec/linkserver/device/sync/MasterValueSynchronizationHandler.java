/*
 * Takes a variable's value from a master expression held in the synchronization options. That
 * expression is evaluated against the device context on behalf of the caller. Reads from the cache
 * and reads by the server reader both evaluate it afresh. Only the server reader records its
 * result in lastValue, and isUpdatedOnTheServer compares a new evaluation with that record. No
 * server writer is supplied and the persisted definition is marked non-writable.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.aggregate.common.device.sync.ValueWriter;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;

import java.util.Collections;

public class MasterValueSynchronizationHandler extends SynchronizationHandler
{
    /**
     * Holds the last table returned by the server reader. It is null before the first such read,
     * so the first update check compares against null.
     */
    private DataTable lastValue;
    
    public MasterValueSynchronizationHandler()
    {
    }
    
    @Override
    public VariableStatus getCustomStatus()
    {
        return new VariableStatus("vs_sync_master", Lsres.get().getString("devUsingMasterValue"));
    }
    
    @Override
    public DataTable readFromCache(CallerController caller, RequestController request) throws ContextException
    {
        return readValue(caller);
    }
    
    @Override
    public ValueWriter createServerWriter()
    {
        return null;
    }
    
    @Override
    public ValueReader createServerReader()
    {
        return new AbstractValueReader("Server-side Master Value")
        {
            @Override
            public DataTable read(CallerController callerController, RequestController requestController) throws ContextException, DeviceException, DisconnectionException
            {
                DataTable newValue = readValue(callerController);
                // isUpdatedOnTheServer compares against this stored value, and readFromCache never
                // updates it.
                lastValue = newValue;
                return newValue;
            }
        };
    }
    
    @Override
    public VariableDefinition getPersistentDefinition(VariableDefinition vd)
    {
        VariableDefinition res = super.getPersistentDefinition(vd);
        // Starts from the parent's persistent definition rather than from vd itself, and then
        // makes it non-writable.
        res.setWritable(false);
        return res;
    }

    @Override
    public boolean isUpdatedOnTheServer(CallerController caller) throws ContextException
    {
        // The expression is evaluated again on every check, so each check pays the evaluation cost
        // and can throw the same errors as a read.
        return !Util.equals(lastValue, readValue(caller));
    }
    
    private DataTable readValue(CallerController callerController) throws ContextException
    {
        try
        {
            String masterExpression = getSynchronizationOptions().getMaster();
            // If no master expression is set, every read and every update check fails with a
            // localized ContextException.
            if (masterExpression == null)
            {
                throw new ContextException(Lsres.get().getString("devMasterExprNotDefined"));
            }
            
            Evaluator evaluator = new Evaluator(getDeviceContext().getContextManager(), getDeviceContext(), null, callerController);
            
            Object result = evaluator.evaluate(new Expression(masterExpression));
            
            // The variable's own format decides how the evaluated result is shaped. A null format
            // leaves the result in its natural form.
            TableFormat format = getDeviceContext().getVariableDefinition(getVariable()).getFormat();
            
            if (result instanceof DataTable)
            {
                
                if (format == null)
                {
                    return (DataTable)result;
                }
                
                DataTable output = new SimpleDataTable(format);
                
                // Copies the evaluated table into a new table of the variable's format, with all
                // four replication flags set to true.
                DataTableReplication.copy((DataTable)result, output, true, true, true, true);
                
                return output;
            }
            else
            {
                if (format == null)
                {
                    // A non-table result, such as the number 5, is wrapped from a one-element
                    // list. With a format, it is passed to SimpleDataTable as the array {5}.
                    return DataTableUtils.wrapToTable(Collections.singletonList(result));
                }
                
                return new SimpleDataTable(format, new Object[]{result});
            }
        }
        catch (SyntaxErrorException ex)
        {
            // Parse errors and evaluation errors are both rethrown as ContextException, keeping
            // the message and the cause.
            throw new ContextException(ex.getMessage(), ex);
        }
        catch (EvaluationException ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        }
        
    }
}
