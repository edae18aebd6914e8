/*
 * Creates a child object in a container from stored persistent properties, then restores its
 * variables from them. One shared instance is reached through get, and the constructor is
 * protected.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.PersistentProperties;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;

import java.util.Map;

public class DefaultObjectManager
{
	private static DefaultObjectManager INSTANCE = new DefaultObjectManager();

	public static DefaultObjectManager get()
	{
		return INSTANCE;
	}

	protected DefaultObjectManager()
	{

	}

	public EditableChildContext create(Context container, PersistentProperties pp) throws ContextException
	{
		// childInfo must be present: its name field names the object, and the whole table is the
		// argument to the container's create function.
		DataTable childInfo = pp.getProperty("childInfo");

		String objectName = childInfo.rec().getString("name");

		container.callFunction("create", Server.getCallerController(), childInfo);

		EditableChildContext child = (EditableChildContext) container.getChild(objectName, Server.getCallerController());

		// Every stored property, childInfo included, is then set as a variable of the new child
		// under its own key.
		for (Map.Entry<String, DataTable> e : pp.getProperties().entrySet())
		{
			child.setVariable(e.getKey(), Server.getCallerController(), e.getValue());
		}

		return child;
	}

}
