/*
 * Adds scheduled maintenance to the server: a maintenance event, a function that fires it, and a
 * create function on each jobs context that schedules firing it. Static setup builds the
 * event-generation input format and the maintenance record format, and registers builders that
 * create a maintenance alert, a history report and an event filter per user.
 * install(ContextManager) puts the event-firing function and the maintenance event on the
 * administration context, adds the matching action at the root, and registers a favourite. Each
 * maintenance created through a jobs context becomes a scheduled job running that action and joins
 * a shared "maintenance" group.
 */
package com.renretec.linkserver.plugin.context.maintenance;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.AlertEventFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ActionInputHelper;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.common.CreateAction;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.event.EventsContext;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.EventTrigger;
import com.renretec.linkserver.plugin.context.favourites.Favourite;
import com.renretec.linkserver.plugin.context.favourites.FavouriteManager;
import com.renretec.linkserver.plugin.context.filters.EventFilterContext;
import com.renretec.linkserver.plugin.context.filters.EventFilterManager;
import com.renretec.linkserver.plugin.context.jobs.JobContext;
import com.renretec.linkserver.plugin.context.jobs.JobManager;
import com.renretec.linkserver.plugin.context.jobs.JobsContext;
import com.renretec.linkserver.plugin.context.jobs.ScheduledJob;
import com.renretec.linkserver.plugin.context.reports.Report;
import com.renretec.linkserver.plugin.context.reports.ReportHelper;
import com.renretec.linkserver.plugin.context.reports.ReportManager;
import com.renretec.linkserver.plugin.context.reports.TemplatePropertiesProcessor;
import com.renretec.linkserver.util.GenerateEventFunction;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

public class MaintenanceContextPlugin extends AbstractContextPlugin implements ContextPlugin {
    private static final String MAINTENANCE = "maintenance";
    public static final String ID = "com.renretec.linkserver.plugin.context.maintenance";

    /**
     * Name of both the function and the root action that fires the event; the scheduled job refers
     * to the action by A_CREATE_MAINTENANCE_ACT, so the two constants must keep the same value.
     */
    private static final String F_CREATE_MAINTENANCE_ACT = "createMaintenanceAct";

    private static final String FUNC_CREATE_MAINTENANCE = "createMaintenance";
    private static final String FIELD_MAINTENANCE_NAME = "name";
    private static final String FIELD_MAINTENANCE_DESCRIPTION = "description";
    private static final String FIELD_MAINTENANCE_SUBJECT = "subject";
    private static final String FIELD_MAINTENANCE_REGULATIONS = "regulations";
    private static final String A_CREATE_MAINTENANCE_ACT = "createMaintenanceAct";

    private static final String ACTION_CREATE_MAINTENANCE = "createMaintenance";

    /**
     * Event name shared by the event definition, the preset input format, the alert trigger and
     * the job input; renaming it in one place breaks the link between them.
     */
    public static final String E_MAINTENANCE = "maintenance";

    public static final String ALERT_MAINTENANCE = "maintenance";

    /**
     * Shared by every call to addInMaintenanceGroup; its name is the lookup key, so each user's
     * jobs get one maintenance group rather than one per job.
     */
    private static Group maintenanceGroup = new Group(MAINTENANCE, Lres.get().getString(MAINTENANCE), true);
    
    /**
     * A clone of the generic event-generation input, so the presets in the static block below
     * change only this copy.
     */
    public static final TableFormat FIFT_CREATE_MAINTENANCE_ACT = GenerateEventFunction.FIFT_GENERATE_EVENTS.clone();

    private static final String FILTER_MAINTENANCE = "maintenanceEvents";

