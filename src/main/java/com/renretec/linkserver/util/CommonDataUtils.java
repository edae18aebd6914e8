/*
 * Finds the nearest context named variable under a "common" child, searching base first and then
 * each of its ancestors.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.context.Context;
import com.renretec.linkserver.Server;

public class CommonDataUtils
{
	public static Context findCommonTable(Context base, String variable)
	{
		Context commonTable = null;

		// Stops at the first match; returns null when no level has one or when base is null.
		for (; base != null; base = base.getParent())
		{
			Context cdata = base.getChild("common", Server.getCallerController());

			if (cdata != null)
			{
				Context table = cdata.getChild(variable, Server.getCallerController());

				if (table != null)
				{
					commonTable = table;
					break;
				}
			}
		}

		return commonTable;
	}
}
