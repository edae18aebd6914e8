package com.renretec.linkserver.plugin.context.scripts.sandbox;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.io.UnsupportedEncodingException;

/** "Translates" one word to another using multitran site. Writes result to common.pageContent.value variable
 * 
 */
public class HttpCharsetCorrector implements Script {

	@Override
	public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException {
		
		// The word is fixed; parameters are not read.
		String word = "year";
		
		CallerController cc = environment.getCallerController();
		String pageStore = "common.pageContent";
		String device = "users.admin.devices.multitran";
		String url = "/c/m.exe?s=" + word;
		try {
			String page = readHttpVariable(cc, device, url);
			ServerContext mdTable = Server.getContextManager().get(pageStore, cc);
			DataTable tab = mdTable.getVariable("value", cc);
			// The value table may be empty, so a record is added before the result is written to
			// its first row.
			if(tab.getRecordCount() == 0)
				tab.addRecord();
			// The page text is already converted and is stored as it is.
			String val = page;
			tab.getRecord(0).setValue(0, val);
			mdTable.setVariable("value", cc, tab);
		} catch (Exception e) {
			throw new ScriptException("Failed to translate word", e);
		}
		return null;
	}

	/**
	 * Sets the device's URL, then waits until its "http" reply changes from the value seen before.
	 */
	protected String readHttpVariable(CallerController cc, String device, String url) throws ContextException, UnsupportedEncodingException, InterruptedException {
		ServerContext dev = Server.getContextManager().get(device, cc);
		DataTable settings = dev.getVariable("httpServerSettings", cc);
		settings.rec().setValue("url", url);
		String oldReply = getHttpReply(dev, cc);
		// The reply is read before the settings are written, and the change is measured against
		// that reply.
		dev.setVariable("httpServerSettings", cc, settings);
		String newReply = getHttpReply(dev, cc);
		int slept = 0;
		// Synchronize is called only on the first pass. The loop polls every 500 ms and gives up
		// once the counter passes 15, about 8 seconds in all.
		while(newReply.equals(oldReply)){
			if(slept == 0)
				dev.callFunction("synchronize", cc);
			Thread.sleep(500);
			if(slept > 15)
				throw new IllegalStateException("Didn't receive http response");
			slept++;
			newReply = getHttpReply(dev, cc);
		}
		String encoding = getEncoding(newReply);
		return convertCharset(encoding, newReply);
	}

	/**
	 * Always returns windows-1251, whatever the reply holds.
	 */
	private String getEncoding(String reply) {
		//TODO: parse from reply
		return "windows-1251";
	}

	private String getHttpReply(ServerContext dev, CallerController cc) throws ContextException {
		return dev.getVariable("http", cc).rec().getString("reply");
	}

	/**
	 *  Re-decodes the string's default-charset bytes using the given charset.
	 * newEncoding is a charset name
	 */
	protected String convertCharset(String newEncoding, String from) throws UnsupportedEncodingException {
		return new String(from.getBytes(), newEncoding);
	}

}
