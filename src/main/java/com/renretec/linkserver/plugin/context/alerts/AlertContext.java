/*
 * Implements one alert: it watches other contexts through event triggers and variable triggers,
 * raises "alert" events when they fire, and follows each alert through activation, deactivation,
 * acknowledgement and escalation. setupMyself declares the variables, events and actions.
 * startAlert then builds triggers from the stored rows: event triggers register mask listeners,
 * and variable triggers get periodic tasks on the shared alertsPool. Trigger code calls back into
 * raiseAlert, activateAlert and deactivateAlert, which fire events, send mail and SMS, and queue
 * corrective actions. Every configuration change goes through stopAlert then startAlert, so
 * listeners and timers are rebuilt from scratch.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CompatibilityConverter;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataTableFieldFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.AlertContextConstants;
import com.renretec.aggregate.common.server.AlertEventFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.SmsHelper;
import com.renretec.linkserver.util.ThreadPoolDescriptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Holds the runtime state of one alert: started triggers, scheduled tasks, unacknowledged alerts
 * and the escalated flag. Triggers, timer tasks and event listeners call into it from several
 * threads.
 */
public class AlertContext extends EditableChildContext implements AlertContextConstants {

    /**
     * Milliseconds that stop() waits for running corrective actions before it logs a warning and
     * carries on.
     */
    private static final int THREAD_SHUTDOWN_TIMEOUT = 10000;
    
    /**
     * Core thread count of actionExecutor. Its work queue is an unbounded LinkedBlockingQueue, so
     * the pool never starts more than these core threads, and further actions wait in the queue.
     */
    private static final int ACTION_EXECUTOR_POOL_MAX_SIZE = 5;
    
    private static final String DEFAULT_NOTIFICATION_SOUND_NAME = "alert.wav";
    
    /**
     * Default value of the notification sound field. It is read once from a class-path resource
     * beside this class. If reading throws IOException, the trace is printed and the field stays
     * null.
     */
    private static Data DEFAULT_SOUND;
    
