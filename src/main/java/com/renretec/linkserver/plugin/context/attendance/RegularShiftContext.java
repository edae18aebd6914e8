/*
 * Defines the shift context of type "regular". It uses shift and schedule formats where the type
 * field is read-only and the start date is shown. It fills in the start date of the bean built by
 * the base class.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;

public class RegularShiftContext extends ShiftContext {
  private static final String TYPE_REGULAR = "regular";

  /**
   * Built once at class load from the base formats and adjusted in the static block below.
   */
  private static final TableFormat VFT_REGULAR_SHIFT = VFT_SHIFT.clone();
  private static final TableFormat VFT_REGULAR_SCHEDULE = VFT_SCHEDULE.clone();

  static {
    VFT_REGULAR_SHIFT.getField("type").setReadonly(true);
    VFT_REGULAR_SHIFT.getField("startDate").setHidden(false);
  }

  public RegularShiftContext(String name) {
    super(name, 1, VFT_REGULAR_SHIFT);
  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    // The regular type is set after the base setup has run.
    setType(ContextUtils.constructType(ShiftContext.class, TYPE_REGULAR));
  }

  @Override
  protected VariableDefinition getScheduleVariableDefinition() {
    return createScheduleVariableDefinition(VFT_REGULAR_SCHEDULE);
  }
  
  @Override
  public Shift getBean(CallerController caller) throws ContextException {
    Shift bean = super.getBean(caller);
    
    DataTable dt = getVariable("childInfo", caller);
    // The start date is read from the record of the childInfo table and added to the bean.
    Date startDate = dt.rec().getDate("startDate");

    bean.setStartDate(startDate);
    
    return bean;
  }
}
