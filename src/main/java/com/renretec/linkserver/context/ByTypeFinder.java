/*
 * Walks a context tree from a given root and collects, in visit order, each context whose type
 * equals the requested one. find stores the type, starts the visit, and rethrows any
 * ContextException wrapped in an IllegalStateException.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextVisitor;

import java.util.LinkedHashSet;
import java.util.Set;

public class ByTypeFinder extends DefaultContextVisitor {
    
    private String type = null;
    
    /**
     * The set is never cleared, so repeated find calls on one instance add to the same results.
     */
    private final Set<Context> found = new LinkedHashSet<Context>();
    
    public Set<Context> find(Context root, String type) {
        this.type = type;

        try {
            root.accept(this);
        }
        catch (ContextException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        
        return found;
    }

    @Override
    public void visit(Context context) throws ContextException {
        if (type.equals(context.getType())) {
            found.add(context);
        }
    }
}
