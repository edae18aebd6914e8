/*
 * A child context that regularly evaluates a tracker expression as the owning user's caller,
 * publishes the result as text in the "tracker" variable, and picks the first status whose boolean
 * expression holds. start() creates a daemon Timer and schedules a TrackerTimerTask at the
 * configured period, and each run calls track(false) while the tracker is enabled. Writing
 * childInfo reschedules the task, refreshes the enabled state and history expiry, then forces
 * track(true); writing statuses re-tracks without forcing. The current value is shared state:
 * status expressions and the statistics expression read it through the "tracker" resolver.
 * Optional statistics live in a channel under the "tracker" schema, which the statisticsProperties
 * setter creates, updates or removes.
 */
package com.renretec.linkserver.tracker;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.AbstractReferenceResolver;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.spc.Statistics;
import com.renretec.linkserver.spc.StatisticsChannelProperties;
import com.renretec.linkserver.user.UserContext;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class TrackerContext extends EditableChildContext {
    
    public static final String V_STATUSES = "statuses";
    public static final String V_STATISTICS_PROPERTIES = "statisticsProperties";
    public static final String V_STATISTICS = "statistics";
    public static final String V_CHANNEL_STATISTICS = "channelStatistics";
    
    public static final String V_TRACKER = "tracker";
    private static final String E_STATUS_CHANGE = "statusChange";
    
    /**
     * Payload of statusChange events: the hidden flag, the value text and the status description,
     * in the same order that track passes them.
     */
    private static final TableFormat EFT_STATUS_CHANGE;
    
    static {
        EFT_STATUS_CHANGE = new TableFormat(1, 1);
        EFT_STATUS_CHANGE.addField(FieldFormat.create("<hidden><B><F=H><D=" + Cres.get().getString("hidden") + ">"));
        EFT_STATUS_CHANGE.addField(FieldFormat.create("<value><S><D=" + Cres.get().getString("value") + ">"));
        EFT_STATUS_CHANGE.addField(FieldFormat.create("<status><S><D=" + Cres.get().getString("status") + ">"));
    }
    
    private static final String SCHEMA_TRACKER = "tracker";
    /**
     * Codes handed to setStatus by updateStatus, chosen from the childInfo "enabled" flag.
     */
    private static final int STATUS_ENABLED = 0;
    private static final int STATUS_DISABLED = 1;
    
    private static final TableFormat STATISTICS_PROPERTIES_FORMAT;
    
    protected static final String F_STATS_ENABLED = "statsEnabled";
    
    static {
        // A clone, so removing a field and adding bindings here leave the shared base format
        // unchanged. The default expression "{tracker/}" reads the current tracked value through
        // the tracker resolver.
        STATISTICS_PROPERTIES_FORMAT = StatisticsChannelProperties.FORMAT.clone();
        STATISTICS_PROPERTIES_FORMAT.getField("expression").setDefault("{tracker/}");
        STATISTICS_PROPERTIES_FORMAT.removeField("showInStatus");
        
        // Every statistics property is editable only while statistics are enabled
        for (FieldFormat ff : STATISTICS_PROPERTIES_FORMAT) {
            STATISTICS_PROPERTIES_FORMAT.addBinding(ff.getName() + "#" + "enabled", "{" + F_STATS_ENABLED + "}");
        }
        
        // Added at index 0 only after the binding loop has run, so statsEnabled gets no binding
        // and does not disable its own editing.
        STATISTICS_PROPERTIES_FORMAT.addField(FieldFormat.create(F_STATS_ENABLED, 'B', Cres.get().getString("enabled"), false), 0);
    }
    
    private static final String VF_VALUE = "value";
    
    /**
     * One record with one string field that holds the value text produced by valueToString.
     */
    private static final TableFormat VFT_TRACKER = new TableFormat(1, 1, "<" + VF_VALUE + "><S><D=" + Cres.get().getString("value") + "><F=N>");
    
    /**
     * Registered under the "tracker" schema by trackerEvaluator, so status and statistics
     * expressions can read the current value.
     */
    private final ReferenceResolver trackerResolver = new TrackerReferenceResolver();
    
    /**
     * Mirrors the childInfo "enabled" flag; the timer task checks it before each run and
     * shouldBeHidden uses it.
     */
    private boolean enabled;
    /**
     * Created lazily by ensureTimer and discarded by stop; timerTask is the one task currently
     * scheduled on it.
     */
    private Timer timer;
    private TimerTask timerTask;
    
    /**
     * Last evaluation result, or the exception thrown by a failed evaluation; null before the
     * first track.
     */
    protected Object value;
    private TrackerStatus status;
    
    private final UserContext userContext;
    
    /**
     * userContext supplies the caller controller used for every evaluation and variable write in
     * track.
     */
    public TrackerContext(UserContext userContext, String name) throws ContextException {
        super(name, true);
        this.userContext = userContext;
    }
    
    /**
     * The tracker variable is registered before super.setupMyself(); statistics are enabled before
     * the statistics variables are defined. Status and history expiry are then read from the
     * stored childInfo. No timer is started here; start() does that.
     */
    @Override
    public void setupMyself() throws ContextException {
        VariableDefinition vd = new VariableDefinition(V_TRACKER, VFT_TRACKER, true, true,
                Lsres.get().getString("trkTracker"), "status");
        vd.setIconId("cm_status");
        addVariableDefinition(vd);
        
        super.setupMyself();
        
        addChildInfoVariable(Tracker.FORMAT, false, Tracker.class, "ls_trackers_properties");
        
        vd = new VariableDefinition(V_STATUSES, TrackerStatus.FORMAT, true, true,
                Lsres.get().getString("trkStatusTable"), "default");
        vd.setHelpId("ls_trackers_status_table");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        vd.setValueClass(TrackerStatus.class);
        addVariableDefinition(vd);
        
        enableContextStatistics();
        
        vd = new VariableDefinition(V_STATISTICS_PROPERTIES, STATISTICS_PROPERTIES_FORMAT, true, true,
                Lsres.get().getString("spcStatistics"), "default");
        vd.setIconId("var_statistics");
        vd.setHelpId("ls_trackers_statistics");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        vd.setValueClass(StatisticsChannelProperties.class);
        vd.setSetter(new TrackerStatisticsPropertiesSetter());
        addVariableDefinition(vd);
        
        vd = new VariableDefinition(V_STATISTICS, null, true, false,
                Lsres.get().getString("spcStatistics"), "status");
        vd.setIconId("var_statistics");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        vd.setGetter(new TrackerStatisticsResultsGetter());
        addVariableDefinition(vd);
        
        vd = new VariableDefinition(V_CHANNEL_STATISTICS, Statistics.FORMAT, true, true);
        vd.setHidden(true);
        vd.setValueClass(Statistics.class);
        addVariableDefinition(vd);
        
        EventDefinition ed = new EventDefinition(E_STATUS_CHANGE, EFT_STATUS_CHANGE, Lsres.get().getString("trkStatusChange"), "default");
        addEventDefinition(ed);
        
        addConfigureAction(true);
        addDeleteAction();
        addReplicateAction(false, getType());
        
        enableStatus();
        DataRecord childInfo = getVariable("childInfo", getContextManager().getCallerController()).rec();
        updateStatus(childInfo);
        updateHistoryStorageTime(childInfo);
        setIconId("st_tracker");
        
        addHelpAction("ls_conref_tracker");
    }
    
    @Override
    public void start() {
        // reinitTimerTask would also create the timer; calling it first makes the timer exist even
        // if reading childInfo fails.
        ensureTimer();
        try {
            reinitTimerTask(getVariable("childInfo", getContextManager().getCallerController()).rec());
        } catch (ContextException ex) {
            // start() cannot throw checked exceptions, so a failure to read childInfo is rethrown
            // unchecked.
            throw new ContextRuntimeException(ex);
        }
    }
    
    @Override
    public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // The default setter stores the new record first, so getTracker in track sees the new
        // expression and settings.
        super.setVchildInfo(def, caller, request, value);
        DataRecord childInfo = value.rec();
        reinitTimerTask(childInfo);
        updateStatus(childInfo);
        updateHistoryStorageTime(childInfo);
        
        // Forced, so the variable and the parent's "track" event are refreshed even when the new
        // settings yield the same value.
        track(true);
    }
    
    public void setVstatuses(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        executeDefaultSetter(def, caller, value);
        ensureTimer();
        // Not forced: the tracker variable is left alone unless the value changed, but a different
        // matching status still fires both events.
        track(false);
    }
    
    private void updateStatus(DataRecord childInfo) {
        enabled = childInfo.getBoolean("enabled");
        setStatus(enabled ? STATUS_ENABLED : STATUS_DISABLED, enabled ? Cres.get().getString("enabled") : Cres.get().getString("disabled"));
    }
    
    /**
     * The history storage time becomes the expiration period of change events for the tracker
     * variable.
     */
    private void updateHistoryStorageTime(DataRecord childInfo) {
        Long storageTimeInMillis = childInfo.getLong("historyStorageTime");
        VariableDefinition vd = getVariableDefinition(V_TRACKER);
        vd.setChangeEventsExpirationPeriod(storageTimeInMillis);
    }
    
    private void ensureTimer() {
        if (timer == null) {
            // A daemon timer, so it does not keep the JVM alive; it is named after this context.
            timer = new Timer("Tracker / " + toDetailedString(), true);
        }
    }
    
    protected void reinitTimerTask(DataRecord childInfo) throws ContextException {
        ensureTimer();
        
        // A cancelled TimerTask cannot be scheduled again, so a new task replaces it on each call.
        if (timerTask != null) {
            timerTask.cancel();
        }
        
        timerTask = new TrackerTimerTask();
        // Unboxing a null period would throw here. The task runs at once (delay 0) and then every
        // period milliseconds.
        Long syncPeriodInMillis = childInfo.getLong("period");
        timer.schedule(timerTask, 0, syncPeriodInMillis);
        
        // Statistics are saved only when setSyncPeriod reports that the period actually changed.
        if (isStatisticsCreated() && getTrackerStatistics().setSyncPeriod(syncPeriodInMillis)) {
            saveStatistics();
        }
    }
    
    @Override
    public void stop() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot schedule again, so the field is cleared and ensureTimer
            // builds a new one on the next start or reinit.
            timer = null;
        }
    }
    
    /**
     * Unlike trackerEvaluator, this evaluator does not register the "tracker" resolver; track uses
     * it for the main tracker expression.
     */
    private static Object evaluate(CallerController caller, Expression expression) throws ContextException, EvaluationException, SyntaxErrorException {
        DefaultReferenceResolver resolver = new DefaultReferenceResolver();
        resolver.setCallerController(caller);
        resolver.setContextManager(LinkServer.getContextManager());
        
        Evaluator evaluator = new Evaluator(resolver);
        return evaluator.evaluate(expression);
    }
    
    /**
     * Returns null for null. An exception becomes the localized "error" word, ": " and its
     * message, and anything else uses toString; for example an exception with message "timeout"
     * yields the error word followed by ": timeout".
     */
    static String valueToString(Object value) {
        String valstr = null;
        if (value != null) {
            if (value instanceof Exception) {
                Exception exception = (Exception) value;
                valstr = Cres.get().getString("error") + ": " + exception.getMessage();
            } else {
                valstr = value.toString();
            }
        }
        
        return valstr;
    }
    
    /**
     * Evaluates status expressions in table order and returns the first that yields true; null
     * when none match. Any evaluation error or non-Boolean result stops the scan, logs a warning,
     * fires an info event at level 3 and returns null. Example: with statuses "{tracker/} > 10"
     * and "{tracker/} > 5" and value 7, the first gives false and the second is returned.
     */
    private TrackerStatus getStatus(CallerController caller, Object value) throws ContextException {
        Evaluator evaluator = trackerEvaluator();
        
        List<TrackerStatus> statuses = (List<TrackerStatus>) getVariableObject(V_STATUSES, caller);
        for (TrackerStatus cur : statuses) {
            Expression expression = new Expression(cur.getExpression());
            
            Object result;
            try {
                result = evaluator.evaluate(expression);
            } catch (Exception ex) {
                String msg = Lsres.get().getString("trkErrDetectingStatus") + ex.getMessage();
                Logger.getLogger("ag.trackers").warn(msg, ex);
                EventHelper.fireInfoEvent(this, 3, msg);
                return null;
            }
            
            if (result == null || !(result instanceof Boolean)) {
                String msg = Lsres.get().getString("trkErrDetectingStatus") + MessageFormat.format(
                        Lsres.get().getString("trkTrackerStateExprInvalidRes"), expression.toString()) + result;
                Logger.getLogger("ag.trackers").warn(msg);
                EventHelper.fireInfoEvent(this, 3, msg);
                return null;
            }
            
            boolean tmp = ((Boolean) result).booleanValue();
            if (tmp) {
                return cur;
            }
        }
        
        return null;
    }
    
    public Object getValue() {
        return value;
    }
    
    public TrackerStatus getTrackerStatus() {
        return status;
    }
    
    /**
     * Hidden when the tracker is disabled, or when it is set to hide without a status and no
     * status matched.
     */
    public boolean shouldBeHidden(Tracker tracker, TrackerStatus status) {
        return !enabled || (tracker.isHideIfNoStatus() && status == null);
    }
    
    /**
     * Order matters: value is assigned before statistics and statuses are computed, because both
     * read it through the "tracker" resolver. If evaluation fails, value becomes the exception
     * itself; its error text is logged and published when it differs from the previous text. On
     * the next call the value then counts as changed.
     */
    private void track(boolean force) {
        try {
            Tracker tracker = getTracker();
            Expression expression = new Expression(tracker.getExpression());
            
            // The previous value and status are kept to decide which variable writes and events
            // are needed.
            Object oldValue = value;
            TrackerStatus oldStatus = status;
            try {
                value = evaluate(userContext.getCallerController(), expression);
                // Statistics are updated after the value is assigned and before statuses are
                // computed, both reading the new value.
                updateStats(new Date());
                status = getStatus(userContext.getCallerController(), value);
                
                String valstr = valueToString(value);
                
                // Util.equals is used so that null on either side counts as a plain comparison.
                boolean statusChanged = !Util.equals(status, oldStatus);
                boolean forceOrValueChanged = force || !Util.equals(value, oldValue);
                
                if (forceOrValueChanged) {
                    // The tracker variable is rewritten only when forced or when the value
                    // changed; a status-only change leaves it alone.
                    setVariable(V_TRACKER, userContext.getCallerController(), new DataTable(VFT_TRACKER, new Object[]{valstr}));
                }
                if (forceOrValueChanged || statusChanged) {
                    String statstr = status != null ? status.getDescription() : "";
                    // The parent's "track" event carries name, description, hidden flag, value
                    // text, status text (empty without status) and color (null without status).
                    getParent().fireEvent("track", new Object[]{getName(), getDescription(), shouldBeHidden(tracker, status), valstr, statstr, status != null ? status.getColor() : null});
                    if (statusChanged) {
                        // The event level is the status level, or 2 when no status matched.
                        fireEvent(E_STATUS_CHANGE, status != null ? status.getLevel() : 2, new Object[]{shouldBeHidden(tracker, status), valstr, statstr});
                    }
                }
                
            } catch (Exception ex) {
                // status is left as it was, so the events below report the previous status with
                // the error text.
                value = ex;
                Logger.getLogger("ag.trackers").info("Error during tracking", ex);
                String valstr = valueToString(value);
                // Compared as text, so a repeated failure with the same message publishes nothing
                // unless forced.
                if (force || !Util.equals(valstr, valueToString(oldValue))) {
                    setVariable(V_TRACKER, userContext.getCallerController(), new DataTable(VFT_TRACKER, new Object[]{valstr}));
                    getParent().fireEvent("track", new Object[]{getName(), getDescription(), shouldBeHidden(tracker, status), valstr, status != null ? status.getDescription() : "", status != null ? status.getColor() : null});
                }
            }
            
        } catch (Exception ex) {
            // Catches failures from getTracker, building the expression or the error-path writes;
            // these are only logged, nothing is published.
            Logger.getLogger("ag.trackers").info("Error during tracking", ex);
        }
        
    }
    
    protected Statistics getTrackerStatistics() {
        ContextStatistics contextStatistics = getContextStatistics();
        // Null when the context has no statistics or no channel under the "tracker" schema.
        return contextStatistics != null ? contextStatistics.getChannelStatistics(TrackerContext.SCHEMA_TRACKER) : null;
    }
    
    private boolean isStatisticsCreated() {
        if (getTrackerStatistics() != null) {
            return true;
        } else {
            return false;
        }
    }
    
    protected void updateStats(Date date) throws ContextException {
        if (isStatisticsCreated()) {
            try {
                // Uses the tracker resolver, so the default "{tracker/}" yields the value track
                // has just assigned.
                Object evaluatedStatValue = trackerEvaluator().evaluate(
                        new Expression(getTrackerStatistics().getProperties().getExpression()));
                // Statistics are written back only when update reports that stored data changed.
                boolean dbIsChanged = getTrackerStatistics().update(Util.convertToNumber(evaluatedStatValue, false, false), date);
                if (dbIsChanged) {
                    saveStatistics();
                }
            } catch (Exception e) {
                // Failures are logged and swallowed, so a bad statistics expression never stops
                // tracking.
                Logger.getLogger("ag.statistics").info("Can't update statistics", e);
            }
        }
    }
    
    /**
     * A new resolver and evaluator for each call, bound to the owning user's caller controller.
     */
    private Evaluator trackerEvaluator() {
        DefaultReferenceResolver resolver = new DefaultReferenceResolver();
        resolver.setCallerController(userContext.getCallerController());
        resolver.setContextManager(LinkServer.getContextManager());
        
        Evaluator evaluator = new Evaluator(resolver);
        evaluator.setResolver("tracker", trackerResolver);
        return evaluator;
    }
    
    public Tracker getTracker() {
        return (Tracker) getVariableObject("childInfo", getContextManager().getCallerController());
    }
    
    private class TrackerTimerTask extends TimerTask {
        @Override
        public void run() {
            // The timer keeps firing while disabled; each run just returns until childInfo enables
            // the tracker again.
            if (!enabled) {
                return;
            }
            
            track(false);
        }
        
    }
    
    private class TrackerReferenceResolver extends AbstractReferenceResolver {
        
        @Override
        public Object resolveReference(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException, ContextException {
            // Ignores the reference itself and returns the current value, which may be an
            // exception after a failed track.
            return value;
        }
        
    }
    
    private class TrackerStatisticsPropertiesSetter implements VariableSetter {
        public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
            DataRecord rec = value.rec();
            StatisticsChannelProperties properties = new StatisticsChannelProperties(rec);
            boolean trackerStatisticsCreated = isStatisticsCreated();
            
            // Enabled means create the channel or apply new properties to the existing one;
            // disabled removes the channel if present.
            if (rec.getBoolean(F_STATS_ENABLED)) {
                if (!trackerStatisticsCreated) {
                    getContextStatistics().addStatisticsChannel(SCHEMA_TRACKER, SCHEMA_TRACKER, properties);
                } else {
                    getTrackerStatistics().applyProperties(properties);
                }
            } else {
                if (trackerStatisticsCreated) {
                    getContextStatistics().removeStatisticsChannel(SCHEMA_TRACKER);
                }
            }
            
            // Statistics are saved in every case, then the record is stored by the default setter
            // so the variable matches the submitted form.
            saveStatistics();
            
            executeDefaultSetter(def, caller, value);
            
            return true;
        }
    }
    
    private class TrackerStatisticsResultsGetter implements VariableGetter {
        public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
            // An empty table when statistics are disabled, so readers always get a table.
            return isStatisticsCreated() ? getTrackerStatistics().getAggregatedStats() : new DataTable();
        }
    }
    
}
