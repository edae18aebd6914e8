/*
 * Creates 100 IP devices for the admin user, named perfTest0 through perfTest99 with the same text
 * as description. Each device gets "localhost" as its connection address and has its SNMP settings
 * enabled. The whole loop sits in one try block, so the first failure ends the run and devices
 * already created remain.
 */
package com.renretec.linkserver.plugin.context.scripts.sandbox;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

public class CreateDevices  implements Script {


	@Override
	public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException {
		 try{
		for(int pass=0; pass<100; pass++){
			 Context con = (Context) Server.getDeviceManager().create("admin","perfTest"+pass,"perfTest"+pass,"com.renretec.linkserver.plugin.device.ip");
			 con.setVariableField("connectionProperties","address", "localhost",Server.getCallerController());
			 con.setVariableField("snmpSettings","enabled", true,Server.getCallerController());


		}
			 }catch(Exception ex){
				 throw new ScriptException(ex);
			 }

		return null;

	}

}
