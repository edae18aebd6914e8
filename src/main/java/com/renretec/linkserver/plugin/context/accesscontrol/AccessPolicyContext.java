/*
 * Context for a single access policy. It exposes the policy's info through AccessPolicy.FORMAT and
 * an accessTable variable whose rows are AccessTableEntry objects. It also provides configure,
 * delete and replicate actions. AccessControl reads policies through getAccessTable.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.context.EditableChildContext;

import java.util.List;

public class AccessPolicyContext extends EditableChildContext {
    public static String V_ACCESS_TABLE = "accessTable";
    /**
     * One static definition shared by every policy context; only managers may write it.
     */
    public static VariableDefinition VD_ACCESS_TABLE = new VariableDefinition(V_ACCESS_TABLE, AccessTableEntry.FORMAT, true, true, Lres.get().getString("accessTable"), "default");

    static {
        VD_ACCESS_TABLE.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        // Value class set so that getVariableObject yields AccessTableEntry objects.
        VD_ACCESS_TABLE.setValueClass(AccessTableEntry.class);
    }

    public AccessPolicyContext(String name) {
        super(name, true);
    }

    @Override
    public void setupMyself() throws ContextException {
        super.setupMyself();
        addChildInfoVariable(AccessPolicy.FORMAT, false, AccessPolicy.class);
        addVariableDefinition(VD_ACCESS_TABLE);
        addConfigureAction(true);
        addDeleteAction();
        // Replication is offered only to contexts of this context's own type.
        addReplicateAction(false, new String[]{getType()});
        setIconId("st_access_policy");
    }

    /**
     * Reads with the context manager's caller controller, not the caller passed to AccessControl's
     * methods. The cast relies on the value class set above.
     */
    public List<AccessTableEntry> getAccessTable() {
        return (List<AccessTableEntry>) getVariableObject(V_ACCESS_TABLE, getContextManager().getCallerController());
    }
}
