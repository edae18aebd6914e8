/*
 * Abstract base for alert triggers, built either from a table format or from an existing data
 * record, with each subclass supplying its message through getMessage.
 */
package com.renretec.linkserver.alert;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

public abstract class AlertTrigger extends AggreGateBean
{
	public AlertTrigger(TableFormat format)
	{
		super(format);
	}
	
	/**
	 * Constructs the AlertTrigger object.
	 * 
	 * @param data
	 */
	public AlertTrigger(DataRecord data) {
		super(data);
	}

	abstract String getMessage();
}
