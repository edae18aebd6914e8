/*
 * Provides the event definition that granules of one kind are stored under, keeping it in step
 * with the format the granulator configuration asks for. It looks up the definition by name in the
 * environment and reads the wanted table format through the FormatReader. If the existing
 * definition's format is equal, that definition is reused. Otherwise the old one is removed and a
 * new definition with the new format and expiration period is registered and returned.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class EventDefinitionProvider {
	
	
	private final FormatReader formatReader;
	
	
	
	
	public EventDefinitionProvider(FormatReader aFormatReader) {
		formatReader = aFormatReader;
	}
	
	
	
	
	public EventDefinition provide(String eventNameString,
								   DataTable eventFormatDataTable,
								   AggreGateEnvironment anAggreGateEnvironment,
								   long granuleExpirationPeriod) {
		EventDefinition eventDefinition = anAggreGateEnvironment.getEventDefinition(eventNameString);
		Log.GRANULATION.debug("Event defintion = " + eventDefinition);
		
		TableFormat newFormat = formatReader.readFrom(eventFormatDataTable);
		// A null newFormat (the reader failed) never equals an existing format, so it takes the
		// removal path and the new definition is created with a null format.
		if (eventDefinition != null && !eventDefinition.getFormat().equals(newFormat)) {
			Log.GRANULATION.debug("!!! Removing event definition " + eventDefinition.getName() + "from " + anAggreGateEnvironment.getContext());
			anAggreGateEnvironment.removeEventDefinition(eventDefinition.getName());
			eventDefinition = null;
		}
		
		if (eventDefinition != null) {
			return eventDefinition;
		}
		
		// The event name is passed as both the first and third constructor argument.
		eventDefinition = new EventDefinition(eventNameString, newFormat, eventNameString, "system");
		eventDefinition.setExpirationPeriod(granuleExpirationPeriod);
		anAggreGateEnvironment.addEventDefinition(eventDefinition);
		Log.GRANULATION.debug("!!! Event defintion " + eventDefinition + " with format " + eventDefinition.getFormat() + " added to " + anAggreGateEnvironment.getContext());
		
		return eventDefinition;
	}
	
	
	
	
}
