/*
 * Builds a one-record summary table for a device context, for a dashboard that passes the context
 * path as its parameter. execute resolves that path relative to the script context and hands the
 * context to createTable. createTable builds the format with createFormat and fills the record
 * from whichever device variables exist. Field descriptions come from the Cres and Lsres resource
 * bundles and from the RESOURCES map, read through getResource. Selection values for connection
 * status, sync status and driver are read from DefaultDeviceContext and the plugin director each
 * time the format is built.
 */
package com.renretec.linkserver.plugin.context.scripts.sandbox;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataTableCreator implements Script {

	public static final String INFO_VARIABLE = "info";
	public static final String SYS_CONTACT = "sysContact";
	public static final String SYS_DESCR = "sysDescr";
	public static final String SYS_NAME = "sysName";
	public static final String SYS_LOCATION = "sysLocation";
	public static final String SYS_UP_TIME = "sysUpTime";




	public static final String ICON_FIELD = "icon";
	public static final String CONTEXT_FIELD = "context";
	public static final String STATUS_FIELD = "status";
	public static final String DEVICE_FIELD = "device";
	public static final String UP_TIME_FIELD = "upTime";

	/**
	 * Holds the descriptions for sysName, sysContact and upTime, which createFormat reads through
	 * getResource.
	 */
	public final static Map<String, String> RESOURCES = new LinkedHashMap<String, String>();

	static{

		RESOURCES.put("sysNameDescr", "System Name");
		RESOURCES.put("sysContactDescr", "Contact");
		RESOURCES.put("sysUptimeDescr", "Uptime");

	}

	@Override
	public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException {
		// A null or empty parameter table means the script was started on its own rather than by
		// the dashboard, so it refuses to run.
		if ((parameters == null) || (parameters.getRecordCount() == 0)) {
			throw new ScriptException("This script is not intended to be run directly. It is used by 'Network Device' dashboard.");
		}

		CallerController cc = environment.getCallerController();
		// parameters.get() reads the first field of the first record, and its string form is taken
		// as the device context path.
		String ctxPath = parameters.get().toString();
		Context target = environment.getScriptContext().get(ctxPath, cc);
		try {
			DataTable dt = createTable(cc, target);
			return dt;
		} catch (ContextException e) {
			// A ContextException from reading variables is wrapped, so callers see only
			// ScriptException.
			throw new ScriptException(e);
		}
	}




	public static TableFormat createFormat() {
		TableFormat tableFormat = new TableFormat(1, 1);

		// The icon, context and status fields carry the H flag and are inputs to the binding at
		// the end of the format, which builds the device field's options.
		tableFormat.addField(FieldFormat.create("<" + ICON_FIELD + "><S><F=H>"));
		tableFormat.addField(FieldFormat.create("<" + CONTEXT_FIELD + "><S><F=H>"));
		tableFormat.addField(FieldFormat.create("<" + STATUS_FIELD + "><S><F=H>"));
		tableFormat.addField(FieldFormat.create("<" + DEVICE_FIELD + "><S><D=" + Cres.get().getString("device") + "><E=" + "reference" + ">"));

		tableFormat.addField(FieldFormat.create("<address><S><D=" + Cres.get().getString("address") + ">"));
		FieldFormat ff=FieldFormat.create("<connectionStatus><I><D=" + Lsres.get().getString("devConnectionStatus") + ">");
		// Each entry of the connection-status comment map becomes a selection value, so the stored
		// integer is shown with its comment.
		for (Map.Entry<Integer, String> e : DefaultDeviceContext.CONNECTION_STATUS_COMMENTS.entrySet()) {
			ff.addSelectionValue(e.getKey(), e.getValue());
		}
		tableFormat.addField(ff);




		FieldFormat driverF = FieldFormat.create("<driver><S><F=N><D=" + Lsres.get().getString("devDeviceDriver") + ">");
				// One selection value is added per device plugin, keyed by driver id, so the
				// driver string copied from status is shown with the plugin description.
				for (DeviceDriver dp : Server.getPluginDirector().getDevicePlugins()) {
					driverF.addSelectionValue(dp.getId(),dp.getDescription());
				}


		tableFormat.addField(driverF);
	    //additional fields:

			tableFormat.addField("<" + SYS_NAME + "><S><F=N><D=" + getResource("sysNameDescr")+">");
			tableFormat.addField("<" + SYS_DESCR + "><S><F=N><D=" + Cres.get().getString("description")+">");
			tableFormat.addField("<" + SYS_LOCATION + "><S><F=N><D=" + Cres.get().getString("location")+">");
			tableFormat.addField("<" + SYS_CONTACT+ "><S><F=N><D=" + getResource("sysContactDescr")+">");

		//status variable
		tableFormat.addField(FieldFormat.create("<driverStatus><S><F=N><D=" + Lsres.get().getString("devDriverStatus") + ">"));

		tableFormat.addField(FieldFormat.create("<syncTime><D><F=N><D=" + Lsres.get().getString("devLastSyncTime") + ">"));

		// upTime is a long field with the "period" editor, and these options are built from the
		// arguments 1 and 8.
		String periodOptions = LongFieldFormat.encodePeriodEditorOptions(1, 8);
		 tableFormat.addField(FieldFormat.create("<" + UP_TIME_FIELD + "><L><F=N><D=" + getResource("sysUptimeDescr") + "><E=" + "period" + "><O=" + periodOptions + ">"));


		ff=FieldFormat.create("<syncStatus><I><D=" + Lsres.get().getString("devSyncStatus") + ">");
		for (Map.Entry<Integer, String> e : DefaultDeviceContext.SYNC_STATUS_COMMENTS.entrySet()) {
			ff.addSelectionValue(e.getKey(), e.getValue());
		}
		tableFormat.addField(ff);



		tableFormat.addField(FieldFormat.create("<syncDetails><S><D=" + Lsres.get().getString("devSyncDetails") + ">"));


		// device#options is computed from three hidden inputs: the context path, then
		// ":configure!$", then the icon, then "_" and the status when status is not null. For
		// example, path "a.b", icon "dev" and status "ok" give "a.b:configure!$dev_ok"; with a
		// null status the result is "a.b:configure!$dev".
		tableFormat.addBinding("device#options", "{" + CONTEXT_FIELD + "}+':configure!$' + {" + ICON_FIELD + "} + ({" + STATUS_FIELD + "} != null ? '_' + {" + STATUS_FIELD + "} : '')");

		return tableFormat;
	}



	/**
	 * Walks the target's variable definitions and copies only variables the device actually
	 * defines, so fields for absent variables keep their defaults. Afterwards info, contextStatus,
	 * path and description fill the remaining fields.
	 */
	public DataTable createTable(CallerController cc, Context target) throws ContextException {
		  TableFormat tableFormat=createFormat();
		  //filling DT
		  DataTable dt = new DataTable(tableFormat);
		  DataRecord record = dt.addRecord();
          List<VariableDefinition> vds =target.getVariableDefinitions(cc)  ;
		  // These flags record whether sysName and sysDescr were found, so the fallbacks at the
		  // end fill those fields only when the variables were absent.
		  boolean sysName=false;
		  boolean sysDescr=false;
		  for (VariableDefinition vd:vds){
			if(vd.getName().equals("status")){

				 // Six fields of the first status record are copied by name into the same-named
				 // summary fields.
				 DataTable value=target.getVariable("status",cc);
				 String driver=value.rec().getString("driver");
				 Date syncTime=value.rec().getDate("syncTime");
				 String driverStatus=value.rec().getString("driverStatus");
				 int connectionStatus=value.rec().getInt("connectionStatus");
				 int syncStatus=value.rec().getInt("syncStatus");
				 String syncDetails=value.rec().getString("syncDetails");

				 record.setValue("connectionStatus", connectionStatus);
				 record.setValue("driver", driver);
				 record.setValue("driverStatus", driverStatus);
				 record.setValue("syncTime", syncTime);
				 record.setValue("syncStatus", syncStatus );
				 record.setValue("syncDetails", syncDetails);
             }
			else
				 if(vd.getName().equals("connectionProperties")){

							 DataTable value=target.getVariable("connectionProperties",cc);
							 // Only the first field of connectionProperties is used as the
							 // address.
							 record.setValue("address", value.get());

						 }
			else
				if(vd.getName().equals("sysName")){

					 DataTable value=target.getVariable("sysName",cc);
					record.setValue(SYS_NAME, value.get());
					sysName=true;
				}
				else
					if(vd.getName().equals("sysDescr")){

						 DataTable value=target.getVariable("sysDescr",cc);
						record.setValue(SYS_DESCR, value.get());
						sysDescr=true;
					}
					else
						if(vd.getName().equals("sysLocation")){

							 DataTable value=target.getVariable("sysLocation",cc);
							record.setValue("sysLocation", value.get());
						}

				else
					if(vd.getName().equals("sysContact")){

							 DataTable value=target.getVariable("sysContact",cc);
							record.setValue("sysContact", value.get());
						}

					else
						if(vd.getName().equals(SYS_UP_TIME)){
							 DataTable value=target.getVariable(SYS_UP_TIME ,cc);
							// A null upTime value leaves the field unset.
							if(value!=null){
							 record.setValue("upTime", value.get());
						  }
						}


		  }

		
		// info and contextStatus are read whether or not they appear in the definition list; a
		// null result leaves the icon or status field unset.
		DataTable infoData = target.getVariable("info", cc);
		if (infoData != null) {
			record.setValue(ICON_FIELD,infoData.rec().getValue("icon"));
		}

		DataTable statData = target.getVariable("contextStatus", cc);
		if (statData != null) {
					record.setValue(STATUS_FIELD,statData.rec().getValue(STATUS_FIELD));
				}



        // context and device are set on every call and feed the binding and the reference column.
        record.setValue(CONTEXT_FIELD, target.getPath());
		record.setValue(DEVICE_FIELD, target.getDescription());
				

		// For example, a device named "d1" with no sysName variable shows "d1" as its system name.
		if(!sysName){
			record.setValue("sysName", target.getName()) ;
		}
		if(!sysDescr){
			record.setValue("sysDescr", target.getDescription()) ;
		}




		return dt;
	}
	/**
	 * Returns null for any key that is not in RESOURCES.
	 */
	public static String getResource(String key) {
		return RESOURCES.get(key);
	}


}
