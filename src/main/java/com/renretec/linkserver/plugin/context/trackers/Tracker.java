/*
 * Describes a tracker, meaning a named expression checked every period, as both a plain bean and a
 * one-record table format. The static block builds FORMAT from the field name constants, so those
 * constants must match the bean's property names for table data to map onto the bean. Each field's
 * displayed description comes from the Lsres or Cres bundle, so both bundles must load before this
 * class initializes. The bean keeps the parsed form of its expression in a cache that stays valid
 * until the expression text is set again.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;

/**
 * Tracker settings bean; FORMAT describes the same settings as a one-record table, and the field
 * name constants are shared with that table.
 */
public class Tracker
{
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_EXPRESSION = "expression";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_HIDE_IF_NO_STATUS = "hideIfNoStatus";

    public static final String FIELD_HISTORY_STORAGE_TIME = "historyStorageTime";

    /**
     * 5 * 1000 gives 5000 milliseconds, so a new tracker is checked every five seconds unless
     * configured otherwise.
     */
    public static final long DEFAULT_PERIOD = 5 * 1000;

    /**
     * Exactly one record: minimum and maximum record count are both 1.
     */
    public static TableFormat FORMAT = new TableFormat(1, 1);

    /**
     * Runs once at class initialization. Fields are added in order: name, description, expression,
     * enabled, period, hideIfNoStatus, historyStorageTime. That order is the column order of the
     * table.
     */
    static
    {
        // The name must pass both the length and the syntax name validators before the record is
        // accepted.
        FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Lsres.get().getString("trkTrackerName") + ">");
        ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Lsres.get().getString("trkTrackerDesc") + ">");
        ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
        ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
        FORMAT.addField(ff);

        // The <E=expression> part names the "expression" editor for this field.
        ff = FieldFormat.create("<" + FIELD_EXPRESSION + "><S><A=><D=" + Lsres.get().getString("trkTrackedExpr") + "><E=" + "expression" + ">");
        // An empty tracked expression fails validation.
        ff.getValidators().add(ValidatorHelper.NON_ZERO_LENGTH_VALIDATOR);
        FORMAT.addField(ff);

        // No validator is attached, so any boolean is accepted.
        FORMAT.addField(FieldFormat.create("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">"));

        // The check period is a long in milliseconds; LimitsValidator rejects values below 1, so
        // zero and negative periods are invalid.
        ff = FieldFormat.create("<" + FIELD_PERIOD + "><L><D=" + Lsres.get().getString("trkCheckPeriod") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">");
        // The default is 5000 ms, matching the initial value of the period field below.
        ff.setDefault(DEFAULT_PERIOD);
        ff.getValidators().add(new LimitsValidator(1l, Long.MAX_VALUE));
        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_HIDE_IF_NO_STATUS + "><B><D=" + Lsres.get().getString("trkHideIfNoStatus") + ">");
        FORMAT.addField(ff);

        // Unlike the period, this field has no limits validator and no explicit default, so zero
        // and negative storage times pass validation.
        ff = FieldFormat.create("<" + FIELD_HISTORY_STORAGE_TIME + "><L><D=" + Lsres.get().getString("devUpdateHistoryStorageTime") + "><E=" + "period" + ">");
        FORMAT.addField(ff);
    }

    private String name;
    private String description;
    private String expression;
    /**
     * New trackers are enabled by default, the same as the "enabled" field's <A=1> default in
     * FORMAT.
     */
    private boolean enabled = true;
    /**
     * Starts equal to DEFAULT_PERIOD, matching the table field's default.
     */
    private long period = DEFAULT_PERIOD;
    private boolean hideIfNoStatus;
    private long historyStorageTime;

    /**
     * Lazily built from expression by getParsedExpression and cleared whenever setExpression runs.
     */
    private Expression parsedExpression;

    public Tracker()
    {

    }

    /**
     * Only name, description and expression are set; enabled, period, hideIfNoStatus and
     * historyStorageTime keep their field defaults.
     */
    public Tracker(String name, String description, String expression)
    {
        super();
        this.name = name;
        this.description = description;
        this.expression = expression;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
        // Drops the cached parse so the next getParsedExpression call parses the new text instead
        // of returning the old expression.
        this.parsedExpression = null;
    }

    /**
     * Parsed once and reused until the expression text changes.
     */
    public Expression getParsedExpression()
    {
        if (parsedExpression == null)
        {
            // Parses whatever text is current, including a value set through the constructor,
            // which never clears the cache because the cache starts null.
            parsedExpression = new Expression(expression);
        }
        return parsedExpression;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public long getPeriod()
    {
        return period;
    }

    public void setPeriod(long period)
    {
        this.period = period;
    }

    public boolean isHideIfNoStatus()
    {
        return hideIfNoStatus;
    }

    public void setHideIfNoStatus(boolean hideIfNoStatus)
    {
        this.hideIfNoStatus = hideIfNoStatus;
    }

    public long getHistoryStorageTime()
    {
        return historyStorageTime;
    }

    public void setHistoryStorageTime(long historyStorageTime)
    {
        this.historyStorageTime = historyStorageTime;
    }

}