    static {
        // Runs before the trailing static block, because static initializers run in textual order,
        // so soundField.setDefault there sees the loaded value.
        try {
            DEFAULT_SOUND = new Data(DEFAULT_NOTIFICATION_SOUND_NAME, Util.readStream(AlertContext.class.getResourceAsStream(DEFAULT_NOTIFICATION_SOUND_NAME)));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Format of the notifications variable, read everywhere through rec(). Its fields and
     * visibility bindings are added in the trailing static block, which runs during class
     * initialization before any instance exists.
     */
    private static final TableFormat VFT_NOTIFICATIONS = new TableFormat(1, 1);
    
    /**
     * This and the following final formats are assigned in the trailing static block; the language
     * allows this because that block runs during class initialization.
     */
    private static final TableFormat VFT_ALERT_ACTIONS;
    
    private static final TableFormat VFT_INTERACTIVE_ACTIONS;
    
    /**
     * Package-private so other classes in the package can use it. Its field order must match the
     * values that createActiveInstanceRecord adds.
     */
    static final TableFormat VFT_ACTIVE_INSTANCES;
    
    private static final TableFormat VFT_STATUS;
    
    private static final TableFormat VFT_EVENT_TRIGGER_STATUS;
    
    private static final TableFormat VFT_EVENT_TRIGGER_STATUS_DETAILS;
    
    private static final TableFormat VFT_VARIABLE_TRIGGER_STATUS;
    
    private static final TableFormat VFT_VARIABLE_TRIGGER_STATUS_DETAILS;
    
    /**
     * Format of the "alertnotify" event. Its field order must match the Object array that
     * raiseAlert builds for that event.
     */
    private static final TableFormat EFT_ALERTNOTIFY;

    /**
     * Event triggers currently started. startAlert fills it and stopAlert empties it. Insertion
     * order follows the configuration rows, which gives the trigger numbering in status reasons
     * and in eventTriggerStatus. A trigger that equals one already present is skipped.
     */
    private final Set<EventTrigger> eventTriggers = new LinkedHashSet<EventTrigger>();
    
    /**
     * Variable triggers currently started. Each one owns a periodic task on alertsPool; stopAlert
     * cancels that task and clears this set.
     */
    private final Set<VariableTrigger> variableTriggers = new LinkedHashSet<VariableTrigger>();
    
    /**
     * Handles of tasks scheduled on alertsPool, so stopAlert can cancel them. Weak references let
     * finished tasks be collected, and stopAlert skips any reference that has been cleared.
     */
    private final List<WeakReference<ScheduledFuture>> tasks = new LinkedList<WeakReference<ScheduledFuture>>();
    
    /**
     * One scheduler shared by every AlertContext, created in the trailing static block. It runs
     * variable trigger polls and the one-shot status updates that drive time escalation.
     */
    private static ScheduledThreadPoolExecutor alertsPool;

    
    /**
     * Per-instance executor that runs corrective actions off the thread that raised, activated or
     * deactivated the alert; stop() shuts it down.
     */
    private final ThreadPoolExecutor actionExecutor = new ThreadPoolExecutor(ACTION_EXECUTOR_POOL_MAX_SIZE, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    
    /**
     * A single listener instance is registered for both "removal" and "acknowledgement" on the
     * events context. It is kept in a field so destroy can unregister the same object.
     */
    private final AckAndRemovalListener ackAndRemovalListener = new AckAndRemovalListener();
    
    /**
     * Alert events raised while the escalation rules are pending and not yet acknowledged or
     * removed. The list is synchronized because timer tasks, event listeners and variable getters
     * reach it from different threads. Loops that may remove entries iterate over a copy.
     */
    private final List<Event> pendingAlerts = Collections.synchronizedList(new LinkedList<Event>());
    
    /**
     * Set by escalate and cleared by deescalate; both are called only from updateStatus, and only
     * when the computed state differs from this flag.
     */
    private boolean escalated;
    
    /**
     * Owner of the alert. It supplies the caller controller used for lookups and evaluations, and
     * the address for mailToOwner. When it is null, getCallerController falls back to the context
     * manager's controller.
     */
    private final UserContext userContext;

    public AlertContext(UserContext userContext, String name) throws ContextException {
        super(name, true);
        this.userContext = userContext;
    }

    /**
     * Declares variables, events and actions, attaches to the events context, and then restores
     * pending alerts and the status. That order matters: reloadPendingInstances and updateStatus
     * read the escalation and childInfo variables declared above, and updateEscalationConstaints
     * looks up the "pendingAlerts" action added above.
     */
    @Override
    public void setupMyself() throws ContextException {
        super.setupMyself();
        
        // Drops the "activeAlerts" definition inherited from the parent class before this class
        // adds its own variables.
        removeVariableDefinition("activeAlerts");
        
        // childInfo values are held as Alert objects, which getAlert casts back.
        addChildInfoVariable(Alert.FORMAT, false, Alert.class, "ls_alerts_properties");
        
        // Event triggers can be written only with manager permissions, like the other
        // configuration variables declared below.
        VariableDefinition vd = new VariableDefinition("eventTriggers", EventTrigger.FORMAT, true, true, Lsres.get().getString("alEventTriggers"),
                "default");
        vd.setHelpId("ls_alerts_event_trigger_properties");
        vd.setIconId("fi_event");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("variableTriggers", VariableTrigger.FORMAT, true, true, Lsres.get().getString("alVariableTriggers"),
                "default");
        vd.setHelpId("ls_alerts_variable_trigger_properties");
        vd.setIconId("fi_variable");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        // Migrates stored values from an older format that has a boolean monitorStateChange field
        // into the integer mode field.
        vd.addCompatibilityConverter(new CompatibilityConverter() {

            @Override
            public DataTable convert(DataTable oldValue, DataTable newValue) {
                // Values without that field need no migration and are returned unchanged.
                if (!oldValue.getFormat().hasField("monitorStateChange")) {
                    return newValue;
                }
             
                // Rows are matched by index, up to the shorter table. For example, an old table
                // with 3 rows and a new one with 2 updates rows 0 and 1 only; true becomes mode 1
                // and false becomes mode 0.
                for (int i = 0; i < Math.min(oldValue.getRecordCount(), newValue.getRecordCount()); i ++) {
                    boolean monitorStateChange = oldValue.getRecord(i).getBoolean("monitorStateChange");
                    newValue.getRecord(i).setValue("mode", monitorStateChange ? 1 : 0);
                }
                
                return newValue;
            }
            
        });
        
        addVariableDefinition(vd);

        vd = new VariableDefinition("notifications", VFT_NOTIFICATIONS, true, true, Lsres.get().getString("alAlertNotifications"),
                "default");
        vd.setHelpId("ls_alerts_notifications_properties");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("escalation", EscalationRules.FORMAT, true, true, Lsres.get().getString("alAlertEscalation"),
                "default");
        vd.setHelpId("ls_alerts_escalation_properties");
        // Values are held as EscalationRules objects, which getEscalationRules casts back.
        vd.setValueClass(EscalationRules.class);
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("alertActions", VFT_ALERT_ACTIONS, true, true, Lsres.get().getString("alAlertActions"),
                "default");
        vd.setHelpId("ls_alerts_automatic_actions");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("interactiveActions", VFT_INTERACTIVE_ACTIONS, true, true, Lsres.get().getString("alAlertInteractiveActions"),
                "default");
        vd.setHelpId("ls_alerts_interactive_actions");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);
        
        // This and the following "status" variables are not stored. Each one is computed by its
        // getV getter below on every read.
        vd = new VariableDefinition("status", VFT_STATUS, true, false, Lsres.get().getString("alAlertStatus"),
                "status");
        vd.setIconId("cm_status");
        addVariableDefinition(vd);
        
        vd = new VariableDefinition("activeInstances", VFT_ACTIVE_INSTANCES, true, false, Lsres.get().getString("alActiveInstances"),
                "status");
        vd.setIconId("st_alert");
        addVariableDefinition(vd);

        vd = new VariableDefinition("eventTriggerStatus", VFT_EVENT_TRIGGER_STATUS, true, false, Lsres.get().getString("alEventTriggerStatus"),
                "status");
        vd.setIconId("cm_event");
        addVariableDefinition(vd);

        vd = new VariableDefinition("variableTriggerStatus", VFT_VARIABLE_TRIGGER_STATUS, true, false, Lsres.get().getString("alVariableTriggerStatus"),
                "status");
        vd.setIconId("cm_variable");
        addVariableDefinition(vd);

        // Alert events prefer a dedicated persistence table, as the deactivation events below do.
        EventDefinition ed = new EventDefinition("alert", AlertEventFormat.EFT_ALERT, Cres.get().getString("alert"), "default");
        ed.setIconId("evt_alert");
        ed.getPersistenceOptions().setDedicatedTablePreferred(true);
        addEventDefinition(ed);
        
        // Registers a 10-year processing rule for "alert" events with the global event processing
        // manager, once per setupMyself call.
        EventProcessingRule rule = new EventProcessingRule(null, "alert");
        rule.setPeriod(315360000000L); // 10 years.
        Server.getEventProcessingManager().addRule(rule);
        
        // Carries the same details as "alert", plus the data and id of the stored alert event, so
        // consumers can refer back to it.
        ed = new EventDefinition("alertnotify", EFT_ALERTNOTIFY);
        addEventDefinition(ed);

        // Fired by deactivateAlert, with the alert id, the source path and how long the alert was
        // active.
        ed = new EventDefinition("deactivation", AlertEventFormat.EFT_DEACTIVATION, Cres.get().getString("deactivation"), "default");
        ed.setExpirationPeriod(315360000000L); // 10 years.
        ed.setIconId("evt_alert");
        ed.getPersistenceOptions().setDedicatedTablePreferred(true);
        addEventDefinition(ed);
        
        rule = new EventProcessingRule(null, "deactivation");
        rule.setPeriod(315360000000L); // 10 years.
        Server.getEventProcessingManager().addRule(rule);

        addConfigureAction(true);
        
        addDeleteAction();
                
        // Lets a user manage pending alerts. updateEscalationConstaints enables it only while the
        // escalation rules are pending.
        ServerActionDefinition managePendingAlerts = new ServerActionDefinition("pendingAlerts", ShowPendingAlertsAction.class);
        managePendingAlerts.setDescription(Lsres.get().getString("alManagePendingAlerts"));
        addActionDefinition(managePendingAlerts);

        addReplicateAction(false, new String[] {getType()});
        
        setIconId("st_alert");
        
        addHelpAction("ls_alerts");
        
        enableStatus();
        
        // If there is no "events" context, no listener is attached, and acknowledgements or
        // removals are not seen by this alert.
        Context eventsContext = getContextManager().get("events", getContextManager().getCallerController());
        if (eventsContext != null) {
            
            eventsContext.addEventListener("removal", ackAndRemovalListener);
            eventsContext.addEventListener("acknowledgement", ackAndRemovalListener);
            
        }
        
        // Must run after the "pendingAlerts" action definition is added, because it looks that
        // action up by name.
        updateEscalationConstaints();

        // Rebuilds pendingAlerts from stored events before the first status computation, so the
        // status reflects alerts left from earlier runs.
        reloadPendingInstances();
        
        updateStatus();
    }
    
    /**
     * Synchronizes pendingAlerts with the stored "alert" events of this context; it does nothing
     * unless the escalation rules are pending. List entries that are no longer stored are removed
     * and deactivated at their source. Stored events without acknowledgements that are not in the
     * list are added and activated. Any failure, including a missing source context, is wrapped in
     * ContextException.
     */
    private void reloadPendingInstances() throws ContextException {
        if (getEscalationRules().isPending()) {
            
            try {
                
                ServerContextManager scm = (ServerContextManager)getContextManager();
                // Loads the stored "alert" events for this context's path into a list through
                // Commons Collections IteratorUtils.
                List<Event> events = org.apache.commons.collections.IteratorUtils.toList(scm.getDaoFactory().getEventDao().getEvents(getContextManager(), getCallerController(), new EntityList(getPath(), "alert"), 
                        null, null, null, null, null, false, new Object[0]));
                
                // Iterates over a copy because removePendingInstance removes from pendingAlerts.
                // Both contains checks rely on Event.equals.
                for (Event old : new LinkedList<Event>(pendingAlerts)) {
                    if (!events.contains(old)) {
                        removePendingInstance(old);
                    }
                }
                
                for (Event ev : events) {
                    // An event with any acknowledgement is not treated as pending again.
                    if (!pendingAlerts.contains(ev) && ev.getAcknowledgements().isEmpty()) {
                        addPendingInstance(ev);
                    }
                }
                
            } catch (Exception ex) {
                throw new ContextException(ex);
            }
            
        }
    }
    
    /**
     * The alert is added to the list before its source is looked up by the "context" field of its
     * data. Activation uses type 0 and is followed by a time-escalation timer. If the source
     * context is missing, the alert stays in the list and the ContextException reports the missing
     * context.
     */
    private void addPendingInstance(Event alert) throws ContextException {
        pendingAlerts.add(alert);
        
        ContextManager<ServerContext> contextManager = getContextManager();
        ServerContext source = contextManager.get(alert.getData().rec().getString("context"), contextManager.getCallerController());
        if (source != null) {
            activateAlert(source, alert, 0);
            
            EscalationRules er = getEscalationRules();
            scheduleStatusUpdate(alert, er);
        } else {
            throw new ContextException(Cres.get().getString("conNotAvail") + alert.getContext());
        }
    }

    /**
     * Schedules a single updateStatus for the moment the alert becomes overdue, so time escalation
     * happens without polling. Example: creation at 1,000,000 ms, threshold 60,000 ms, now
     * 1,030,000 ms gives a delay of 30,000 ms. An alert that is already overdue (negative delay)
     * gets no timer here and is picked up by the next updateStatus from any other path.
     */
    private void scheduleStatusUpdate(Event alert, EscalationRules er) {
        if (!er.isPending() || !er.isTimeEscalation()) {
            return;
        }
        
        // The Date wrappers cancel out; the delay is creation time plus threshold minus the
        // current time.
        long delay = new Date(alert.getCreationtime().getTime() + er.getTimeThreshold()).getTime() - new Date().getTime();
        if (delay >= 0) {
            ScheduledFuture task = alertsPool.schedule(new UpdateStatusTimerTask(), delay, TimeUnit.MILLISECONDS);
            tasks.add(new WeakReference<ScheduledFuture>(task));
        }
    }
    
    /**
     * The alert is removed from the list first. deactivateAlert then fires the deactivation event
     * and type 2 actions. If the source context is missing, the removal still stands and an
     * exception follows.
     */
    private void removePendingInstance(Event alert) throws ContextException {
        pendingAlerts.remove(alert);
        ContextManager<ServerContext> contextManager = getContextManager();
        ServerContext source = contextManager.get(alert.getData().rec().getString("context"), contextManager.getCallerController());
        if (source != null) {
            deactivateAlert(source, alert);
        } else {
            throw new ContextException(Cres.get().getString("conNotAvail") + alert.getContext());
        }
    }
    
    /**
     * Computes whether the alert is active and escalated from the pending list, the triggers and
     * the escalation rules. It escalates or de-escalates only on a change, and then sets status 1
     * (disabled), 3 (escalated), 2 (active) or 0 (enabled), in that order of precedence. Example:
     * enabled, number threshold 2, two pending alerts gives one escalation reason; escalate runs
     * once, and the status is 3 with all reasons listed.
     */
    void updateStatus() throws ContextException {
        EscalationRules er = getEscalationRules();
        
        boolean enabled = getAlert().isEnabled();
        // Pending alerts make the alert active only while the escalation rules are pending.
        boolean pending = er.isPending() && !pendingAlerts.isEmpty();
        List<String> reasons = new LinkedList<String>();
        boolean active = pending;

        if (active) {
            reasons.add(MessageFormat.format(Lsres.get().getString("alNonAckAlerts"), pendingAlerts.size()));
        }
        
        // Reasons number triggers from 0, while getVeventTriggerStatus and
        // getVvariableTriggerStatus number them from 1.
        int i = 0;
        for (EventTrigger et : eventTriggers) {
            if (et.isActive(getCallerController())) {
                active = true;
                reasons.add(Cres.get().getString("trigger") + " #" +i+ ": " + StringUtils.print(et.getActivationDetails(getCallerController())));
            }
            
            i ++;
        }
        
        i = 0;
        for (VariableTrigger vt : variableTriggers) {
            if (vt.isActive(getCallerController())) {
                active = true;
                reasons.add(Cres.get().getString("trigger") + " #" +i+ ": " + StringUtils.print(vt.getActivationDetails(getCallerController())));
            }
            
            i ++;
        }
        
        List<String> escalationReasons = getCurrentEscalationReasons();
        reasons.addAll(escalationReasons);
        
        String reasonsMessage = StringUtils.print(reasons, "; ");
        
        // The escalated flag changes only while the alert is enabled. A disabled alert keeps its
        // previous flag, but its status shows disabled.
        if (enabled) {
            boolean escalate = !escalationReasons.isEmpty();
            if (escalate && !escalated) {
                escalate(StringUtils.print(escalationReasons, "; "));
            } else if (!escalate && escalated) {
                deescalate();
            }
        }
        
        
        if (!enabled) {
            setStatus(1, Cres.get().getString("disabled"));
        } else if (escalated) {
            setStatus(3, Lsres.get().getString("alEscalated") + (reasons.size() > 0 ? " ("+reasonsMessage+")" : ""));            
        } else if (active) {
            setStatus(2, Lsres.get().getString("alActive") + (reasons.size() > 0 ? " ("+reasonsMessage+")" : ""));
        } else {
            setStatus(0, Cres.get().getString("enabled"));
        }
    }

    /**
     * Returns an empty list unless the rules are pending. The number rule adds one reason once the
     * count reaches the threshold (count >= threshold). The time rule adds one reason per pending
     * alert whose age has reached the threshold. Example: threshold 300,000 ms and an alert aged
     * 420,000 ms produce a reason with 420 and 300 seconds.
     */
    private List<String> getCurrentEscalationReasons() {
        EscalationRules er = getEscalationRules();
        List<String> escalationReasons = new LinkedList<String>();
        
        if (er.isPending()) {
            if (er.isNumberEscalation() && pendingAlerts.size() >= er.getNumberThreshold()) {
                String nonAck = MessageFormat.format(Lsres.get().getString("alNonAckAlerts"), pendingAlerts.size());
                escalationReasons.add(nonAck + ", "+Lsres.get().getString("alThresholdIs")+" " + er.getNumberThreshold());
            }
            
            if (er.isTimeEscalation()) {
                // Iterates over a copy so that listeners removing acknowledged alerts concurrently
                // do not disturb the loop.
                for (Event pendingAlert : new LinkedList<Event>(pendingAlerts)) {
                    long creationTime = pendingAlert.getCreationtime().getTime();
                    if (System.currentTimeMillis() >= creationTime + er.getTimeThreshold()) {
                        escalationReasons.add(MessageFormat.format(Lsres.get().getString("alAlertWasNotAcknowledged"), (System.currentTimeMillis() - creationTime)/1000, er.getTimeThreshold() / 1000));
                    }
                }
            }
        }
        
        return escalationReasons;
    }

    /**
     * Age in milliseconds of the oldest pending alert, or null when the list is empty. getVstatus
     * stores it in the nullable maxPendingTime field.
     */
    private Long getMaxPendingInstanceLifeTime() {
        Long max = null;
        for (Event pendingAlert : pendingAlerts) {
            long lifetime = System.currentTimeMillis() - pendingAlert.getCreationtime().getTime();
            if (max == null || lifetime > max) {
                max = lifetime;
            }
        }
        
        return max;
    }
    
    /**
     * Only runs the corrective actions configured for type 4; no mail, SMS or info event is sent.
     */
    private void deescalate() {
        this.escalated = false;
        invokeCorrectiveActions(4, null);
    }
    
    /**
     * Reports escalation through a warning info event, mail and SMS, then runs type 3 actions. The
     * mail body has two units, and notifyByMail adds a third with the current time.
     */
    private void escalate(String reason) {
        this.escalated = true;
        
        EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("alAlertEscalated")+": "+reason);
        
        Map<String, String> units = new LinkedHashMap<String, String>();
        units.put(Lsres.get().getString("alAlertEscalated"), getDescription());
        units.put(Lsres.get().getString("alEscalationReason"), reason);

        String subject = Lsres.get().getString("alAlertEscalated")+": " + getDescription();
        notifyByMail(subject, units);
        notifyBySms(subject + ", " + Lsres.get().getString("alEscalationReason") + ": "+reason);

        invokeCorrectiveActions(3, null);
    }
    
    /**
     * Keeps the "pendingAlerts" action usable only while the escalation rules are pending.
     */
    private void updateEscalationConstaints() {
        getActionDefinition("pendingAlerts").setEnabled(getEscalationRules().isPending());
    }
    
    /**
     * Shuts down the action executor and waits up to THREAD_SHUTDOWN_TIMEOUT for running actions;
     * an interruption during the wait is ignored. stopAlert then removes listeners and timers. Its
     * checked ContextException is rethrown as IllegalStateException because stop() declares none.
     */
    @Override
    public void stop() {
        actionExecutor.shutdown();
        try {
            if (!actionExecutor.awaitTermination(THREAD_SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS)) {
                Log.ALERTS.warn("Alert headless action executor didn't stop in time");
            }
        } catch (InterruptedException ex) {
        }
        
        try {
            stopAlert();
        } catch (ContextException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        
        super.stop();
    }
    
    /**
     * The acknowledgement and removal listeners are unregistered only when the context is
     * destroyed outright. When moving, they are left registered.
     */
    @Override
    public void destroy(boolean moving) {
        if (!moving) {
            
            Context eventsContext = getContextManager().get("events", getContextManager().getCallerController());
            if (eventsContext != null) {
                eventsContext.removeEventListener("removal", ackAndRemovalListener);
                eventsContext.removeEventListener("acknowledgement", ackAndRemovalListener);
            }
            
        }
        
        super.destroy(moving);
    }
    
    /**
     * A failure in startAlert is logged and not rethrown, so the context still counts as started,
     * with no triggers running.
     */
    @Override
    public void start() {
        super.start();
        
        try {
            startAlert();
        } catch (Exception ex) {
            Log.ALERTS.error("Error starting alert " + getPath(), ex);
        }
    }
    
    /**
     * Full rebuild: stopAlert deactivates every active instance and clears the triggers, then
     * startAlert creates them again from the current variable values.
     */
    private void restartAlert() throws ContextException {
        stopAlert();
        startAlert();
    }
    
    /**
     * Does the setup only when childInfo is enabled. It builds event triggers with a direct
     * listener and an optional correlated listener, and variable triggers with fixed-rate timers.
     * It then reschedules time-escalation timers for the pending alerts. It ends with updateStatus
     * in every case. Triggers equal to one already started are skipped, so a repeated call does
     * not register twice.
     */
    private void startAlert() throws ContextException {
        DataRecord childInfo = getVariable("childInfo", getContextManager().getCallerController()).rec();
        
        if (childInfo.getBoolean("enabled")) {
            for (DataRecord rec : getVariable("eventTriggers", getContextManager().getCallerController())) {
                EventTrigger trigger = new EventTrigger(rec);
                if (eventTriggers.contains(trigger)) {
                    continue;
                }

                // A mask that matches no context only produces a warning; the listener is
                // registered anyway.
                List<Context> contexts = ContextUtils.expandMaskToContexts(trigger.getMask(), getContextManager(), getCallerController());
                if (contexts.size() == 0) {
                    EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("conMaskDoesntMatchContexts") + trigger.getMask());
                }

                // The filter comes from the trigger expression; a null expression gives a null
                // filter.
                ContextEventListener listener = new DirectEventListener(this, trigger, createDataTableFilter(trigger.getExpression()));
                trigger.setDirectListener(listener);
                getContextManager().addMaskEventListener(trigger.getMask(), trigger.getEvent(), listener);

                // A correlated listener is created only when the trigger names a correlated event.
                if (trigger.getCorrelated().length() > 0) {
                    listener = new CorrelatedEventListener(this, trigger, createDataTableFilter(trigger.getCorrelator()));
                    trigger.setCorrelatedListener(listener);
                    getContextManager().addMaskEventListener(trigger.getMask(), trigger.getCorrelated(), listener);
                }

                eventTriggers.add(trigger);
            }
            
            for (DataRecord rec : getVariable("variableTriggers", getContextManager().getCallerController())) {
                VariableTrigger trigger = new VariableTrigger(rec);
                
                List<Context> contexts = ContextUtils.expandMaskToContexts(trigger.getMask(), getContextManager(), getCallerController());
                if (contexts.size() == 0) {
                    EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("conMaskDoesntMatchContexts") + trigger.getMask());
                }

                if (variableTriggers.contains(trigger)) {
                    continue;
                }
                
                // The trigger period serves as both initial delay and interval, in milliseconds.
                // For example, 10,000 runs the first check after 10 s and then every 10 s.
                VariableTriggerTimerTask timerTask = new VariableTriggerTimerTask(this, trigger);
                ScheduledFuture task = alertsPool.scheduleAtFixedRate(timerTask, trigger.getPeriod(), trigger.getPeriod(), TimeUnit.MILLISECONDS);
                tasks.add(new WeakReference<ScheduledFuture>(task));
                
                // stopAlert cancels the task through this handle.
                trigger.setTimerTask(task);
                variableTriggers.add(trigger);
            }
            
            EscalationRules er = getEscalationRules();
            // Holds the list's lock, because iterating a synchronized list requires it.
            synchronized (pendingAlerts) {
                for (Event pendingAlert : pendingAlerts) {
                    scheduleStatusUpdate(pendingAlert, er);
                }
            }
        }
        
        updateStatus();
    }
    
