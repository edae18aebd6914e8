package com.renretec.linkserver.plugin.context.netflow.builders;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;

/**
 * Base class for builders for resources in "Netflow" context
 *
 */
public class NetFlowDefaultResourceBuilder extends DefaultResourceBuilder{

    /**
     * Every NetFlow resource is filed under the same category and subcategory, taken from
     * NetFlowHelper.
     */
    private static final String category = NetFlowHelper.CATEGORY;
    private static final String subcatecory = NetFlowHelper.DESCRIPTION;
    
    
    /**
     * Target group for the built resource, used by addToGroup; may be whatever the caller passed,
     * including null.
     */
    protected Group group;

    public NetFlowDefaultResourceBuilder(
            int version,
            String contextPattern,
            String name,
            String typeDescription,
            String description,
            Group group) {
        // The final true is passed unchanged to DefaultResourceBuilder for every NetFlow resource.
        super(version, contextPattern, name, typeDescription, category, subcatecory, description, true);
        this.group = group;
    }

    /**
     * Creates resource
     * 
     * @param username user who used the wizard
     * @throws ContextException if something went wrong
     */
    @Override
    public void build(String username) throws ContextException {
        
    }

    /**
     * Adds resource to a group
     * 
     * @param context reference to EditableChildrenContext
     * @param contextPath full resource path 
     * @throws ContextException if something went wrong
     */
    public void addToGroup(EditableChildrenContext context, String contextPath) throws ContextException {
        // Runs after the resource exists at contextPath; moving it into the group is delegated to
        // NetFlowHelper.
        NetFlowHelper.moveContextToGroup(context, contextPath, group);
    }
}
