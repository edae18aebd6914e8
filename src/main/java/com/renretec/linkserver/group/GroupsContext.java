/*
 * Container context for groups: during setup it registers a create action, help and an icon, and
 * it builds each child as a DefaultGroupContext that receives the user, member type, container and
 * default status held here. The member type is checked when the context is constructed.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

public class GroupsContext extends EditableChildrenContext
{

	private final UserContext userContext;

	private final String groupMemberType;

	private final EditableChildrenContext container;

	private GroupStatus defaultStatus;

	public GroupsContext(UserContext userContext, String name, String description, EditableChildrenContext container, String groupMemberType)
	{
		// Uses the localized group resource string as the object name.
		this(userContext, name, description, container, Cres.get().getString("group"), groupMemberType);
	}

	public GroupsContext(UserContext userContext, String name, String description, EditableChildrenContext container, String objectName, String groupMemberType)
	{
		super(name, objectName, DefaultGroupContext.class, Group.FORMAT);

		this.userContext = userContext;
		this.container = container;
		setDescription(description);

		// Rejects a member type that ContextUtils does not accept, throwing
		// IllegalArgumentException.
		if (!ContextUtils.isValidContextType(groupMemberType))
			throw new IllegalArgumentException("Illegal groupMemberType: " + groupMemberType);

		this.groupMemberType = groupMemberType;
	}

	@Override
	public void setupMyself() throws ContextException
	{
		// Copying is disabled before the base setup runs.
		setAllowMakeCopy(false);
		super.setupMyself();
		addCreateAction(false, null, "ls_groups_properties");
		setIconId("st_groups");
		addHelpAction("ls_groups");

		setDynamic(false);
	}

	@Override
	protected UserContext getUserContext()
	{
		return userContext;
	}

	protected String getGroupMemberType()
	{
		return groupMemberType;
	}

	/**
	 * Only children built after this call receive the new default; until it is called the value
	 * passed to children is null.
	 */
	public void setDefaultStatus(GroupStatus defaultStatus)
	{
		this.defaultStatus = defaultStatus;
	}

	@Override
	protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
	{
		return new DefaultGroupContext(userContext, cname, groupMemberType, container, defaultStatus);
	}
}