    /**
     * Returns a null filter for null text, so triggers without an expression or correlator get no
     * filter.
     */
    private DataTableFilter createDataTableFilter(String text) throws ContextException {
        return text != null ? new DataTableFilter(text) : null;
    }
    
    /**
     * Unregisters every listener, deactivates every active instance so that sources and actions
     * see the end of each alert, and clears both trigger sets. It then cancels the remaining
     * scheduled tasks. Afterwards startAlert can rebuild everything from scratch.
     */
    private void stopAlert() throws ContextException {
        synchronized (eventTriggers) {
            for (EventTrigger trigger : eventTriggers) {
                getContextManager().removeMaskEventListener(trigger.getMask(), trigger.getEvent(), trigger.getDirectListener());
                if (trigger.getCorrelated().length() > 0 && trigger.getCorrelatedListener() != null) {
                    getContextManager().removeMaskEventListener(trigger.getMask(), trigger.getCorrelated(), trigger.getCorrelatedListener());
                }

                for (Map.Entry<ServerContext, EventTriggerStatus> entry : trigger.getStatuses().entrySet()) {
                    if (entry.getValue().isActive()) {
                        deactivateAlert(entry.getKey(), entry.getValue().getAlert());
                    }
                }
            }
            
            eventTriggers.clear();
        }
        
        synchronized (variableTriggers) {
            for (VariableTrigger trigger : variableTriggers) {
                // cancel(true) also interrupts a poll that is running at that moment.
                trigger.getTimerTask().cancel(true);

                // The read lock keeps writers that take the write lock away while the statuses are
                // walked.
                trigger.getStatusesLock().readLock().lock();
                try {
                    for (Map.Entry<ServerContext, Map<String, VariableTriggerStatus>> entry : trigger.getStatuses().entrySet()) {
                        for (Map.Entry<String, VariableTriggerStatus> rentry : entry.getValue().entrySet()) {
                            if (rentry.getValue().isActive()) {
                                deactivateAlert(entry.getKey(), rentry.getValue().getAlert());
                            }
                            
                            // A flapping instance has its own alert event, which is deactivated
                            // separately from the main one.
                            if (rentry.getValue().isFlapping()) {
                                deactivateAlert(entry.getKey(), rentry.getValue().getFlappingAlert());
                            }
                        }
                    }
                } finally {
                    trigger.getStatusesLock().readLock().unlock();
                }
            }
        
            variableTriggers.clear();
        }
        
        // Covers the time-escalation timers. The variable trigger tasks cancelled above are
        // cancelled again, which has no effect on a cancelled future.
        for (WeakReference<ScheduledFuture> ref : tasks) {
            ScheduledFuture task = ref.get();
            if (task != null) {
                task.cancel(true);
            }
        }
        
        tasks.clear();
    }
    
