/*
 * Routes a granule request for a variable to the Manufactory registered under that variable's
 * name. It returns that manufactory's Dragade, or null when no entry exists for the name.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.VariableDefinition;

import java.util.Map;

public class Supplier {
	public Supplier(Map<String, Manufactory> manufactories) {
		this.manufactories = manufactories;
	}

	public Dragade supplyGranulesForAtWithin(VariableDefinition atVariable, Timestamp forTime, AggreGateEnvironment localEnvironment) {
		// Debug tracing is written only for the variable named ping.
		if (atVariable.getName().equals("ping")) {
			Log.GRANULATION.debug("Separating " + atVariable + " at " + forTime + " within " + localEnvironment);
		}
		Manufactory mill = manufactories.get(atVariable.getName());
		if (mill == null) {
			if (atVariable.getName().equals("ping")) {
				Log.GRANULATION.debug("... no manufactory found, exiting");
			}
			// An unregistered name gives the caller null rather than an exception.
			return null;
		}

		return mill.produceDragadeForAsAtWithin(atVariable, forTime, localEnvironment);
	}


	public Map<String, Manufactory> getManufactories() {
		return manufactories;
	}

	private final Map<String, Manufactory> manufactories;
}