    static {
        // Presets context and event and hides them with the other technical fields, so a user
        // calling the function can only fire the maintenance event on the administration context.
        FIFT_CREATE_MAINTENANCE_ACT.getField("count").setHidden(true);

        FIFT_CREATE_MAINTENANCE_ACT.getField("context").setDefault("administration");
        FIFT_CREATE_MAINTENANCE_ACT.getField("context").setHidden(true);

        FIFT_CREATE_MAINTENANCE_ACT.getField("event").setDefault(E_MAINTENANCE);
        FIFT_CREATE_MAINTENANCE_ACT.getField("event").setHidden(true);

        FIFT_CREATE_MAINTENANCE_ACT.getField("level").setHidden(true);
        FIFT_CREATE_MAINTENANCE_ACT.getField("bindings").setHidden(true);
    }

    /**
     * Must stay declared above the static block that adds its fields, because static initializers
     * run in textual order.
     */
    private static final TableFormat FORMAT_MAINTENANCE = new TableFormat(1, 1);

    static {
        // Each field is a string; the subject field uses a context-mask editor and regulations a
        // text area, and the same format serves as the event's data and as the create function's
        // input.
        FieldFormat ff = FieldFormat.create("<" + FIELD_MAINTENANCE_NAME + "><S><D=" + Lres.get().getString("actName")
                + ">");
        FORMAT_MAINTENANCE.addField(ff);
        ff = FieldFormat.create("<" + FIELD_MAINTENANCE_DESCRIPTION + "><S><D=" + Lres.get().getString("actDescription")
                + ">");
        FORMAT_MAINTENANCE.addField(ff);
        FORMAT_MAINTENANCE.addField(FieldFormat.create("<" + FIELD_MAINTENANCE_SUBJECT + "><S><D=" + Lres.get().getString("subject")
                + "><E=" + "contextmask" + ">"));
        FieldFormat regulationsField = FieldFormat.create("<" + FIELD_MAINTENANCE_REGULATIONS + "><S><D=" + Lres.get().getString("regulation")
                + "><E=" + "textarea" + ">");
        FORMAT_MAINTENANCE.addField(regulationsField);

        String alertsPattern = ContextUtils.alertsContextPath("%");

        // Registers a builder that gives a user an alert on the maintenance event; build receives
        // the username the alert is created for.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, alertsPattern, ALERT_MAINTENANCE, Cres.get().getString("alert"), Lres.get().getString(MAINTENANCE), Lres.get().getString(MAINTENANCE), true) {

            @Override
            public void build(String username) throws ContextException {
                AlertManager alertManager = AlertManager.get();
                // getName and getDescription return the name and texts passed to this builder's
                // constructor, so the alert is named ALERT_MAINTENANCE.
                Alert alert = new Alert(getName(), getDescription());
                AlertContext ac = alertManager.create(username, alert);
                // Fires the alert whenever the maintenance event is raised on the administration
                // context.
                EventTrigger trigger = new EventTrigger();
                trigger.setMask("administration");
                trigger.setEvent(E_MAINTENANCE);
                alertManager.addEventTrigger(ac, trigger);
                // Turns off owner notification and switches on pending, count-based and time-based
                // escalation with fixed thresholds; these calls need the alert context returned by
                // create.
                ac.setVariableField("notifications", "notifyOwner", false, Server.getCallerController());
                ac.setVariableField("escalation", "pending", true, Server.getCallerController());
                ac.setVariableField("escalation", "numberEscalation", true, Server.getCallerController());
                ac.setVariableField("escalation", "timeEscalation", true, Server.getCallerController());
                ac.setVariableField("escalation", "timeThreshold", 86400000L, Server.getCallerController());
                ac.setVariableField("escalation", "numberThreshold", 5, Server.getCallerController());
            }
            
        });

        String reportsPattern = ContextUtils.reportsContextPath("%");

        // Registers a builder that creates a relative report listing maintenance alert history.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, reportsPattern, MAINTENANCE, Cres.get().getString("report"), Lres.get().getString(MAINTENANCE), Lres.get().getString("reportTitle"), true) {

            @Override
            public void build(String username) throws ContextException {
                try {
                    Report report = new Report(getName(), getDescription());

                    // Reads the "alert" events of the context the report runs on; '{.:}' refers to
                    // that context, which is why the report is relative.
                    String eventsFetchingReference = "{events:get('{.:}', \"alert\", null, null, null, false, null, false)}";

                    report.setExpression(MaintenanceContextPlugin.constructMaintenanceHistoryExpression(eventsFetchingReference));
                    report.setType(Report.TYPE_RELATIVE);
                    // Makes the report available only where the context type equals the
                    // AlertContext type.
                    report.setValidityExpression("{.:#type} == '" + ContextUtils.getTypeForClass(AlertContext.class) + "'");
                    report.setDefaultContext(ContextUtils.alertContextPath("admin", MAINTENANCE));
                    // Builds an empty table with the event columns plus the alert data field, so
                    // the expression at 159 can run without real events and return a table with
                    // the report's columns, which buildTemplate lays out.
                    TableFormat format = EventsContext.buildGetEventsBaseFormat();
                    format.addField(AlertEventFormat.EFT_ALERT.getField("data"));
                    DataTable source = new DataTable(format, true);
                    Evaluator ev = new Evaluator(source);
                    source = ev.evaluateToDataTable(new Expression(MaintenanceContextPlugin.constructMaintenanceHistoryExpression("{}")));
                    report.setTemplate(ReportHelper.buildTemplate(source, this.getName(), this.getDescription(), new MaintenanceHistoryTemplatePropertiesProcessor()));
                    ReportManager.get().create(username, report);
                } catch (Exception ex) {
                    // Any failure while building the report, the template included, reaches the
                    // caller as a ContextException keeping the original cause.
                    throw new ContextException(ex.getMessage(), ex);
                }
            }
        });

        String eventFiltersPattern = ContextUtils.eventFiltersContextPath("%");

        // Registers a builder that creates an event filter showing maintenance alerts.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, eventFiltersPattern, FILTER_MAINTENANCE, Cres.get().getString("efEventFilter"), Lres.get().getString(MAINTENANCE), Lres.get().getString("eventFilter"), true) {

            @Override
            public void build(String username) throws ContextException {
                EventFilterManager eventFilterManager = EventFilterManager.get();
                EventFilter filter = new EventFilter(getName(), getDescription());
                EventFilterContext fc = eventFilterManager.create(username, filter);
                // The mask is built from "users", a wildcard, "alerts" and the maintenance alert
                // name, so the rule matches that alert's events in every user's alerts.
                String mask = ContextUtils.createName(new String[] {"users", "*", "alerts", MAINTENANCE});
                EventFilterRule rule = new EventFilterRule(getDescription(), mask, "alert");
                rule.setLevel(EventLevel.INFO);
                eventFilterManager.addRule(fc, rule);

                // Hides context, event, data and level from the primary columns but keeps
                // acknowledgements; data is then shown again as an additional column.
                PrimaryVisibleFields pf = new PrimaryVisibleFields();
                pf.setContext(false);
                pf.setEvent(false);
                pf.setData(false);
                pf.setLevel(false);
                pf.setAcknowledgements(true);
                eventFilterManager.setPrimaryVisibleFields(fc, pf);
                Map<String, Boolean> fields = new LinkedHashMap<String, Boolean>();
                fields.put("data", true);
                eventFilterManager.setAdditionalVisibleFields(fc, fields);

                // Highlighting applies only to rows with no acknowledgement records, which marks
                // maintenance alerts not yet acknowledged.
                String chExpression = "records({env/acknowledgements}) == 0";
                fc.addVariableRecord("customHighlighting", Server.getCallerController(), new Object[] {mask, "alert", 2, chExpression, new Color(255,200,150)});
            }
            
        });
    }

    public MaintenanceContextPlugin() {
        super(Lres.get().getString(MAINTENANCE));
    }

    @Override
    public void install(ContextManager cm) throws ContextException, PluginException {

        // Inputs use the preset format, and the function returns an empty format.
        FunctionDefinition fd = new FunctionDefinition(F_CREATE_MAINTENANCE_ACT, FIFT_CREATE_MAINTENANCE_ACT, TableFormat.EMPTY_FORMAT, Lres.get().getString("createAct"));

        // The generic event-generation implementation does the work; with context and event preset
        // it raises the maintenance event carrying the user's data.
        fd.setImplementation(new GenerateEventFunction.GenerateImplementation());

        Server.getContextManager().get("administration", Server.getCallerController()).addFunctionDefinition(fd);

        CallFunctionAction generateAction = new CallFunctionAction(F_CREATE_MAINTENANCE_ACT, Lres.get().getString("createAct"), "administration", F_CREATE_MAINTENANCE_ACT);
        generateAction.setShowParamsDialog(true);
        generateAction.setGroup(Lsres.get().getString("acAdvancedActions"));

        // The action is added at the root but calls the function on "administration", so it must
        // be registered after the function at 211.
        Server.getContextManager().getRoot().addActionDefinition(generateAction);

        EventDefinition ev = new EventDefinition(E_MAINTENANCE, FORMAT_MAINTENANCE, Lres.get().getString(MAINTENANCE), "default");

        Server.getContextManager().get("administration", Server.getCallerController()).addEventDefinition(ev);

        createFavourites();

        // Runs after this plugin's own definitions so the base install sees them.
        super.install(cm);
    }

    @Override
    public void install(ServerContext context) throws ContextException, PluginException {
        // Only jobs contexts get the create function and action; every other context goes straight
        // to the base install.
        if (context instanceof JobsContext) {
            createMaintenanceFunctionAndAction((JobsContext) context);
        }

        super.install(context);
    }

    /**
     * Runs as the createMaintenance function: turns one maintenance record into a scheduled job
     * that fires the maintenance event with that record as data.
     */
    private static class GenerateMaintenanceImplementation implements FunctionImplementation {
        @Override
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
            try {
                // Only the first record of the parameters supplies the job name and description.
                DataRecord originRecord = parameters.rec();
                String originName = originRecord.getString(FIELD_MAINTENANCE_NAME);
                String originDescription = originRecord.getString(FIELD_MAINTENANCE_DESCRIPTION);

                // Builds the default input of the event-firing action, then replaces context,
                // event and data in its nested function input; the whole parameter table, not just
                // the name, becomes the event data when the job runs.
                DataTable input = ActionInputHelper.getActionInput("", A_CREATE_MAINTENANCE_ACT, false, null, Server.getCallerController());
                DataTable functionInput = (input.rec()).getDataTable(0);
                (functionInput.rec()).setValue("context", "administration");
                (functionInput.rec()).setValue("event", E_MAINTENANCE);
                (functionInput.rec()).setValue("data", parameters);
                (input.rec()).setValue(0, functionInput);

                // The job runs the event-firing action by name with the prepared input.
                ScheduledJob job = new ScheduledJob(originName, originDescription, "", A_CREATE_MAINTENANCE_ACT, input);

                JobManager jm = JobManager.get();
                // The job belongs to the owner of the parent of the context the function was
                // called on.
                JobContext jc = jm.create(con.getParent().getName(), job);

                // Group membership is added after the job exists, because it needs the job
                // context's path.
                addInMaintenanceGroup(jc, caller);

                // Returns null on success instead of a table.
                return null;
            } catch (Exception ex) {
                // Any failure, including a missing record or a missing jobs context, comes back as
                // a ContextException.
                throw new ContextException(ex);
            }
        }
    }

    /**
     * Adds to one jobs context a create function taking FORMAT_MAINTENANCE and a create action
     * that opens its parameter dialog.
     */
    private void createMaintenanceFunctionAndAction(JobsContext context) {
        String header = Cres.get().getString("properties") + " - " + Lres.get().getString("scheduledTitle");

        FunctionDefinition fd = new FunctionDefinition(FUNC_CREATE_MAINTENANCE, FORMAT_MAINTENANCE, TableFormat.EMPTY_FORMAT, Lres.get().getString("create"));
        fd.setImplementation(new GenerateMaintenanceImplementation());
        context.addFunctionDefinition(fd);

        CallFunctionAction addOp = new CallFunctionAction(FUNC_CREATE_MAINTENANCE, Lres.get().getString("create"), context, FUNC_CREATE_MAINTENANCE);
        addOp.setShowParamsDialog(true);
        addOp.setParamsDialogHeader(header);

        // Wraps the call action as a create action; the second argument is passed as "configure".
        CreateAction ca = new CreateAction(addOp, "configure");

        // Only manager permissions may run the create action.
        ca.setPermissions(ServerPermissionChecker.getManagerPermissions());
        context.addActionDefinition(ca);
    }

    /**
     * Adjusts the generated report template: stretches it, uses a small body font, and widens the
     * time and level columns when they exist.
     */
    private static class MaintenanceHistoryTemplatePropertiesProcessor implements TemplatePropertiesProcessor {

        @Override
        public DataTable process(DataTable properties) {
            (properties.rec()).setValue("stretch", true);
            (properties.rec()).setValue("bodyFontSize", 7);
            DataTable fields = (properties.rec()).getDataTable("fields");
            // select returns null when no field has that name, so each change is skipped if the
            // column is missing.
            DataRecord field = fields.select("name", "eCreationtime");
            if (field != null) {
                (field).setValue("width", 0.4f);
                (field).setValue("header", Cres.get().getString("time"));
            }
            field = fields.select("name", "eLevel");
            if (field != null) {
                (field).setValue("width", 0.3f);
            }
            return properties;
        }

    }

    /**
     * Keeps three columns of the events table; with "{}" it returns subtable({}, "eCreationtime",
     * "data", "eAcknowledgements"), the same column choice the report expression uses.
     */
    private static String constructMaintenanceHistoryExpression(String eventsFetchingReference) {
        return "subtable(" + eventsFetchingReference + ", \""  + "eCreationtime" + "\", \"" + "data" + "\", \"" + "eAcknowledgements" + "\")";
    }

    /**
     * Registers a builder that gives each user a favourite opening the createMaintenance function
     * in their own jobs context.
     */
    private static void createFavourites() throws ContextException {
        final FavouriteManager favouriteManager = FavouriteManager.get();
        String pattern = ContextUtils.favouritesContextPath("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, MAINTENANCE, Lsres.get().getString("favFavourite"), Lres.get().getString(MAINTENANCE), Lres.get().getString("scheduledTitle"), true) {

            @Override
            public void build(String username) throws ContextException {
                String mask = ContextUtils.jobsContextPath(username);
                Favourite fav = new Favourite(getName(), getDescription(), mask, FUNC_CREATE_MAINTENANCE);
                favouriteManager.create(username, fav);
            }
        });
    }

    /**
     * Finds the caller's jobs context and its groups, creating the maintenance group the first
     * time and reusing it afterwards, then adds the given context by path.
     */
    private static void addInMaintenanceGroup(Context context, CallerController caller) throws ContextException {
        GroupManager groupManager = GroupManager.get();
        // The jobs context is taken from the caller's username, not from the context passed in.
        JobsContext jobsContext = (JobsContext) Server.getContextManager().get(ContextUtils.jobsContextPath(caller.getUsername()), Server.getCallerController());
        GroupsContext jobsGroupsContext = groupManager.getGroupsContext(jobsContext);

        DefaultGroupContext maintenanceGroupContext = groupManager.getGroupContext(jobsGroupsContext, maintenanceGroup.getName());
        if (maintenanceGroupContext == null) {
            maintenanceGroupContext = groupManager.create(jobsGroupsContext, maintenanceGroup);
        }

        groupManager.addMember(maintenanceGroupContext, context.getPath());
    }
}
