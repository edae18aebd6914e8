/*
 * Describes a group's custom status setting: an enabled flag, a member status variable, a member
 * status expression and a table of status entries. The format binds the enabled state of the
 * variable, expression and statuses fields to the enabled field. When built from a record, each
 * entry gets a priority equal to its row position, and findEntry looks an entry up by its status
 * text.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

import java.util.List;

public class GroupStatus extends AggreGateBean {

    private static final String FIELD_ENABLED = "enabled";
    private static final String FIELD_VARIABLE = "variable";
    private static final String FIELD_EXPRESSION = "expression";
    private static final String FIELD_STATUSES = "statuses";

    public static final TableFormat FORMAT = new TableFormat(1, 1);

    static {
        FORMAT.addField("<" + FIELD_ENABLED + "><B><H=" + Lsres.get().getString("grpHelpEnableCustomStatus") + "><D=" + Lsres.get().getString("grpEnableCustomStatus") + ">");
        FORMAT.addField("<" + FIELD_VARIABLE + "><S><H=" + Lsres.get().getString("grpHelpMemberStatusVariable") + "><D=" + Lsres.get().getString("grpMemberStatusVariable") + ">");
        FORMAT.addField("<" + FIELD_EXPRESSION + "><S><H=" + Lsres.get().getString("grpHelpMemberStatusExpression") + "><D=" + Lsres.get().getString("grpMemberStatusExpression") + "><E=" + "expression" + ">");
        FieldFormat ff = FieldFormat.create("<" + FIELD_STATUSES + "><T><H=" + Lsres.get().getString("grpHelpStatusTable") + "><D=" + Lsres.get().getString("grpStatusTable") + ">");
        // The statuses field defaults to an empty table in GroupStatusEntry's format.
        ff.setDefault(new SimpleDataTable(GroupStatusEntry.FORMAT));
        FORMAT.addField(ff);
        // Each binding has the form field#enabled = {enabled}, so the three dependent fields
        // follow the enabled checkbox.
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

    public GroupStatus() {
        super(FORMAT);
    }

    /**
     * This constructor turns the status on but leaves statuses at whatever the default constructor
     * gave it.
     */
    public GroupStatus(String variable, String expression) {
        this();
        this.enabled = true;
        this.variable = variable;
        this.expression = expression;
    }

    /**
     * Priority is assigned from row order after the bean is filled from the record. For example,
     * rows "ok", "warn", "fail" get priorities 0, 1 and 2. A record without a statuses list would
     * throw NullPointerException here.
     */
    public GroupStatus(DataRecord data) {
        super(FORMAT, data);
        int i = 0;
        for (GroupStatusEntry st : statuses) {
            st.setPriority(i);
            i++;
        }
    }

    /**
     * Scans the entries in order and returns the first whose status equals the given text; it
     * returns null for a null argument or when nothing matches.
     */
    public GroupStatusEntry findEntry(String status) {
        if (status == null)
            return null;
        for (GroupStatusEntry cur : statuses) {
            if (status.equals(cur.getStatus()))
                return cur;
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public List<GroupStatusEntry> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<GroupStatusEntry> statuses) {
        this.statuses = statuses;
    }

    /**
     * Appends without setting a priority, so the added entry keeps whatever priority it already
     * has, which is 0 for a newly constructed one.
     */
    public void addStatus(GroupStatusEntry status) {
        statuses.add(status);
    }
}
