/*
 * Creates a virtual device for the admin user from each parameter record whose first field starts
 * with a digit. The first field is the name, and the second, truncated to 45 characters, is the
 * description. Exceptions are caught per record and ignored, so one failing record does not stop
 * the others.
 */
package com.renretec.linkserver.plugin.context.scripts.sandbox;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

public class ImportScript implements Script {

	@Override
	public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException {
       for(DataRecord rec:parameters){
       try{
		   String name=rec.getString(0);
		   // The length check keeps charAt from being called on an empty name.
		   if( name.length()!=0 && Character.isDigit(name.charAt(0))){
           String description=StringUtils.truncate(rec.getString(1),45,null);
		   Server.getDeviceManager().create("admin",name,description,"com.renretec.linkserver.plugin.device.virtual");

		   }

	   }catch (Exception ex) {
			}



	   }

		return null;
	}
}
