/*
 * Builds a Granulator for one environment. It reads the context's "granulator" variable, has the
 * Ceo turn that table into manufactories keyed by name, and wraps them in a Supplier. A Consumer
 * bound to the same environment receives the output. Any ContextException while reading the
 * variable is logged and makes create return null.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.EditableChildContext;

import java.util.Map;

public class GranulatorCreator {
	
	
	private final Ceo director;
	
	
	public GranulatorCreator(Ceo aDirector) {
		director = aDirector;
	}
	
	
	public Granulator create(AggreGateEnvironment anAggreGateEnvironment) {
		EditableChildContext context = anAggreGateEnvironment.getContext();
		Log.GRANULATION.trace("Creating a granulator in " + context);
		try {
			// The read uses the environment's caller controller, so it is subject to that caller's
			// access to the variable.
			DataTable granulatorsDataTable = context.getVariable("granulator", anAggreGateEnvironment.getCallerController());
			
			Log.GRANULATION.trace("  Building manufactories in " + context + "...");
			// The returned map is handed to the Supplier as it is; the GranulatorCreator tests
			// check that the same map comes back from getManufactories.
			Map<String, Manufactory> manufactories = director.buildManufactories(granulatorsDataTable, anAggreGateEnvironment);
			Log.GRANULATION.trace("    ... done with " + manufactories);
			Supplier supplier = new Supplier(manufactories);
			Consumer consumer = new Consumer(anAggreGateEnvironment);
			
			return new Granulator(supplier, consumer);
		} catch (ContextException ex) {
			Log.GRANULATION.info("Exception while creating granulator in " + context + ": " + ex.getMessage(), ex);
			return null;
		}
	}
	
	
}
