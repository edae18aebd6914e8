/*
 * Holds one row of a group status table: a status text, a color code, a description and a
 * priority. The color field offers twelve fixed codes, defaulting to dark grey, and the status
 * field is marked as the key of the table. Priority is not part of the format; it is set from
 * within the package, as GroupStatus does from the row's position.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.linkserver.Lsres;

public class GroupStatusEntry extends AggreGateBean {

    /**
     * Dark colors use codes 100 to 105 and light colors 110 to 115, in the same hue order, so each
     * light code is its dark code plus 10. For example, dark red is 103 and light red is 113.
     */
    public static final int COLOR_DARK_GREY = 100;
    public static final int COLOR_DARK_GREEN = 101;
    public static final int COLOR_DARK_YELLOW = 102;
    public static final int COLOR_DARK_RED = 103;
    public static final int COLOR_DARK_MAGENTA = 104;
    public static final int COLOR_DARK_BLUE = 105;
    public static final int COLOR_LIGHT_GREY = 110;
    public static final int COLOR_LIGHT_GREEN = 111;
    public static final int COLOR_LIGHT_YELLOW = 112;
    public static final int COLOR_LIGHT_RED = 113;
    public static final int COLOR_LIGHT_MAGENTA = 114;
    public static final int COLOR_LIGHT_BLUE = 115;

    public static final TableFormat FORMAT = new TableFormat(true);

    static {
        // F=K marks status as the key field, and a TableKeyFieldsValidator is added to the table
        // below.
        FORMAT.addField("<status><S><F=K><H=" + Lsres.get().getString("grpHelpMemberStatusExpressionResult") + "><D=" + Lsres.get().getString("grpMemberStatusExpressionResult") + ">");
        // A=100 gives the color field a default of COLOR_DARK_GREY; the selection values below
        // pair each code with its localized name.
        FieldFormat ff = FieldFormat.create("<color><I><A=" + COLOR_DARK_GREY + "><H=" + Lsres.get().getString("grpHelpStatusColor") + "><D=" + Cres.get().getString("color") + ">");
        ff.addSelectionValue(COLOR_DARK_GREY, Lsres.get().getString("grpClrDarkGrey"));
        ff.addSelectionValue(COLOR_DARK_GREEN, Lsres.get().getString("grpClrDarkGreen"));
        ff.addSelectionValue(COLOR_DARK_YELLOW, Lsres.get().getString("grpClrDarkYellow"));
        ff.addSelectionValue(COLOR_DARK_RED, Lsres.get().getString("grpClrDarkRed"));
        ff.addSelectionValue(COLOR_DARK_MAGENTA, Lsres.get().getString("grpClrDarkMagenta"));
        ff.addSelectionValue(COLOR_DARK_BLUE, Lsres.get().getString("grpClrDarkBlue"));
        ff.addSelectionValue(COLOR_LIGHT_GREY, Lsres.get().getString("grpClrLightGrey"));
        ff.addSelectionValue(COLOR_LIGHT_GREEN, Lsres.get().getString("grpClrLightGreen"));
        ff.addSelectionValue(COLOR_LIGHT_YELLOW, Lsres.get().getString("grpClrLightYellow"));
        ff.addSelectionValue(COLOR_LIGHT_RED, Lsres.get().getString("grpClrLightRed"));
        ff.addSelectionValue(COLOR_LIGHT_MAGENTA, Lsres.get().getString("grpClrLightMagenta"));
        ff.addSelectionValue(COLOR_LIGHT_BLUE, Lsres.get().getString("grpClrLightBlue"));
        FORMAT.addField(ff);
        FORMAT.addField("<description><S><H=" + Lsres.get().getString("grpHelpStatusDescription") + "><D=" + Cres.get().getString("description") + ">");
        FORMAT.addTableValidator(new TableKeyFieldsValidator());
    }

    private String status;
    private int color;
    private String description;
    /**
     * Priority is not a FORMAT field, so it is not filled from or written to a record; it defaults
     * to 0 until setPriority is called.
     */
    private int priority;

    public GroupStatusEntry() {
        super(FORMAT);
    }

    /**
     * Priority is left at 0 here.
     */
    public GroupStatusEntry(String status, int color, String description) {
        this();
        this.status = status;
        this.color = color;
        this.description = description;
    }

    public GroupStatusEntry(DataRecord data) {
        super(FORMAT, data);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Package-private, so only classes in this package, such as GroupStatus, read or assign
     * priorities.
     */
    int getPriority() {
        return priority;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        // The text includes priority, which is otherwise not visible in the table data.
        return "GroupStatusEntry [priority=" + priority + ", status=" + status + ", color=" + color + ", description=" + description + "]";
    }
}
