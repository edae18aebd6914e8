/*
 * Builds the container under which shifts live and decides which concrete shift class each child
 * becomes. When a child is created or loaded, getChildTypeByChildInfo reads the integer type from
 * the child's info table and buildChild turns it into a WeekShiftContext or a RegularShiftContext.
 * setupChildren also registers a resource builder that can create a shift named by
 * DEFAULT_SHIFT_NAME. SHIFT_TYPES holds the localized labels that ShiftContext uses as the
 * selection values of its type field.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShiftsContext extends EditableChildrenContext
{
  public static final String CTX_SHIFTS = "shifts";
  
  public static final String DEFAULT_SHIFT_NAME = "defaultShift";
  
  /**
   * These values are written to the shift type field, parsed back in buildChild and compared with
   * Shift.getType in ShiftHelper.
   */
  public static final int WEEK_SHIFT_TYPE = 0;
  public static final int REGULAR_SHIFT_TYPE = 1;
  
  /**
   * A LinkedHashMap keeps insertion order, so the week shift is listed before the regular shift
   * wherever these labels are offered.
   */
  public static Map<Integer, String> SHIFT_TYPES = new LinkedHashMap<Integer, String>();
  
  static
  {
    SHIFT_TYPES.put(WEEK_SHIFT_TYPE, Lres.get().getString("weekShift"));
    SHIFT_TYPES.put(REGULAR_SHIFT_TYPE, Lres.get().getString("regularShift"));
  }
  
  public ShiftsContext()
  {
    super(CTX_SHIFTS, Lres.get().getString("shift"), ShiftContext.class, ShiftContext.VFT_SHIFT);
    setDescription(Lres.get().getString("shifts"));
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    addCreateAction(true);
    setIconId("st_shifts");
  }
  
  @Override
  public void setupChildren() throws ContextException
  {
    super.setupChildren();
    
    String pattern = CTX_SHIFTS;
    RepositoryManager.get().add(new DefaultResourceBuilder(CTX_SHIFTS, 
                                                           DEFAULT_SHIFT_NAME, 
                                                           Lres.get().getString("shift"),
                                                           Lres.get().getString("defaultShift")) {

      // Makes a one-record shift table that carries only the name and description; the type is not
      // set here, so the record's own value for it picks the child class through
      // getChildTypeByChildInfo.
      public void build(String username) throws ContextException
      {
        DataTable dt = new DataTable(ShiftContext.VFT_SHIFT);
        DataRecord dr = dt.addRecord();
        dr.setValue(ShiftContext.VF_SHIFT_NAME, getName());
        dr.setValue(ShiftContext.VF_SHIFT_DESCRIPTION, getDescription());
        ShiftsContext.this.createChild(ShiftsContext.this.getContextManager().getCallerController(), getName(), false, ShiftsContext.this.getChildTypeByChildInfo(dt), dt, true);
      }
    });

  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    ShiftContext child;
    // The string comes from getChildTypeByChildInfo as a decimal integer; text that is not a
    // number makes Integer.valueOf throw NumberFormatException before the type checks run.
    int contextType = Integer.valueOf(type);
    if (contextType == WEEK_SHIFT_TYPE)
    {
      child = new WeekShiftContext(cname);
    }
    else if (contextType == REGULAR_SHIFT_TYPE)
    {
      child = new RegularShiftContext(cname);
    }
    else
    {
      throw new IllegalArgumentException("Unknown shift type: " + type);
    }
    return child;
  }
  
  @Override
  protected String getChildTypeByChildInfo(DataTable childInfo)
  {
    // Only the first record of the info table is read.
    return String.valueOf(childInfo.rec().getInt(ShiftContext.VF_SHIFT_TYPE));
  }
}
