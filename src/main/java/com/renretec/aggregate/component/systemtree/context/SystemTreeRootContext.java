/*
 * Top node of the system tree: it expands automatically, and setupChildren gives it the servers
 * node and then the configuration node as children.
 */
package com.renretec.aggregate.component.systemtree.context;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.component.systemtree.SystemTree;

public class SystemTreeRootContext extends SystemTreeContext
{

    public SystemTreeRootContext(SystemTree systemTree)
    {
        super(systemTree, "");
    }
    
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        
        setAutoExpand(true);
    }
    
    public void setupChildren() throws ContextException
    {
        addChild(new SystemTreeServersContext(getSystemTree()));
        
        addChild(new SystemTreeConfigContext(getSystemTree()));
    }
}
