/*
 * Reads the reply text of the admin "phnet" device's httpServer variable and extracts two decimal
 * numbers from it with regular expressions. The first number goes to record 0 and the second to
 * record 1 of the value variable of users.admin.common.m. Each record holds the new value, the
 * previous value and their difference in fields 0, 1 and 2, and a record is written only when its
 * value changed.
 */
package com.renretec.linkserver.plugin.context.scripts.sandbox;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonScript implements Script {

	@Override
	public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException {

		CallerController cc = environment.getCallerController();
		ServerContext dev = Server.getContextManager().get("users.admin.devices.phnet", cc);
		try {
			String reply = dev.getVariable("httpServer", cc).rec().getString("reply");
			// Each pattern finds a table row by its label, then a cell holding 1, then a cell with
			// two digits, a dot and four digits; parse then cuts that number out of the matched
			// text.
			parse(reply, "США</a></TD><TD>1</TD><TD>\\d{2}\\.\\d{4}</TD>", cc, 0);
			parse(reply, "ЕВРО</a></TD><TD>1</TD><TD>\\d{2}\\.\\d{4}</TD>", cc, 1);
		} catch (ContextException ex) {
			throw new ScriptException(ex);
		}
		return null;
	}

	private static void parse(String reply, String pat, CallerController cc, int rec) throws ContextException {
		String match = getFirstMatch(reply, pat);
		float newValue = Float.parseFloat(getFirstMatch(match, "\\d{2}\\.\\d{4}"));
		
		ServerContext cm = Server.getContextManager().get("users.admin.common.m", cc);
		DataTable val = cm.getVariable("value", cc);
		// For example, old 10.5 and new 10.75 leave fields 10.75, 10.5 and 0.25, while an exactly
		// equal float skips the write.
		float oldValue = val.getRecord(rec).getFloat(0);
		if(oldValue == newValue)
			return;
		
		val.getRecord(rec).setValue(0, newValue);
		val.getRecord(rec).setValue(1, oldValue);
		val.getRecord(rec).setValue(2, (newValue - oldValue));
		cm.setVariable("value", cc, val);
	}
	
	private static String getFirstMatch(String from, String what) {
		return getMatch(from, what, 0);
	}
	
	private static String getMatch(String from, String what, int num) {
		Pattern pat = Pattern.compile(what);
		Matcher matcher = pat.matcher(from);
		// find runs num+1 times, so group returns match number num+1 counting from one;
		// getFirstMatch passes 0 to get the first match.
		for(int i = 0; i <= num; i++)
			matcher.find();
		return matcher.group();
	}
}
