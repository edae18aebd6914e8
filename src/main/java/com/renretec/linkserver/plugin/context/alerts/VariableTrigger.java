/*
 * Holds the settings of an alert trigger that watches one variable on the contexts a mask matches,
 * along with the runtime status of each context and record key it has evaluated. The shared FORMAT
 * lists the editable fields and binds editor behaviour to other field values, so choices,
 * expression options and enabled state follow the mask, variable and mode. Statuses are created on
 * first use by createStatus or updateStatus and read by the lookup methods, all under one
 * read-write lock. isActive and getActivationDetails skip contexts the caller can no longer
 * resolve, and cleanupStatuses removes them. Equality and hashing cover only the configured
 * settings.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Alert trigger on a variable of the contexts matched by a mask. State is kept separately per
 * context and, within each context, per record key.
 */
public class VariableTrigger extends AlertTrigger {

    /**
     * Field names in FORMAT; binding expressions below refer to the same names inside braces, so
     * renaming a constant renames the field and every reference built from it.
     */
    public static final String FIELD_MASK = "mask";
    public static final String FIELD_VARIABLE = "variable";
    public static final String FIELD_EXPRESSION = "expression";
    public static final String FIELD_MODE = "mode";
    public static final String FIELD_RECORD_KEY_EXPRESSION = "recordKeyExpression";
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_DELAY = "delay";
    public static final String FIELD_LEVEL = "level";
    public static final String FIELD_DEACTIVATOR = "deactivator";
    public static final String FIELD_DEACTIVATION_DELAY = "deactivationDelay";
    public static final String FIELD_BASELINING = "baselining";
    public static final String FIELD_FLAPPING = "flapping";
    public static final String FIELD_MESSAGE = "message";
    static final String FIELD_MONITOR_STATE_CHANGE = "monitorStateChange";

    /**
     * Used as FORMAT defaults: 10 000 ms (10 seconds) check period, 60 000 ms (1 minute)
     * activation delay and 0 ms deactivation delay.
     */
    private static final long DEFAULT_CHECK_PERIOD = 10000;
    private static final long DEFAULT_DELAY = 60000;
    private static final long DEFAULT_DEACTIVATION_DELAY = 0;

    /**
     * Stored integer values of the mode selection field; MODE_NORMAL (0) is also the mode field's
     * default.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_CHANGES = 1;
    public static final int MODE_BASELINING = 2;

    /**
     * Shared by every instance and built once below; edits after class init reach all triggers.
     */
    public static TableFormat FORMAT = new TableFormat();

    static {
        // Each field spec is one string built by concatenation from the field name, type tag,
        // localized description, editor and icon names.
        FORMAT.addField("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask") + "><E=" + "contextmask" + "><I=" + "fi_context" + ">");
        // The validator requires a variable name at least one character long.
        FORMAT.addField("<" + FIELD_VARIABLE + "><S><F=E><D=" + Cres.get().getString("variable") + "><I=" + "fi_variable" + "><V=<L=1 " + Integer.MAX_VALUE + ">>");
        FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=" + "expression" + "><I=" + "fi_expression" + ">");

        // The mode field is built first and given three selection values, each pairing a MODE_
        // constant with a localized label, before it is added.
        FieldFormat ff = FieldFormat.create("<" + FIELD_MODE + "><I><A=" + MODE_NORMAL + "><D=" + Cres.get().getString("mode") + ">");
        ff.addSelectionValue(MODE_NORMAL, Lsres.get().getString("alState"));
        ff.addSelectionValue(MODE_CHANGES, Lsres.get().getString("alStateChange"));
        ff.addSelectionValue(MODE_BASELINING, Lsres.get().getString("alDynamicBaselining"));
        FORMAT.addField(ff);
        // Record key expression uses the expression editor; its options and enabled state are
        // bound further down.
        FORMAT.addField("<" + FIELD_RECORD_KEY_EXPRESSION + "><S><F=A><D=" + Lsres.get().getString("alRecordKeyExpression") + "><E=" + "expression" + ">");
        // The validator keeps the check period at or above 1 ms.
        FORMAT.addField("<" + FIELD_PERIOD + "><L><A=" + DEFAULT_CHECK_PERIOD + "><D=" + Lsres.get().getString("alCheckPeriod") + "><V=<L=1 " + Long.MAX_VALUE + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">");
        // Delay has a default but no validator, unlike the period above.
        FORMAT.addField("<" + FIELD_DELAY + "><L><A=" + DEFAULT_DELAY + "><D=" + Lsres.get().getString("alDelay") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">");
        // Level defaults to EventLevel.WARNING and offers the choices EventLevel provides.
        ff = FieldFormat.create("<" + FIELD_LEVEL + "><I><F=A><A=" + EventLevel.WARNING + "><D=" + Cres.get().getString("level") + ">");
        ff.setSelectionValues(EventLevel.getSelectionValues());
        FORMAT.addField(ff);

