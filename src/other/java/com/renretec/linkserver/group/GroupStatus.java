/*
 * Bean holding a group's custom status settings: an enabled flag, a member status variable, an
 * expression, and a table of status entries. Bindings tie the editability of the other three
 * fields to "enabled". When built from a record, entries receive priorities in table order, and
 * findEntry searches them in that same order.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

import java.util.List;

public class GroupStatus extends AggreGateBean
{
  private static final String FIELD_ENABLED = "enabled";
  private static final String FIELD_VARIABLE = "variable";
  private static final String FIELD_EXPRESSION = "expression";
  private static final String FIELD_STATUSES = "statuses";

  /**
   * Shared by every GroupStatus built with the no-argument constructor.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    FORMAT.addField("<" + FIELD_ENABLED + "><B><D=" + Lsres.get().getString("grpEnableCustomStatus") + ">");

    FORMAT.addField("<" + FIELD_VARIABLE + "><S><D=" + Lsres.get().getString("grpMemberStatusVariable") + ">");
    FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Lsres.get().getString("grpMemberStatusExpression") + "><E=" + "expression" + ">");
    // The statuses field defaults to the table of a freshly built GroupStatusEntry.
    FieldFormat ff = FieldFormat.create("<" + FIELD_STATUSES + "><T><D=" + Lsres.get().getString("grpStatusTable") + ">");
    ff.setDefault(new GroupStatusEntry().toDataTable());
    FORMAT.addField(ff);

    // The variable, expression and statuses fields are each bound to {enabled} through a
    // "field#enabled" reference.
    String ref = FIELD_VARIABLE + "#" + FIELD_ENABLED;
    String exp = "{" + FIELD_ENABLED + "}";
    FORMAT.addBinding(ref, exp);

    ref = FIELD_EXPRESSION + "#" + FIELD_ENABLED;
    exp = "{" + FIELD_ENABLED + "}";
    FORMAT.addBinding(ref, exp);

    ref = FIELD_STATUSES + "#" + FIELD_ENABLED;
    exp = "{" + FIELD_ENABLED + "}";
    FORMAT.addBinding(ref, exp);
  }

  private boolean enabled;
  private String variable;
  private String expression;
  private List<GroupStatusEntry> statuses;

  public GroupStatus()
  {
    super(FORMAT);
  }

  /**
   * Unlike the no-argument constructor, this one switches custom status on.
   */
  public GroupStatus(String variable, String expression)
  {
    this();

    this.enabled = true;
    this.variable = variable;
    this.expression = expression;
  }

  /**
   * Priority follows row position: with three entries the first gets 0, the second 1 and the third
   * 2.
   */
  public GroupStatus(DataRecord data)
  {
    super(data);

    // Setting priority
    int i = 0;
    for (GroupStatusEntry st : statuses)
    {
      st.setPriority(i);
      i++;
    }
  }

  /**
   * Returns null for a null status or no match; if statuses repeat, the earliest entry wins.
   */
  public GroupStatusEntry findEntry(String status)
  {
    if (status == null)
      return null;

    for (GroupStatusEntry cur : statuses)
      if (status.equals(cur.getStatus()))
        return cur;

    return null;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public String getVariable()
  {
    return variable;
  }

  public void setVariable(String variable)
  {
    this.variable = variable;
  }

  public String getExpression()
  {
    return expression;
  }

  public void setExpression(String expression)
  {
    this.expression = expression;
  }

  public List<GroupStatusEntry> getStatuses()
  {
    return statuses;
  }

  public void setStatuses(List<GroupStatusEntry> statuses)
  {
    this.statuses = statuses;
  }

  /**
   * Appended entries get no priority here, since only the record constructor assigns them.
   */
  public void addStatus(GroupStatusEntry status)
  {
    statuses.add(status);
  }
}
