/*
 * A table-backed bean for one group status entry, made of a status string, a color code and a
 * description. All instances share the static FORMAT, which the static block builds once. The
 * color field offers twelve selection values with localized labels, in a dark band of codes
 * 100–105 and a light band of codes 110–115. The priority field is not part of FORMAT, and only
 * code in this package can read or set it.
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
     * Dark shades take codes 100–105, and each light shade is its dark shade plus 10: for example,
     * dark grey is 100 and light grey is 110.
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

    /**
     * Shared by every instance; the static block below fills in its fields in order: status,
     * color, description.
     */
    public static final TableFormat FORMAT = new TableFormat(true);

    static {
        // The status field's description text comes from the localized resource key
        // "grpMemberStatusExpressionResult".
        FORMAT.addField("<status><S><F=K><D=" + Lsres.get().getString("grpMemberStatusExpressionResult") + ">");

        // COLOR_DARK_GREY is written into the color field's format string, and each
        // addSelectionValue below ties one color constant to its localized name.
        FieldFormat ff = FieldFormat.create("<color><I><A=" + COLOR_DARK_GREY + "><D=" + Cres.get().getString("color") + ">");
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

        FORMAT.addField("<description><S><D=" + Cres.get().getString("description") + ">");
        // The table validator is added after all three fields are defined.
        FORMAT.addTableValidator(new TableKeyFieldsValidator());
    }

    private String status;
    private int color;
    private String description;
    /**
     * Not stored in FORMAT, so it is not part of the table data; it is set and read only within
     * this package.
     */
    private int priority;

    public GroupStatusEntry() {
        super(FORMAT);
    }

    public GroupStatusEntry(String status, int color, String description) {
        // Calls this() first so the bean is bound to FORMAT before the three values are assigned.
        this();

        this.status = status;
        this.color = color;
        this.description = description;
    }

    /**
     * Hands the record to the base bean constructor instead of FORMAT.
     */
    public GroupStatusEntry(DataRecord data) {
        super(data);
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

    int getPriority() {
        return priority;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }
}
