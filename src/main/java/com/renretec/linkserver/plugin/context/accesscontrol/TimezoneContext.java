/*
 * Represents one timezone node, exposing the Timezone bean as child info and a timeTable variable
 * of TimeTableEntry rows; both accessors read them as beans for the context manager's caller.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.context.EditableChildContext;

import java.util.List;

public class TimezoneContext extends EditableChildContext
{
  public static String V_TIME_TABLE = "timeTable";

  public static VariableDefinition VD_TIMEZONE_TABLE = new VariableDefinition(V_TIME_TABLE, TimeTableEntry.FORMAT, true, true, Lres.get().getString("timezoneTable"), "default");
  
  /**
   * Only manager permissions may write the table, and the value class makes getVariableObject
   * return TimeTableEntry beans, which getTimeTable() casts to a list.
   */
  static
  {
    VD_TIMEZONE_TABLE.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    VD_TIMEZONE_TABLE.setValueClass(TimeTableEntry.class);
  }

  public TimezoneContext(String name)
  {
    super(name, true);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    addChildInfoVariable(Timezone.FORMAT, false, Timezone.class);
    addVariableDefinition(VD_TIMEZONE_TABLE);
    addConfigureAction(true);
    addDeleteAction();
    addReplicateAction(false, new String[] { getType() });
    setIconId("st_timezone");
  }

  /**
   * Reads the "childInfo" variable that setupMyself registers with Timezone.class, so the cast
   * relies on setupMyself having run.
   */
  public Timezone getTimezome()
  {
    return ((Timezone)getVariableObject("childInfo", getContextManager().getCallerController()));
  }
  
  @SuppressWarnings("unchecked")
  public List<TimeTableEntry> getTimeTable()
  {
    return ((List<TimeTableEntry>)getVariableObject(V_TIME_TABLE, getContextManager().getCallerController()));
  }
}