    /**
     * Stops before storing, so triggers are deactivated under the old settings, then starts again
     * with the new enabled flag and settings.
     */
    @Override
    public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        stopAlert();
        super.setVchildInfo(def, caller, request, value);
        startAlert();
    }
    
    /**
     * Stores the new rows, then rebuilds all triggers so the change takes effect.
     */
    public void setVeventTriggers(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        executeDefaultSetter(def, caller, value);
        restartAlert();
    }
    
    public void setVvariableTriggers(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        executeDefaultSetter(def, caller, value);
        restartAlert();
    }

    /**
     * Rebuilds the mail and SMS recipient tables with selection lists taken from the current
     * users. Mail choices exclude the owner and users without an email; SMS choices include every
     * user with a phone, keyed by the number. Stored mail recipients that are no longer offered
     * are dropped from the returned value. Stored SMS numbers are kept as they are.
     */
    public DataTable getVnotifications(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable res = executeDefaultGetter(def.getName(), caller);
        
        Map<Object, String> emailSelVals = new LinkedHashMap<Object, String>();
        Map<Object, String> smsSelVals = new LinkedHashMap<Object, String>();
        List<Context> userContexts = getRoot().get("users", caller).getChildren(caller);

        for (Context con : userContexts) {
            if (!(con instanceof UserContext)) {
                continue;
            }
            
            UserContext uc = (UserContext)con;
            // The owner is left out of the mail choices.
            if (!uc.getName().equals(userContext.getUser().getName())) {
                if (uc.getUser().getEmail() != null && uc.getUser().getEmail().length() > 0) {
                    emailSelVals.put(con.getName(), con.getDescription());
                }
            }
            
            if (uc.getUser().getPhone() != null && uc.getUser().getPhone().length() > 0) {
                smsSelVals.put(uc.getUser().getPhone(), con.getDescription());
            }
        }

        FieldFormat mailRecipientsField = FieldFormat.create("<username><S><F=K><D=" + Cres.get().getString("recipient") + ">");
        mailRecipientsField.setSelectionValues(emailSelVals);
        
        TableFormat mailRecipients = mailRecipientsField.wrap();
        mailRecipients.setNamingExpression("{env/short}");
        mailRecipients.addTableValidator(new TableKeyFieldsValidator());
        
        DataTable recipients = new DataTable(mailRecipients);
        // Keeps only usernames that are still valid choices. For example, a user whose email was
        // cleared drops out of the list.
        for (DataRecord existingRec : res.rec().getDataTable("mailRecipients")) {
            String username = existingRec.getString("username");
            if (emailSelVals.containsKey(username)) {
                recipients.addRecord().addString(username);
            }
        }
        
        if (emailSelVals.size() == 0) {
            recipients.fixRecords();
        }
        res.rec().setValue("mailRecipients", recipients);
        
        FieldFormat smsRecipientsField = FieldFormat.create("<phone><S><F=EK><D=" + Cres.get().getString("recipient") + ">");
        smsRecipientsField.setSelectionValues(smsSelVals);

        TableFormat smsRecipients = smsRecipientsField.wrap();
        smsRecipients.setNamingExpression("{env/short}");
        smsRecipients.addTableValidator(new TableKeyFieldsValidator());
        
        recipients = new DataTable(smsRecipients);
        for (DataRecord existingRec : res.rec().getDataTable("smsRecipients")) {
            String phone = existingRec.getString("phone");
            recipients.addRecord().addString(phone);
        }
        
        res.rec().setValue("smsRecipients", recipients);

        return res;
    }

    /**
     * Rejects mail recipients while server mail sending is disabled, and SMS recipients while SMS
     * sending is disabled. The check applies only to callers with permission checking enabled, so
     * other callers can still store such values.
     */
    public void setVnotifications(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        boolean mailToOwner = value.rec().getBoolean("mailToOwner");
        boolean haveMailRecipients = value.rec().getDataTable("mailRecipients").getRecordCount() > 0;
        String additionalMailRecipients = value.rec().getString("additionalMailRecipients");
        boolean haveAdditionalMailRecipients = additionalMailRecipients != null && additionalMailRecipients.length() > 0;
        if ((mailToOwner || haveMailRecipients || haveAdditionalMailRecipients) && !Server.getConfig().isMailSendingEnabled()
                && caller.isPermissionCheckingEnabled()) {
            throw new ContextException(Lsres.get().getString("alMailSendingDisabled"));
        }
        
        boolean haveSmsRecipients = value.rec().getDataTable("smsRecipients").getRecordCount() > 0;
        if (haveSmsRecipients && !Server.getConfig().isSmsSendingEnabled() && caller.isPermissionCheckingEnabled()) {
            throw new ContextException(Lsres.get().getString("alSmsSendingDisabled"));
        }

        executeDefaultSetter(def, caller, value);
    }
    
    /**
     * Reloads pending alerts only when the pending flag changes from false to true. Example: old
     * rules not pending, new rules pending means stored unacknowledged alerts are loaded and
     * activated again. It then refreshes the action state and status, and restarts so timers
     * follow the new thresholds.
     */
    public void setVescalation(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        boolean oldPending = getEscalationRules().isPending();
        
        executeDefaultSetter(def, caller, value);
        
        if (!oldPending && getEscalationRules().isPending()) {
            reloadPendingInstances();
        }
        
        updateEscalationConstaints();
        updateStatus();
        
        restartAlert();
    }

    /**
     * Values follow the VFT_STATUS field order: enabled, pending count, age of the oldest pending
     * alert (null when none), escalated flag, and reasons only while escalated.
     */
    public DataTable getVstatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataRecord rec = new DataRecord(def.getFormat());
        rec.addBoolean(getAlert().isEnabled());
        rec.addInt(pendingAlerts.size());
        rec.addLong(getMaxPendingInstanceLifeTime());
        rec.addBoolean(escalated);
        rec.addString(escalated ? StringUtils.print(getCurrentEscalationReasons(), "; ") : null);
        return rec.wrap();
    }

    /**
     * Lists pending alerts as type 0. Active instances of event and variable triggers are listed
     * as type 1; variable triggers add their record key, and a flapping instance gets its own row.
     */
    public DataTable getVactiveInstances(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable res = new DataTable(def.getFormat());
        
        for (Event pendingAlert : pendingAlerts) {
            res.addRecord(createActiveInstanceRecord(0, null, pendingAlert));
        }
        
        for (EventTrigger trigger : eventTriggers) {
            for (Map.Entry<ServerContext, EventTriggerStatus> entry : trigger.getStatuses().entrySet()) {
                if (entry.getValue().isActive()) {
                    res.addRecord(createActiveInstanceRecord(1, null, entry.getValue().getAlert()));
                }
            }
        }
        
        for (VariableTrigger trigger : variableTriggers) {
            trigger.getStatusesLock().readLock().lock();
            try {
                for (Map.Entry<ServerContext, Map<String, VariableTriggerStatus>> entry : trigger.getStatuses().entrySet()) {
                    for (Map.Entry<String, VariableTriggerStatus> rentry : entry.getValue().entrySet()) {
                        if (rentry.getValue().isActive()) {
                            res.addRecord(createActiveInstanceRecord(1, rentry.getKey(), rentry.getValue().getAlert()));
                        }
                        
                        if (rentry.getValue().isFlapping()) {
                            res.addRecord(createActiveInstanceRecord(1, rentry.getKey(), rentry.getValue().getFlappingAlert()));
                        }
                    }
                }
            } finally {
                trigger.getStatusesLock().readLock().unlock();
            }
        }
        
        return res;
    }
    
    /**
     * Values are added in VFT_ACTIVE_INSTANCES field order. Source, message, trigger, cause and
     * data are read from the alert event's own data record.
     */
    private static DataRecord createActiveInstanceRecord(int type, String key, Event alert) {
        DataRecord rec = new DataRecord(VFT_ACTIVE_INSTANCES);
        rec.addLong(alert.getId());
        rec.addInt(type);
        rec.addDate(alert.getCreationtime());
        rec.addInt(alert.getLevel());
        rec.addString(alert.getData().rec().getString("context"));
        rec.addString(key);
        rec.addString(alert.getData().rec().getString("message"));
        rec.addString(alert.getData().rec().getString("trigger"));
        rec.addString(alert.getData().rec().getString("cause"));
        rec.addDataTable(alert.getData().rec().getDataTable("data"));
        
        return rec;
    }
    
    /**
     * One row per started trigger, numbered from 1. The nested table has one row per context the
     * mask matches at the time of the read, with its active flag and event count.
     */
    public DataTable getVeventTriggerStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable res = new DataTable(def.getFormat());
        
        int i = 0;
        for (EventTrigger tr : eventTriggers) {
            DataRecord rec = res.addRecord();
            
            rec.addInt(i + 1);
            rec.addBoolean(tr.isActive(getCallerController()));

            DataTable details = new DataTable(VFT_EVENT_TRIGGER_STATUS_DETAILS);
            
            for (Context con : ContextUtils.expandMaskToContexts(tr.getMask(), getContextManager(), getCallerController())) {
                DataRecord detailsRec = details.addRecord();

                detailsRec.addString(con.toDetailedString());
                detailsRec.addBoolean(tr.isActiveFor(con));
                detailsRec.addInt(tr.getCurrentEventCount(con));
            }
            
            rec.addDataTable(details);
            
            i ++;
        }
        
        return res;
    }

    /**
     * Without a record key expression, each matched context gets one detail row with a null key.
     * With one, each record of the watched variable is evaluated to a key and gets its own row.
     * Contexts without that variable are skipped. A read or evaluation error is reported as an
     * error event, and the remaining contexts are still processed.
     */
    public DataTable getVvariableTriggerStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable res = new DataTable(def.getFormat());
        
        int i = 0;
        for (VariableTrigger tr : variableTriggers) {
            DataRecord rec = res.addRecord();
            
            rec.addInt(i + 1);
            rec.addBoolean(tr.isActive(getCallerController()));

            DataTable details = new DataTable(VFT_VARIABLE_TRIGGER_STATUS_DETAILS);
            
            for (Context con : ContextUtils.expandMaskToContexts(tr.getMask(), getContextManager(), getCallerController())) {
                if (StringUtils.isEmpty(tr.getRecordKeyExpression())) {
                    DataRecord detailsRec = details.addRecord();

                    detailsRec.addString(con.toDetailedString());
                    detailsRec.addString(null);
                    detailsRec.addBoolean(tr.isActiveFor(con, null));
                    detailsRec.addLong(tr.getElapsedTime(con, null));
                    detailsRec.addBoolean(tr.isFlappingFor(con, null));
                } else {
                    // A new evaluator per context, whose default context and table are set below
                    // before each key evaluation.
                    Evaluator evaluator = new Evaluator(getContextManager(), getCallerController());
                    
                    VariableDefinition vd = con.getVariableDefinition(tr.getVariable());
                    if (vd == null) {
                        continue;
                    }
                    
                    try {
                        DataTable value = con.getVariable(vd.getName(), getCallerController());

                        evaluator.getDefaultResolver().setDefaultContext(con);
                        for (int j = 0; j < value.getRecordCount(); j ++) {
                            // Each record is cloned and wrapped as a one-record table, which
                            // becomes the default table for the key expression.
                            evaluator.getDefaultResolver().setDefaultTable(value.getRecord(j).clone().wrap());
                            String key = evaluator.evaluateToString(new Expression(tr.getRecordKeyExpression()));
                            
                            DataRecord detailsRec = details.addRecord();

                            detailsRec.addString(con.toDetailedString());
                            detailsRec.addString(key);
                            detailsRec.addBoolean(tr.isActiveFor(con, key));
                            detailsRec.addLong(tr.getElapsedTime(con, key));
                            detailsRec.addBoolean(tr.isFlappingFor(con, key));
                        }
                    } catch (Exception ex) {
                        EventHelper.fireInfoEvent(this, 
                                EventLevel.ERROR,
                                MessageFormat.format(Lsres.get().getString("alErrProcessingTriggerStatus"), con) + ex.getMessage()
                        );
                    }                    
                }
            }
            
            rec.addDataTable(details);
            
            i ++;
        }
        
        return res;
    }

    /**
     * Evaluates the alert message and the trigger message against the source context and data,
     * then fires "alert". When the rules are pending it records the alert as pending, then updates
     * the status. It fires "alertnotify" with the stored event's id, sends mail and SMS, and
     * queues type 0 (rise) actions. Throws when firing is suppressed, before any of the later
     * steps.
     */
    Event raiseAlert(AlertTrigger trigger, String cause, String context, String entity, int level, Map<String, String> details, DataTable data) throws ContextException {
        String title = getDescription();
        
        Alert alert = getAlert();

        String triggerMessageSource = trigger.getMessage();
        String triggerMessage = null;

        String messageSource = alert.getMessage();
        String message = null;

        // When data is null, details must be non-null, because createAlertDataTable iterates over
        // it.
        if (data == null) {
            data = createAlertDataTable(details);
        }

        // The lookup result is cast to ServerContext; a missing context yields null, which is
        // passed on to the evaluator as is.
        ServerContext sourceContext = (ServerContext)getContextManager().get(context, getCallerController());
        Evaluator evaluator = new Evaluator(Server.getContextManager(), sourceContext, data, getCallerController());
        
        // Text that throws SyntaxErrorException is used verbatim. Any other evaluation error is
        // reported, and its text becomes the message.
        if (messageSource != null) {
            try { 
                message = evaluator.evaluateToString(new Expression(messageSource)); 
            } catch (SyntaxErrorException ex) {
                // Message is not an expression, used as is.
                message = messageSource;
            } catch (Exception ex) {
                String error = Lsres.get().getString("alErrEvaluatingMessageExpr") + ex.toString();
                EventHelper.fireInfoEvent(this, EventLevel.WARNING, error);
                Log.ALERTS.warn(error, ex);
                
                message = error;
            }
        }
        
        if (triggerMessageSource != null) {
            try { 
                triggerMessage = evaluator.evaluateToString(new Expression(triggerMessageSource)); 
            } catch (SyntaxErrorException ex) {
                // Message is not an expression, used as is.
                triggerMessage = triggerMessageSource;
            } catch (Exception ex) {
                String error = Lsres.get().getString("alErrEvaluatingTriggerExpr") + ex.toString();
                EventHelper.fireInfoEvent(this, EventLevel.WARNING, error);
                Log.ALERTS.warn(error, ex);
                
                triggerMessage = error;
            }
        }
        
        Permissions permissions = createEventPermissions(context);

        // The array order must match the "alert" event format: title, context, entity, cause,
        // message, trigger message, data.
        DataTable alertData = new DataTable(getEventDefinition("alert").getFormat(), new Object [] {title, context, entity, cause, message, triggerMessage, data});
        
        Event alertEvent = fireEvent("alert", level, null, null, permissions, alertData);

        // fireEvent returns null when the event is suppressed. The exception then skips the
        // pending list, notifications and actions.
        if (alertEvent == null) {
            throw new ContextException("Alert event was suppressed");
        }
        
        if (getEscalationRules().isPending()) {
            addPendingInstance(alertEvent);
        }

        updateStatus();
        
        // Array order matches EFT_ALERTNOTIFY, with the stored event's data and id in the last two
        // fields.
        DataTable alertNotifyData = new DataTable(getEventDefinition("alertnotify").getFormat(), new Object [] {title, context, entity, cause, message, triggerMessage, alertEvent.getData(), alertEvent.getId()});
        fireEvent("alertnotify", level, null, null, permissions, alertNotifyData);

        Log.ALERTS.debug("Raising alert '"+getName()+"', title '"+title+"', context '"+context+"', entity '"+entity+"', cause '"+cause+"', message '"+message+"', trigger message '"+triggerMessage+"', data '"+(data != null ? data.dataAsString() : "null")+"'");

        // LinkedHashMap keeps the insertion order, which becomes the order of the lines in the
        // mail body.
        Map<String, String> units = new LinkedHashMap<String, String>();
        units.put(Cres.get().getString("alert"), getDescription());
        if (message != null && message.length() > 0) {
            units.put(Cres.get().getString("message"), message);
        }
        // Tests the message source, not the evaluated text, so an evaluation error text is still
        // included in the mail.
        if (triggerMessageSource != null && triggerMessageSource.length() > 0) {
            units.put(Cres.get().getString("trigger"), triggerMessage);
        }
        units.put(Cres.get().getString("cause"), cause);
        if (data != null) {
            units.put(Cres.get().getString("data"), data.dataAsString());
        }
        // A detail whose key equals an earlier unit replaces that unit's value; LinkedHashMap
        // keeps the original position.
        if (details != null) {
            units.putAll(details);
        }
            
        // The subject ends with a signature built from this context's path, the event name and the
        // alert event id.
        String subject = Cres.get().getString("alert") + ": " + title + " " + AlertEmailHelper.getEmailHeaderSignature(getPath(), "alert", alertEvent.getId());
        notifyByMail(subject, units);
        notifyBySms(subject+", " + Cres.get().getString("cause") + ": " + cause);

        invokeCorrectiveActions(0, alertEvent);
        
        return alertEvent;
    }

    /**
     * Type codes match the executionType choices: 0 rise, 1 activation, 2 deactivation, 3
     * escalation, 4 deescalation, 5 acknowledgement. Rows of the fetched table with another type
     * are removed. If none remain, nothing is queued; otherwise a single CorrectiveActionExecutor
     * task handles all remaining rows. Failing to read the variable is rethrown unchecked.
     */
    private void invokeCorrectiveActions(int type, Event alertEvent) {
        DataTable actions;
        try {
            actions = getVariable("alertActions",getContextManager().getCallerController());
        } catch (ContextException ex) {
            throw new ContextRuntimeException(ex);
        }
        
        Iterator<DataRecord> iterator = actions.iterator();
        while (iterator.hasNext()) {
            DataRecord action = iterator.next();

            if (action.getInt("executionType") != type) {
                iterator.remove();
            }
        }
        
        if (actions.getRecordCount() == 0) {
            return;
        }
        
        actionExecutor.submit(new CorrectiveActionExecutor(this, alertEvent, actions));
    }

    
    /**
     * Returns early when server mail sending is disabled or no recipient is found. It adds a time
     * entry to the caller's map before building the text and HTML bodies. Every failure is
     * reported as an error event and logged, never thrown, so raising or escalating continues.
     */
    private void notifyByMail(String subject, Map<String, String> details) {
        try {
            if (!Server.getConfig().isMailSendingEnabled()) {
                return;
            }
            
            List<InternetAddress> to = getRecipients();
            if (to.size() == 0) {
                return;
            }

            details.put(Cres.get().getString("time"), new Date().toString());

            String textContent = AlertEmailHelper.getTextContext(details);
            String htmlContent = AlertEmailHelper.getHtmlContext(subject, details);
            
            Server.getMailManager().send(to, subject, textContent, htmlContent);
        } catch (Exception ex) {
            String error = Lsres.get().getString("alErrSendingMailNotifications") + ex.toString();
            EventHelper.fireInfoEvent(this, EventLevel.ERROR, error);
            Log.ALERTS.warn(error, ex);
        }
    }    
    
    /**
     * Sends one SMS per phone row with the same text. Because the catch is outside the loop, a
     * failure ends sending for the rows that follow; it is reported and logged, never thrown.
     */
    private void notifyBySms(String message) {
        try {
            if (!Server.getConfig().isSmsSendingEnabled()) {
                return;
            }

            DataRecord notifications = getVariable("notifications", getContextManager().getCallerController()).rec();
            
            DataTable smsRecipients = notifications.getDataTable("smsRecipients");
            if (smsRecipients.getRecordCount() > 0) {
                for (DataRecord rec : smsRecipients) {
                    String receiver = rec.getString("phone");

                    SmsHelper.sendSms(receiver, message);
                }
            }
        } catch (Exception ex) {
            String error = Lsres.get().getString("alErrSendingSmsNotifications") + ex.toString();
            EventHelper.fireInfoEvent(this, EventLevel.ERROR, error);
            Log.ALERTS.warn(error, ex);
        }
    }

    /**
     * Collects recipients in this order: additional addresses, selected users, then the owner.
     * Additional addresses are parsed with strict checking off. Users are looked up by their user
     * context path and skipped when missing or without an email. No duplicate removal is done, so
     * a user also listed as an additional address appears twice.
     */
    private List<InternetAddress> getRecipients() throws ContextException, UnsupportedEncodingException, AddressException {
        DataRecord notifications = getVariable("notifications", getContextManager().getCallerController()).rec();

        List<InternetAddress> recipients = new LinkedList<InternetAddress>();

        String additionalRecipients = notifications.getString("additionalMailRecipients");
        if (additionalRecipients != null && additionalRecipients.length() > 0) {
            recipients.addAll(Arrays.asList(InternetAddress.parse(additionalRecipients, false)));
        }
        
        DataTable mailRecipients = notifications.getDataTable("mailRecipients");
        for (DataRecord rec : mailRecipients) {
            UserContext uc = (UserContext)getContextManager().get(ContextUtils.userContextPath(rec.getString("username")), getCallerController());
            if (uc == null || uc.getUser().getEmail() == null) {
                continue;
            }
            
            recipients.add(new InternetAddress(uc.getUser().getEmail(), uc.getUser().getFullName()));
        }

        if (notifications.getBoolean("mailToOwner")) {
            User user = userContext.getUser();
            if (user.getEmail() != null) {
                recipients.add(new InternetAddress(user.getEmail(), user.getFullName()));
            } else {
                EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("alNoOwnerEmail"));
            }
        }

        return recipients;
    }
    
    /**
     * Informs the source context first, then queues type 1 (activation) actions. The type value is
     * passed to the source unchanged.
     */
    void activateAlert(ServerContext source, Event alert, Integer type) {
        source.alertActivated(alert, type);
        
        invokeCorrectiveActions(1, alert);
    }
    
    /**
     * Informs the source, fires "deactivation" with how long the alert lasted, then queues type 2
     * actions. Example: an alert created 5,000 ms ago is reported with a duration of 5000.
     */
    void deactivateAlert(ServerContext source, Event alert) {
        source.alertDeactivated(alert);
        
        Permissions permissions = createEventPermissions(source.getPath());

        DataTable alertData = new DataTable(getEventDefinition("deactivation").getFormat(), 
                new Object [] {alert.getId(), source.getPath(), new Date().getTime() - alert.getCreationtime().getTime()});
        
        fireEvent("deactivation", EventLevel.INFO, null, null, permissions, alertData);
        
        invokeCorrectiveActions(2, alert);
    }
    
    /**
     * Casts the childInfo variable object; setupMyself declares that variable with the Alert
     * class.
     */
    public Alert getAlert() {
        return (Alert)getVariableObject("childInfo", getContextManager().getCallerController());
    }
    
    public EscalationRules getEscalationRules() {
        return (EscalationRules)getVariableObject("escalation", getContextManager().getCallerController());
    }

    /**
     * Prefers the owner's controller; the context manager's controller is used only when no owner
     * was given.
     */
    CallerController<ServerCallerData> getCallerController() {
        return userContext != null ? userContext.getCallerController() : getContextManager().getCallerController();
    }

    /**
     * Builds a two-column property/value table with one string row per details entry, in the map's
     * iteration order.
     */
    private DataTable createAlertDataTable(Map<String, String> details) {
        TableFormat dataFormat = new TableFormat();
        dataFormat.addField("<property><S><D=" + Cres.get().getString("property") + ">");
        dataFormat.addField("<value><S><F=N><D=" + Cres.get().getString("value") + ">");
        
        DataTable data = new DataTable(dataFormat);
        
        for (Map.Entry<String, String> entry : details.entrySet()) {
            data.addRecord().addString(entry.getKey()).addString(entry.getValue());
        }
        
        return data;
    }
    
    /**
     * Returns null when the alert's permissions equal "", otherwise a Permissions object scoped to
     * the given context. The result is passed straight to fireEvent.
     */
    private Permissions createEventPermissions(String context) {
        Permissions permissions = null;
        if (!Util.equals("", getAlert().getPermissions())) {
            permissions = new Permissions(context, getAlert().getPermissions());
        }

        return permissions;
    }

    /**
     * One-shot task queued by scheduleStatusUpdate when a pending alert becomes overdue. Failures
     * are logged here rather than left in the future, which nobody reads.
     */
    private class UpdateStatusTimerTask implements Runnable {

        @Override
        public void run() {
            try {
                Log.ALERTS.debug("Running update status timer task");
                updateStatus();
            } catch (Exception ex) {
                Log.ALERTS.error("Error updating alert status", ex);
            }
        }
        
    }
    
    /**
     * Reacts to acknowledgement and removal of stored events. When the id in the event's "event"
     * field matches a pending alert, that alert is removed and deactivated, the status is
     * refreshed, and type 5 actions are queued. Only the first match is handled, and errors are
     * logged, not thrown.
     */
    private class AckAndRemovalListener extends DefaultContextEventListener {
        
        @Override
        public CallerController getCallerController() {
            // Events are handled with the alert's own caller controller, so an owner's alert sees
            // what that owner may see.
            return AlertContext.this.getCallerController();
        }

        @Override
        public void handle(Event event) throws EventHandlingException {
            DataRecord rec = event.getData().rec();
            
            Long id = event.getName().equals("acknowledgement") ? rec.getLong("event") : rec.getLong("event");
            
            // Iterates over a copy because removePendingInstance removes from pendingAlerts.
            for (Event cur : new LinkedList<Event>(pendingAlerts)) {
                // Compared with Long.equals; a null id from the event matches no pending alert.
                if (cur.getId().equals(id)) {
                    try {
                        removePendingInstance(cur);
                        updateStatus();

                        invokeCorrectiveActions(5, cur);
                    } catch (ContextException ex) {
                        Log.ALERTS.warn("Error processing event acknowledgement", ex);
                    }
                    return;
                }
            }
        }
        
    }

    /**
     * Exposes the alert actions format for use outside this class.
     */
    public static TableFormat getAlertActionsTableFormat() {
        return VFT_ALERT_ACTIONS;
    }
    
    static {
        // Adds fields to the formats declared above. This runs after the earlier static block, so
        // DEFAULT_SOUND is already loaded, or null if reading failed.
        VFT_NOTIFICATIONS.addField(FieldFormat.create("<notifyOwner><B><A=1><D=" + Lsres.get().getString("alNotifyOwner") + ">"));
        VFT_NOTIFICATIONS.addField(FieldFormat.create("<ackRequired><B><D=" + Lsres.get().getString("alAckRequired") + ">"));
        VFT_NOTIFICATIONS.addField(FieldFormat.create("<lifetime><L><F=N><D=" + Lsres.get().getString("alNotificationLifetime") + "><E=period><O=" + 
                LongFieldFormat.encodePeriodEditorOptions(1, 3) + ">"));
        // The sound field holds binary data with the default sound as its default value.
        FieldFormat soundField = FieldFormat.create("<sound><A><F=N><D=" + Lsres.get().getString("alNotificationSound") + "><V=<L=500000>><E=sound>");
        soundField.setDefault(DEFAULT_SOUND);
        VFT_NOTIFICATIONS.addField(soundField);
        VFT_NOTIFICATIONS.addField(FieldFormat.create("<mailToOwner><B><D=" + Lsres.get().getString("alMailToOwner") + ">"));
        VFT_NOTIFICATIONS.addField(FieldFormat.create("<mailRecipients><T><D=" + Lsres.get().getString("alEmailRecipients") + ">"));
        VFT_NOTIFICATIONS.addField(FieldFormat.create("<additionalMailRecipients><S><F=N><D=" + Lsres.get().getString("alAdditionalMailRecipients") + ">"));
        VFT_NOTIFICATIONS.addField(FieldFormat.create("<smsRecipients><T><D=" + Lsres.get().getString("alSmsRecipients") + ">"));
        // ackRequired is hidden unless notifyOwner is set; lifetime is shown only when notifyOwner
        // is set and ackRequired is not.
        String ref = "ackRequired#hidden";
        String exp = "!{notifyOwner}";
        VFT_NOTIFICATIONS.addBinding(ref, exp);
        ref = "lifetime#hidden";
        exp = "!({notifyOwner} && !{ackRequired})";
        VFT_NOTIFICATIONS.addBinding(ref, exp);
        // The executionType values match the type codes that invokeCorrectiveActions filters on.
        VFT_ALERT_ACTIONS = new TableFormat();
        FieldFormat alertActionField = FieldFormat.create("<executionType><I><A=0><D=" + Lsres.get().getString("alExecutionType") + ">");
        alertActionField.addSelectionValue(0, Cres.get().getString("rise"));
        alertActionField.addSelectionValue(1, Cres.get().getString("activation"));
        alertActionField.addSelectionValue(2, Cres.get().getString("deactivation"));
        alertActionField.addSelectionValue(3, Cres.get().getString("escalation"));
        alertActionField.addSelectionValue(4, Cres.get().getString("deescalation"));
        alertActionField.addSelectionValue(5, Cres.get().getString("acknowledgement"));
        VFT_ALERT_ACTIONS.addField(alertActionField);
        VFT_ALERT_ACTIONS.addField(FieldFormat.create("<mask><S><A=><D=" + Cres.get().getString("conContextMask")  + "><E=contextmask><I=fi_context>"));
        VFT_ALERT_ACTIONS.addField(FieldFormat.create("<action><S><A=execute><D=" + Cres.get().getString("action") + "><I=es_action>"));
        VFT_ALERT_ACTIONS.addField(FieldFormat.create("<input><T><F=N><D=" + Cres.get().getString("parameters")  + ">"));
        VFT_ALERT_ACTIONS.addField(FieldFormat.create("<condition><S><D=" + Cres.get().getString("condition")  + "><E=expression>"));
        VFT_ALERT_ACTIONS.addField(FieldFormat.create("<runFromSource><B><D=" + Lsres.get().getString("alRunFromSource") + ">"));
        // Bindings fill the action choices from the mask and the parameters from the mask and
        // action, and give the condition editor options for the mask. The mask can be edited only
        // when runFromSource is off.
        ref = "action#choices";
        exp = "{utilities:actionsByMask('{mask}')}";
        VFT_ALERT_ACTIONS.addBinding(ref, exp);
        ref = "input";
        exp = "{utilities:actionExecutionParameters('{mask}', '{action}', '{input}')}";
        VFT_ALERT_ACTIONS.addBinding(ref, exp);
        ref = "condition#options";
        exp = "expressionEditorOptions({mask})";
        VFT_ALERT_ACTIONS.addBinding(ref, exp);
        
        
        ref = "mask#enabled";
        exp = "!{runFromSource}";
        VFT_ALERT_ACTIONS.addBinding(ref, exp);
        // Same execution type codes. The interactive variant passes an extra true argument to the
        // helper functions and has no condition field.
        VFT_INTERACTIVE_ACTIONS = new TableFormat();
        FieldFormat interactiveActionField = FieldFormat.create("<executionType><I><A=0><D=" + Lsres.get().getString("alExecutionType") + ">");
        interactiveActionField.addSelectionValue(0, Cres.get().getString("rise"));
        interactiveActionField.addSelectionValue(1, Cres.get().getString("activation"));
        interactiveActionField.addSelectionValue(2, Cres.get().getString("deactivation"));
        interactiveActionField.addSelectionValue(3, Cres.get().getString("escalation"));
        interactiveActionField.addSelectionValue(4, Cres.get().getString("deescalation"));
        interactiveActionField.addSelectionValue(5, Cres.get().getString("acknowledgement"));
        VFT_INTERACTIVE_ACTIONS.addField(interactiveActionField);
        VFT_INTERACTIVE_ACTIONS.addField(FieldFormat.create("<mask><S><D=" + Cres.get().getString("conContextMask")  + "><E=contextmask><I=fi_context>"));
        VFT_INTERACTIVE_ACTIONS.addField(FieldFormat.create("<action><S><D=" + Cres.get().getString("action") + "><I=es_action>"));
        VFT_INTERACTIVE_ACTIONS.addField(FieldFormat.create("<input><T><F=N><D=" + Cres.get().getString("parameters")  + ">"));
        VFT_INTERACTIVE_ACTIONS.addField(FieldFormat.create("<runFromSource><B><D=" + Lsres.get().getString("alRunFromSource") + ">"));
        ref = "action#choices";
        exp = "{utilities:actionsByMask('{mask}', 'true')}";
        VFT_INTERACTIVE_ACTIONS.addBinding(ref, exp);
        ref = "input";
        exp = "{utilities:actionExecutionParameters('{mask}', '{action}', '{input}', true)}";
        VFT_INTERACTIVE_ACTIONS.addBinding(ref, exp);
        ref = "mask#enabled";
        exp = "!{runFromSource}";
        VFT_INTERACTIVE_ACTIONS.addBinding(ref, exp);
        // Field order matches createActiveInstanceRecord. Type 0 marks a pending alert and type 1
        // an active trigger instance.
        VFT_ACTIVE_INSTANCES = new TableFormat();

        VFT_ACTIVE_INSTANCES.addField(FieldFormat.create("<event><L><F=H><D=" + Cres.get().getString("event") + ">"));
        FieldFormat<Object> activeInstanceTypeField = FieldFormat.create("<type><I><A=0><D=" + Cres.get().getString("type") + ">");
        activeInstanceTypeField.addSelectionValue(0, Lsres.get().getString("alTypePending"));
        activeInstanceTypeField.addSelectionValue(1, Lsres.get().getString("alTypeActive"));
        VFT_ACTIVE_INSTANCES.addField(activeInstanceTypeField);
        VFT_ACTIVE_INSTANCES.addField(FieldFormat.create("<time><D><D=" + Cres.get().getString("time")  + ">"));
        VFT_ACTIVE_INSTANCES.addField(FieldFormat.create("<level><I><D=" + Cres.get().getString("level") + "><E=eventLevel>"));
        VFT_ACTIVE_INSTANCES.addField(FieldFormat.create("<source><S><D=" + Cres.get().getString("source")  + "><E=context>"));
        VFT_ACTIVE_INSTANCES.addField(FieldFormat.create("<key><S><F=N><D=" + Cres.get().getString("key") + ">"));
        VFT_ACTIVE_INSTANCES.addField(FieldFormat.create("<message><S><F=N><D=" + Cres.get().getString("message") + ">"));
        VFT_ACTIVE_INSTANCES.addField(FieldFormat.create("<trigger><S><F=N><D=" + Cres.get().getString("trigger") + ">"));
        VFT_ACTIVE_INSTANCES.addField(FieldFormat.create("<cause><S><D=" + Cres.get().getString("cause") + "><E=textarea><O=40>"));
        VFT_ACTIVE_INSTANCES.addField(FieldFormat.create("<data><T><F=N><D=" + Cres.get().getString("data") + "><O=" + DataTableFieldFormat.encodeEditorOptions(false) + ">"));
        // Field order matches getVstatus. Bindings hide the count and time fields unless
        // escalation$pending holds, and hide the reason field unless escalated is set.
        VFT_STATUS = new TableFormat(1, 1);
        VFT_STATUS.addField(FieldFormat.create("<enabled><B><D=" + Cres.get().getString("enabled")  + ">"));
        VFT_STATUS.addField(FieldFormat.create("<pendingInstanceCount><I><D=" + Lsres.get().getString("alPendingInstanceCount")  + ">"));
        VFT_STATUS.addField(FieldFormat.create("<maxPendingTime><L><F=N><D=" + Lsres.get().getString("alMaxPendingTime")  + "><E=period><O=" + 
                LongFieldFormat.encodePeriodEditorOptions(1, 4) + ">"));
        VFT_STATUS.addField(FieldFormat.create("<escalated><B><D=" + Lsres.get().getString("alEscalated")  + ">"));
        VFT_STATUS.addField(FieldFormat.create("<escalationReason><S><F=N><D=" + Lsres.get().getString("alEscalationReason")  + ">"));
        ref = "pendingInstanceCount#hidden";
        exp = "!{escalation$pending}";
        VFT_STATUS.addBinding(ref, exp);
        ref = "maxPendingTime#hidden";
        exp = "!{escalation$pending}";
        VFT_STATUS.addBinding(ref, exp);
        ref = "escalationReason#hidden";
        exp = "!{escalated}";
        VFT_STATUS.addBinding(ref, exp);
        // One row per event trigger, with a nested details table per matched context.
        VFT_EVENT_TRIGGER_STATUS = new TableFormat();
        VFT_EVENT_TRIGGER_STATUS.addField(FieldFormat.create("<trigger><I><D=" + Cres.get().getString("trigger") + ">"));
        VFT_EVENT_TRIGGER_STATUS.addField(FieldFormat.create("<active><B><D=" + Cres.get().getString("active")  + ">"));
        VFT_EVENT_TRIGGER_STATUS.addField(FieldFormat.create("<details><T><D=" + Cres.get().getString("details")  + ">"));
        VFT_EVENT_TRIGGER_STATUS_DETAILS = new TableFormat();
        VFT_EVENT_TRIGGER_STATUS_DETAILS.addField(FieldFormat.create("<context><S><D=" + Cres.get().getString("context")  + ">"));
        VFT_EVENT_TRIGGER_STATUS_DETAILS.addField(FieldFormat.create("<active><B><D=" + Cres.get().getString("active")  + ">"));
        VFT_EVENT_TRIGGER_STATUS_DETAILS.addField(FieldFormat.create("<events><I><D=" + Lsres.get().getString("alEventsInPeriod")  + ">"));
        // One row per variable trigger. Its details add a record key, the time in condition and a
        // flapping flag.
        VFT_VARIABLE_TRIGGER_STATUS = new TableFormat();
        VFT_VARIABLE_TRIGGER_STATUS.addField(FieldFormat.create("<trigger><I><D=" + Cres.get().getString("trigger") + ">"));
        VFT_VARIABLE_TRIGGER_STATUS.addField(FieldFormat.create("<active><B><D=" + Cres.get().getString("active")  + ">"));
        VFT_VARIABLE_TRIGGER_STATUS.addField(FieldFormat.create("<details><T><D=" + Cres.get().getString("details")  + ">"));
        VFT_VARIABLE_TRIGGER_STATUS_DETAILS = new TableFormat();
        VFT_VARIABLE_TRIGGER_STATUS_DETAILS.addField(FieldFormat.create("<context><S><D=" + Cres.get().getString("context")  + ">"));
        VFT_VARIABLE_TRIGGER_STATUS_DETAILS.addField(FieldFormat.create("<key><S><F=N><D=" + Cres.get().getString("key")  + ">"));
        VFT_VARIABLE_TRIGGER_STATUS_DETAILS.addField(FieldFormat.create("<active><B><D=" + Cres.get().getString("active")  + ">"));
        VFT_VARIABLE_TRIGGER_STATUS_DETAILS.addField(FieldFormat.create("<time><L><F=N><D=" + Lsres.get().getString("alTimeInCondition")  + "><E=period><O=" + 
                LongFieldFormat.encodePeriodEditorOptions(1, 4) + ">"));
        VFT_VARIABLE_TRIGGER_STATUS_DETAILS.addField(FieldFormat.create("<flapping><B><D=" + Lsres.get().getString("alFlapping")  + ">"));

        // Event carrying the alert details together with the id of the raised alert event
        EFT_ALERTNOTIFY = new TableFormat(1, 1);
        
        // Field order must match the array built in raiseAlert; alertEventId links back to the
        // stored alert event.
        EFT_ALERTNOTIFY.addField("<description><S>");
        EFT_ALERTNOTIFY.addField("<context><S>");
        EFT_ALERTNOTIFY.addField("<entity><S>");
        EFT_ALERTNOTIFY.addField("<cause><S>");
        EFT_ALERTNOTIFY.addField("<message><S><F=N>");
        EFT_ALERTNOTIFY.addField("<trigger><S><F=N>");
        EFT_ALERTNOTIFY.addField("<data><T><F=N>");
        EFT_ALERTNOTIFY.addField("<alertEventId><L>");

        // Registers two context masks for alert paths under this class's type, one described as
        // user resources and one as all resources.
        String type = ContextUtils.getTypeForClass(AlertContext.class);
        Server.getMaskRepository().registerMask(type, ContextUtils.alertContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
        Server.getMaskRepository().registerMask(type, ContextUtils.alertContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));

        // The scheduler starts with 10 core threads and is then resized to the configured count.
        // It is registered with the server thread pool manager, where it is described as alerts.
        alertsPool = new ScheduledThreadPoolExecutor(10, new NamedThreadFactory("AlertTimer"));
        alertsPool.setCorePoolSize(Server.getConfig().getExtAlertTimers());
        
        Server.getThreadPoolManager().registerPool(new ThreadPoolDescriptor(Cres.get().getString("alerts")), alertsPool);
    }
}
