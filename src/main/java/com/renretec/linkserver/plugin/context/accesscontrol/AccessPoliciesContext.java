/*
 * Container context for access policies. Each child is an AccessPolicyContext whose info follows
 * AccessPolicy.FORMAT. When its children are set up, it registers a default resource that can
 * build an "accessAllAreas" policy with PERMIT as its default action.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;

public class AccessPoliciesContext extends EditableChildrenContext {
    public static final String CTX_ACCESS_POLICIES = "accessPolicies";
    /**
     * Name of both the default resource and the policy it builds.
     */
    public static final String ACCESS_ALL_AREAS = "accessAllAreas";

    public AccessPoliciesContext() {
        super(CTX_ACCESS_POLICIES, Lres.get().getString("accessPolicy"), AccessPolicyContext.class, AccessPolicy.FORMAT);
    }

    @Override
    public void setupMyself() throws ContextException {
        super.setupMyself();
        addCreateAction(true);
        setIconId("st_access_policies");
        setDescription(Lres.get().getString("accessPolicies"));
    }

    @Override
    protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException {
        // Ignores readOnly and type; every child is an AccessPolicyContext with the given name.
        return new AccessPolicyContext(cname);
    }

    @Override
    public EditableChildContext createChild(CallerController caller, String cname, boolean readOnly, String type, DataTable childInfo, boolean start) throws ContextException {
        // The caller's readOnly is replaced. A String compared by equals with a Boolean is always
        // false, so every child is created writable.
        return super.createChild(caller, cname, cname.equals(isDefaultPolicy(cname)), type, childInfo, start);
    }

    @Override
    public void setupChildren() throws ContextException {
        super.setupChildren();
        // The resource's build creates the policy through this container using the context
        // manager's caller controller, and starts it at once.
        RepositoryManager.get().add(new DefaultResourceBuilder(CTX_ACCESS_POLICIES, ACCESS_ALL_AREAS, Lres.get().getString("accessPolicy"), Lres.get().getString("accessAllAreas")) {
            @Override
            public void build(String username) throws ContextException {
                AccessPolicy allAreas = new AccessPolicy(getName(), getDescription(), Integer.valueOf(AccessControl.PERMIT));
                AccessPoliciesContext.this.createChild(AccessPoliciesContext.this.getContextManager().getCallerController(), getName(), false, null, allAreas.toDataTable(), true);
            }
        });
    }

    /**
     * Returns false for every name.
     */
    private static boolean isDefaultPolicy(String cname) {
        return false;
    }
}
