/*
 * Singleton helper for group operations. It creates, deletes and finds groups, and adds or removes
 * members by path, by calling functions and child lookups on group contexts as the current server
 * caller.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildrenContext;

public class GroupManager {

    private static GroupManager INSTANCE = new GroupManager();

    private GroupManager() {
    }

    public static GroupManager get() {
        return INSTANCE;
    }

    /**
     * A group exists when the groups context has a child of that name visible to the caller.
     */
    public boolean exists(GroupsContext groupsContext, String group) {
        return groupsContext.getChild(group, Server.getCallerController()) != null;
    }

    /**
     * Calls the groups context's "create" function with the group's table, then looks the new
     * child up by the group's name. The cast requires that child to be a DefaultGroupContext, and
     * the result is null if no child has that name.
     */
    public DefaultGroupContext create(GroupsContext groupsContext, Group group) throws ContextException {
        groupsContext.callFunction("create", Server.getCallerController(), group.toDataTable());
        return (DefaultGroupContext) groupsContext.getChild(group.getName(), Server.getCallerController());
    }

    public void delete(DefaultGroupContext defaultGroupContext) throws ContextException {
        // Deletion goes through the parent's "delete" function with the group's name, not through
        // the group context itself.
        defaultGroupContext.getParent().callFunction("delete", Server.getCallerController(), defaultGroupContext.getName());
    }

    public GroupsContext getGroupsContext(EditableChildrenContext ecc) {
        // The groups context is found under the same parent as ecc, by the name ecc reports; the
        // cast requires it to be a GroupsContext.
        return (GroupsContext) ecc.getParent().getChild(ecc.getGroupsContextName(), Server.getCallerController());
    }

    public DefaultGroupContext getGroupContext(GroupsContext groupsContext, String group) {
        return (DefaultGroupContext) groupsContext.getChild(group, Server.getCallerController());
    }

    /**
     * "add" and "remove" both take the member's context path as their only argument.
     */
    public void addMember(DefaultGroupContext defaultGroupContext, String path) throws ContextException {
        defaultGroupContext.callFunction("add", Server.getCallerController(), path);
    }

    public void removeMember(DefaultGroupContext defaultGroupContext, String path) throws ContextException {
        defaultGroupContext.callFunction("remove", Server.getCallerController(), path);
    }

}
