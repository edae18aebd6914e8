/*
 * Static helpers that render an alert's details map as an HTML page or as plain text, and build a
 * header signature string from a context, an event and a group id.
 */
package com.renretec.linkserver.alert;

import com.renretec.aggregate.common.Cres;

import java.util.Map;

/**
 * Helper class for generating alert mail content.
 */

public class AlertEmailHelper
{
	/**
	 * Generates an HTML page listing the alert details as a table.
	 */
	static String getHtmlContext(final String subject, final Map<String, String> details)
	{
		final StringBuilder text = new StringBuilder();

		text.append("<html>");

		text.append("<head>");
		text.append("<title>" + subject + "</title>");
		text.append("</head>");

		text.append("<body>");
		text.append("<h1>" + Cres.get().getString("aggregateServer") + " " + Cres.get().getString("alert") + "</h1>");
		text.append("<table cellspacing='2' cellpadding='2' border='0'>");

		// Rows follow the map's key iteration order, one table row per entry, with names and
		// values inserted as given.
		for (final String name : details.keySet())
		{
			final String value = details.get(name);

			text.append("<tr>");
			text.append("<td bgcolor='#E7E7E7'><b>" + name + "</b></td>");
			text.append("<td bgcolor='#F7F7F7'>" + value + "</td>");
			text.append("</tr>");
		}

		text.append("</table>");

		text.append("</body>");

		text.append("</html>");

		return text.toString();
	}
	
	/**
	 * Generates plain text listing the alert details, one per line.
	 */
	static String getTextContext(final Map<String, String> details)
	{
		final StringBuilder text = new StringBuilder();

		// A null map gives an empty string; otherwise each entry becomes a 'name: value' line
		// ending in a newline.
		if (details != null)
		{
			for (final String name : details.keySet())
			{
				final String value = details.get(name);
	
				text.append(name + ": " + value + "\n");
			}
		}

		return text.toString();
	}
	
	static String getEmailHeaderSignature(final String context, final String event, final Long alertGroupId)
	{
		// Example: context users.admin, event failover and id 7 give <users.admin:failover:7>; a
		// null id prints as null through string concatenation.
		return "<" + context + ":" + event + ":" + alertGroupId + ">";
	}
}
