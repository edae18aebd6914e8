/*
 * A container context whose children are DefaultGroupContext instances in the Group.FORMAT layout.
 * It holds the user context, the member type, an outer container and a default status, and passes
 * all four to every child that buildChild creates. The constructor rejects an invalid member type.
 * setupMyself turns off copying and grouping, adds the create and help actions and the icon, and
 * marks the context as not dynamic.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

public class GroupsContext extends EditableChildrenContext {
    private final UserContext userContext;
    private final String groupMemberType;
    private final EditableChildrenContext container;
    private GroupStatus defaultStatus;

    public GroupsContext(UserContext userContext, String name,
            String description, EditableChildrenContext container,
            String groupMemberType) {
        // Uses the localized "group" string as the object name.
        this(userContext, name, description, container, Cres.get().getString("group"), groupMemberType);
    }

    public GroupsContext(UserContext userContext, String name,
            String description, EditableChildrenContext container,
            String objectName, String groupMemberType) {
        super(name, objectName, DefaultGroupContext.class, Group.FORMAT);

        this.userContext = userContext;
        this.container = container;
        setDescription(description);

        // An invalid member type makes the constructor fail with IllegalArgumentException, even
        // though the earlier fields have already been assigned.
        if (!ContextUtils.isValidContextType(groupMemberType)) {
            throw new IllegalArgumentException("Illegal groupMemberType: " + groupMemberType);
        }

        this.groupMemberType = groupMemberType;
    }

    @Override
    public void setupMyself() throws ContextException {
        setAllowMakeCopy(false);
        setAllowGrouping(false);
        super.setupMyself();

        addCreateAction(false, null, "ls_groups_properties");

        setIconId("st_groups");

        addHelpAction("ls_conref_groups");

        setDynamic(false);
    }

    protected UserContext getUserContext() {
        return userContext;
    }

    protected String getGroupMemberType() {
        return groupMemberType;
    }

    /**
     * buildChild reads this field each time it runs, so the new status applies only to children
     * built after this call.
     */
    public void setDefaultStatus(GroupStatus defaultStatus) {
        this.defaultStatus = defaultStatus;
    }

    @Override
    protected EditableChildContext buildChild(String cname, boolean readOnly, String type) {
        // Every child gets the same user context, member type, container and current default
        // status; only the name differs from one child to the next.
        return new DefaultGroupContext(userContext, cname, groupMemberType, container, defaultStatus);
    }
}
