/*
 * Resolves expression references for a Swing viewer. Context names are looked up first among the
 * viewer's component contexts, then through the default resolver, and a ContextException is raised
 * when neither finds one. The context manager also comes from the viewer. A table that holds
 * exactly one record with one field is reduced to that single value.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Reference;

public class FormReferenceResolver extends DefaultReferenceResolver
{
    private final AbstractSwingViewer viewer;
    
    public FormReferenceResolver(AbstractSwingViewer viewer)
    {
        this.viewer = viewer;
    }
    
    @Override
    public ContextManager getContextManager()
    {
        return viewer.getComponentContextManager();
    }
    
    @Override
    public Context getContext(Reference ref) throws ContextException
    {
        // A component context wins over any other context of the same name.
        Context compContext = viewer.getComponentContextByName(ref.getContext());
        
        if (compContext == null)
            compContext = super.getContext(ref);
        
        if (compContext == null)
            throw new ContextException(Cres.get().getString("conNotAvail") + ref.getContext());
        
        return compContext;
    }

    protected Object getDefaultTableAggregate(DataTable table)
    {
    	// For example, a table whose format requires exactly one record and has one field yields
    	// table.get(). A one-record table with two fields, or one whose format allows more
    	// records, is returned as a whole.
    	if(table.getFormat().getMinRecords() == 1 && table.getFormat().getMaxRecords() == 1 && table.getFieldCount() == 1)
    		return table.get();
    	return table;
    }
}
