/*
 * Abstract base for alert triggers stored as table-backed beans. Subclasses pass their format,
 * optionally with a data record to load, and supply a message.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

public abstract class AlertTrigger extends AggreGateBean {

  public AlertTrigger(TableFormat format) {
    super(format);
  }

  public AlertTrigger(TableFormat format, DataRecord data) {
    super(format, data);
  }

  abstract String getMessage();
}