        // Deactivator is an expression edited like the main expression; its help text comes from
        // the alDeactivationExpr resource.
        FORMAT.addField("<" + FIELD_DEACTIVATOR + "><S><D=" + Lsres.get().getString("alDeactivator") + "><H=" + Lsres.get().getString("alDeactivationExpr") + "><E=" + "expression" + ">");
        FORMAT.addField("<" + FIELD_DEACTIVATION_DELAY + "><L><A=" + DEFAULT_DEACTIVATION_DELAY + "><D=" + Lsres.get().getString("alDeactivationDelay") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">");

        // Baselining and flapping are nested table fields whose default is the table form of a
        // newly built Baselining or Flapping object.
        ff = FieldFormat.create("<" + FIELD_BASELINING + "><T><F=A><D=" + Lsres.get().getString("alBaselining") + ">");
        ff.setDefault(new Baselining().toDataTable());
        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_FLAPPING + "><T><F=A><D=" + Lsres.get().getString("alFlapping") + ">");
        ff.setDefault(new Flapping().toDataTable());
        FORMAT.addField(ff);

        // Message is a plain expression field with no default or binding.
        FORMAT.addField("<" + FIELD_MESSAGE + "><S><F=N><D=" + Cres.get().getString("message") + "><E=" + "expression" + ">");

        // Offered variable choices follow whatever mask is entered.
        String ref = "variable" + "#choices";
        // Concatenation gives the text {utilities:variablesByMask('{mask}')}, where {mask} is the
        // current mask field value.
        String exp = "{utilities:variablesByMask('{" + FIELD_MASK + "}')}";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_EXPRESSION + "#options";
        // Concatenation gives expressionEditorOptions({mask}, {variable}, 1); the same text is
        // bound to the options of expression, recordKeyExpression and deactivator.
        exp = "expressionEditorOptions({" + FIELD_MASK + "}, {" + FIELD_VARIABLE + "}, " + 1 + ")";
        FORMAT.addBinding(ref, exp);

        // Record key expression, delay, deactivator and deactivation delay are editable only in
        // normal mode; baselining only in baselining mode.
        ref = FIELD_RECORD_KEY_EXPRESSION + "#enabled";
        // Concatenation gives {mode} == 0, true only when MODE_NORMAL is selected.
        exp = "{" + FIELD_MODE + "} == " + MODE_NORMAL;
        FORMAT.addBinding(ref, exp);

        ref = FIELD_RECORD_KEY_EXPRESSION + "#options";
        exp = "expressionEditorOptions({" + FIELD_MASK + "}, {" + FIELD_VARIABLE + "}, " + 1 + ")";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_DEACTIVATOR + "#options";
        exp = "expressionEditorOptions({" + FIELD_MASK + "}, {" + FIELD_VARIABLE + "}, " + 1 + ")";
        FORMAT.addBinding(ref, exp);

        // Delay, deactivator and deactivation delay share the {mode} == 0 condition; in
        // MODE_CHANGES (1) or MODE_BASELINING (2) all three are disabled.
        ref = FIELD_DELAY + "#enabled";
        exp = "{" + FIELD_MODE + "} == " + MODE_NORMAL;
        FORMAT.addBinding(ref, exp);

        ref = FIELD_DEACTIVATOR + "#enabled";
        exp = "{" + FIELD_MODE + "} == " + MODE_NORMAL;
        FORMAT.addBinding(ref, exp);

        ref = FIELD_DEACTIVATION_DELAY + "#enabled";
        exp = "{" + FIELD_MODE + "} == " + MODE_NORMAL;
        FORMAT.addBinding(ref, exp);
        
        ref = FIELD_BASELINING + "#enabled";
        // Gives {mode} == 2; in MODE_NORMAL or MODE_CHANGES the baselining table is disabled.
        exp = "{" + FIELD_MODE + "} == " + MODE_BASELINING;
        FORMAT.addBinding(ref, exp);
    }

    /**
     * Settings mirroring the FORMAT fields of the same names; equals and hashCode compare all of
     * them except recordKeyExpression, baselining and flapping.
     */
    private String mask;
    private String variable;
    private String expression;
    private int mode;
    private String recordKeyExpression;
    private long period;
    private long delay;
    private int level;
    private String deactivator;
    private long deactivationDelay;
    private Baselining baselining;
    private Flapping flapping;

    private String message;
    /**
     * Held for the code that schedules the periodic check; this class only stores and returns it.
     */
    private ScheduledFuture timerTask;

    // Trigger statuses per context, each keyed by record key
    private final Map<ServerContext, Map<String, VariableTriggerStatus>> statuses = new WeakHashMap<ServerContext, Map<String, VariableTriggerStatus>>();
    /**
     * Guards statuses and the inner per-key maps. Writers take the write lock; lookups and scans
     * take the read lock.
     */
    private final ReentrantReadWriteLock statusesLock = new ReentrantReadWriteLock();

    /**
     * Every constructor passes the shared FORMAT to AlertTrigger; this one supplies no data
     * record.
     */
    public VariableTrigger() {
        super(FORMAT);
    }

    /**
     * The given record is passed to AlertTrigger together with FORMAT.
     */
    public VariableTrigger(DataRecord data) {
        super(FORMAT, data);
    }

    /**
     * Sets only mask, variable and expression; the other settings are whatever the no-argument
     * constructor leaves.
     */
    public VariableTrigger(String mask, String variable, String expression) {
        this();
        this.mask = mask;
        this.variable = variable;
        this.expression = expression;
    }

    /**
     * True if any status is active in a context that the caller can still resolve. Contexts that
     * resolve to null for this caller are skipped, so they never count.
     */
    public boolean isActive(CallerController caller) {
        // A read lock lets several readers scan at once while excluding createStatus and
        // cleanupStatuses.
        statusesLock.readLock().lock();
        try {
            for (Map.Entry<ServerContext, Map<String, VariableTriggerStatus>> entry : statuses.entrySet()) {
                for (Map.Entry<String, VariableTriggerStatus> rentry : entry.getValue().entrySet()) {
                    // The context is resolved again for each of its keys, so a context with no
                    // keys contributes nothing and is never checked.
                    if (entry.getKey().getContextManager().get(entry.getKey().getPath(), caller) == null)
                        continue;

                    // Stops at the first active status.
                    if (rentry.getValue().isActive())
                        return true;
                }
            }

            return false;
        } finally {
            statusesLock.readLock().unlock();
        }
    }

    /**
     * Returns false when no status was ever created for this context and key.
     */
    public boolean isActiveFor(Context con, String key) {
        statusesLock.readLock().lock();
        try {
            // Missing outer or inner map both lead to null and so to false.
            Map<String, VariableTriggerStatus> stm = statuses.get(con);
            VariableTriggerStatus st = stm != null ? stm.get(key) : null;
            return st != null ? st.isActive() : false;
        } finally {
            statusesLock.readLock().unlock();
        }
    }

    /**
     * Milliseconds since a pending state change started. For example, a change pending since 5 s
     * ago gives 5000. Returns null if there is no status or nothing is pending.
     */
    public Long getElapsedTime(Context con, String key) {
        statusesLock.readLock().lock();
        try {
            Map<String, VariableTriggerStatus> stm = statuses.get(con);
            VariableTriggerStatus st = stm != null ? stm.get(key) : null;
            if (st == null)
                return null;
            
            // getTime() is null when no change is pending, which makes the method return null.
            Date lastTime = st.getTime();
            
            // Example: current time 1 000 000 ms and lastTime 995 000 ms give 5000.
            return lastTime != null ? new Date().getTime() - lastTime.getTime() : null;
        } finally {
            statusesLock.readLock().unlock();
        }
    }
    
    public boolean isFlappingFor(Context con, String key) {
        statusesLock.readLock().lock();
        try {
            Map<String, VariableTriggerStatus> stm = statuses.get(con);
            VariableTriggerStatus st = stm != null ? stm.get(key) : null;
            // Like isActiveFor, an unknown context or key counts as not flapping.
            return st != null ? st.isFlapping() : false;
        } finally {
            statusesLock.readLock().unlock();
        }
    }

    /**
     * One line per active status and one per flapping status, both named by context. A context
     * with several active keys is listed once for each key.
     */
    public List<String> getActivationDetails(CallerController caller) {
        // Built outside the lock and returned as a new list, so callers can use it after the lock
        // is released.
        List<String> list = new LinkedList<String>();

        statusesLock.readLock().lock();
        try {
            for (Map.Entry<ServerContext, Map<String, VariableTriggerStatus>> entry : statuses.entrySet()) {
                for (Map.Entry<String, VariableTriggerStatus> rentry : entry.getValue().entrySet()) {
                    if (entry.getKey().getContextManager().get(entry.getKey().getPath(), caller) == null)
                        continue;

                    // A status that is both active and flapping adds two lines: the context name
                    // and the flapping line.
                    if (rentry.getValue().isActive())
                        list.add(entry.getKey().toString());

                    if (rentry.getValue().isFlapping())
                        list.add(Lsres.get().getString("alFlapping") + ": " + entry.getKey().toString());
                }
            }

            return list;
        } finally {
            statusesLock.readLock().unlock();
        }
    }

    /**
     * Drops the whole per-context map for every context the caller can no longer resolve. Returns
     * true if anything was removed. Needs the write lock because it removes while iterating.
     */
    public boolean cleanupStatuses(CallerController caller) {
        boolean found = false;
        statusesLock.writeLock().lock();
        try {
            // An explicit iterator is needed because removing through the map inside a for-each
            // loop would throw ConcurrentModificationException.
            for (Iterator<Map.Entry<ServerContext, Map<String, VariableTriggerStatus>>> iterator = statuses.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<ServerContext, Map<String, VariableTriggerStatus>> entry = iterator.next();
                // The check is per context, so one unresolvable context removes all of its keys at
                // once.
                if (entry.getKey().getContextManager().get(entry.getKey().getPath(), caller) == null) {
                    iterator.remove();
                    found = true;
                }
            }

            return found;
        } finally {
            statusesLock.writeLock().unlock();
        }
    }

    /**
     * Returns null for an unknown context or key and never creates a status.
     */
    public VariableTriggerStatus getStatus(Context con, String key) {
        statusesLock.readLock().lock();
        try {
            Map<String, VariableTriggerStatus> stm = statuses.get(con);
            // Takes only the read lock, so it may run alongside other readers but never during
            // createStatus.
            return stm != null ? stm.get(key) : null;
        } finally {
            statusesLock.readLock().unlock();
        }
    }

    /**
     * Get-or-create under the write lock so concurrent callers share one status per context and
     * key. Inner maps keep keys in insertion order.
     */
    public VariableTriggerStatus createStatus(ServerContext context, String key) {
        statusesLock.writeLock().lock();
        try {
            // The inner map is created lazily on the first key for a context; a LinkedHashMap
            // keeps its keys in insertion order for getKeys.
            Map<String, VariableTriggerStatus> stm = statuses.get(context);
            if (stm == null)
                statuses.put(context, stm = new LinkedHashMap<String, VariableTriggerStatus>());

            VariableTriggerStatus status = stm.get(key);

            // A second call with the same context and key returns the existing status rather than
            // replacing it.
            if (status == null)
                stm.put(key, status = new VariableTriggerStatus());

            return status;
        } finally {
            statusesLock.writeLock().unlock();
        }
    }

    /**
     * Only the lookup and creation are locked; the status update itself runs after the lock is
     * released.
     */
    public VariableTriggerStatus updateStatus(AlertContext alertContext, ServerContext context, String key, boolean active, Date time, Event alert) {
        // The returned status is the shared instance, so updates from other threads act on the
        // same object.
        VariableTriggerStatus status = createStatus(context, key);
        // Runs outside statusesLock, so readers may see the status before or after this update.
        status.updateActivationDetails(alertContext, context, active, time, alert);
        return status;
    }

    /**
     * Must stay consistent with equals: recordKeyExpression, baselining, flapping, timerTask and
     * the statuses are left out of both.
     */
    @Override
    public int hashCode() {
        // Each field folds into the result as result * 31 + field hash, so the field order changes
        // the value.
        final int prime = 31;
        int result = 1;
        result = prime * result + mode;
        // Long fields are folded into an int by XORing the high 32 bits onto the low 32.
        result = prime * result + (int) (deactivationDelay ^ (deactivationDelay >>> 32));
        result = prime * result + ((deactivator == null) ? 0 : deactivator.hashCode());
        result = prime * result + (int) (delay ^ (delay >>> 32));
        result = prime * result + ((expression == null) ? 0 : expression.hashCode());
        result = prime * result + level;
        result = prime * result + ((mask == null) ? 0 : mask.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = prime * result + (int) (period ^ (period >>> 32));
        result = prime * result + ((variable == null) ? 0 : variable.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof, so an instance of a subclass is never equal to a plain
        // VariableTrigger.
        if (getClass() != obj.getClass())
            return false;
        VariableTrigger other = (VariableTrigger) obj;
        if (mode != other.mode)
            return false;
        if (deactivationDelay != other.deactivationDelay)
            return false;
        // Null-safe comparison: two null deactivators are equal, while null and non-null are not.
        if (deactivator == null) {
            if (other.deactivator != null)
                return false;
        } else if (!deactivator.equals(other.deactivator))
            return false;
        if (delay != other.delay)
            return false;
        if (expression == null) {
            if (other.expression != null)
                return false;
        } else if (!expression.equals(other.expression))
            return false;
        if (level != other.level)
            return false;
        // Mask, message and variable use the same null-safe pattern as deactivator and expression.
        if (mask == null) {
            if (other.mask != null)
                return false;
        } else if (!mask.equals(other.mask))
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        if (period != other.period)
            return false;
        if (variable == null) {
            if (other.variable != null)
                return false;
        } else if (!variable.equals(other.variable))
            return false;
        // Reached only when every compared setting matches; runtime state is not compared.
        return true;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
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

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getRecordKeyExpression() {
        return recordKeyExpression;
    }

    public void setRecordKeyExpression(String recordKeyExpression) {
        this.recordKeyExpression = recordKeyExpression;
    }

    public String getDeactivator() {
        return deactivator;
    }

    /**
     * The parameter becomes the deactivator expression checked while the alert is active.
     */
    public void setDeactivator(String desactivation) {
        this.deactivator = desactivation;
    }

    public long getDeactivationDelay() {
        return deactivationDelay;
    }

    public void setDeactivationDelay(long deactivationDelay) {
        this.deactivationDelay = deactivationDelay;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public ScheduledFuture getTimerTask() {
        return timerTask;
    }

    /**
     * Replaces the stored future without cancelling the previous one.
     */
    public void setTimerTask(ScheduledFuture timerTask) {
        this.timerTask = timerTask;
    }

    public Baselining getBaselining() {
        return baselining;
    }

    public void setBaselining(Baselining baselining) {
        this.baselining = baselining;
    }
    
    public Flapping getFlapping() {
        return flapping;
    }

    /**
     * Not part of equals or hashCode, so two triggers that differ only in flapping compare equal.
     */
    public void setFlapping(Flapping flapping) {
        this.flapping = flapping;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Live map, not a copy; callers must hold statusesLock while reading or changing it.
     */
    public Map<ServerContext, Map<String, VariableTriggerStatus>> getStatuses() {
        // Returns the map itself, so the WeakHashMap and the inner maps can change under a caller
        // who does not hold statusesLock.
        return statuses;
    }

    /**
     * Exposed so callers of getStatuses can take the same lock this class uses.
     */
    public ReentrantReadWriteLock getStatusesLock() {
        return statusesLock;
    }
    
    /**
     * Returns a copy of the inner map's keys, taken under the lock, so later changes do not show
     * through.
     */
    public Set<String> getKeys(ServerContext con) {
        statusesLock.readLock().lock();
        try {
            Map<String, VariableTriggerStatus> stm = statuses.get(con);
            // A context with no statuses gives an empty immutable set; otherwise the copy keeps
            // insertion order.
            return stm != null ? new LinkedHashSet<String>(stm.keySet()) : Collections.<String>emptySet();
        } finally {
            statusesLock.readLock().unlock();
        }
    }
}
