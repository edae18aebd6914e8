/*
 * Defines the server's "administration" context, which carries admin permissions, binds the
 * default expression tracer to itself and fires a startup info event during setup. A static block
 * builds the record formats for action, log and email events, with field descriptions taken from
 * Cres. setupMyself registers four storage functions with observer permissions and declares log,
 * action, email and failover events. It also gives the action, email and failover events
 * processing rules with retention periods. callFstorageGet serves a range of records from a table
 * held in the server's data table registry.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.expression.util.ContextExpressionTracer;
import com.renretec.aggregate.common.expression.util.TracerManager;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.AdministrationContextConstants;
import com.renretec.aggregate.common.view.StorageHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.util.Iterator;

public class AdministrationContext extends BaseServerContext implements AdministrationContextConstants {
    private static final TableFormat EFT_ACTION;
    private static final TableFormat EFT_LOG;
    public static final TableFormat HEADERS_FORMAT;
    public static final TableFormat ATTACHMENTS_FORMAT;
    public static final TableFormat RECIPIENTS_FORMAT;
    public static final TableFormat EFT_EMAIL;

    static {
        // The action and log formats are built with bounds 1 and 1. The header, attachment,
        // recipient and email formats below use 0 and Integer.MAX_VALUE.
        EFT_ACTION = new TableFormat(1, 1);
        EFT_ACTION.addField("<user><S><F=N><D=" + Cres.get().getString("user") + ">");
        
        // The mode field offers a fixed selection of codes 0 to 4, 100 and 101, each shown with a
        // localized label.
        FieldFormat ff = FieldFormat.create("<mode><I><D=" + Cres.get().getString("mode") + ">");
        ff.addSelectionValue(Integer.valueOf(0), Cres.get().getString("normal"));
        ff.addSelectionValue(Integer.valueOf(1), Cres.get().getString("redirect"));
        ff.addSelectionValue(Integer.valueOf(2), Cres.get().getString("batch"));
        ff.addSelectionValue(Integer.valueOf(3), Cres.get().getString("test"));
        ff.addSelectionValue(Integer.valueOf(4), Cres.get().getString("headless"));
        ff.addSelectionValue(Integer.valueOf(100), Cres.get().getString("alert"));
        ff.addSelectionValue(Integer.valueOf(101), Cres.get().getString("scheduler"));
        EFT_ACTION.addField(ff);
        
        EFT_ACTION.addField("<context><S><D=" + Cres.get().getString("context") + "><E=context>");
        EFT_ACTION.addField("<name><S><F=N><D=" + Cres.get().getString("name") + ">");
        EFT_ACTION.addField("<description><S><F=N><D=" + Cres.get().getString("description") + ">");

        EFT_LOG = new TableFormat(1, 1);
        EFT_LOG.addField("<category><S><D=" + Cres.get().getString("category") + ">");
        EFT_LOG.addField("<level><S><D=" + Cres.get().getString("level") + ">");
        EFT_LOG.addField("<message><S><D=" + Cres.get().getString("message") + ">");
        EFT_LOG.addField("<cause><S><F=N><D=" + Cres.get().getString("cause") + "><E=textarea>");
        EFT_LOG.addField("<thread><S><D=" + Cres.get().getString("thread") + ">");
        EFT_LOG.addField("<location><S><D=" + Cres.get().getString("location") + ">");
        
        // HEADERS_FORMAT must be built before EFT_EMAIL, because the email headers field takes an
        // empty table of this format as its default.
        HEADERS_FORMAT = new TableFormat(0, Integer.MAX_VALUE);
        HEADERS_FORMAT.addField(FieldFormat.create("name", 'S'));
        HEADERS_FORMAT.addField(FieldFormat.create("value", 'S'));

        ATTACHMENTS_FORMAT = new TableFormat(0, Integer.MAX_VALUE);
        ATTACHMENTS_FORMAT.addField(FieldFormat.create("data", 'A'));

        RECIPIENTS_FORMAT = new TableFormat(0, Integer.MAX_VALUE);
        RECIPIENTS_FORMAT.addField(FieldFormat.create("email", 'S'));

        EFT_EMAIL = new TableFormat(0, Integer.MAX_VALUE);
        EFT_EMAIL.addField("<sender><S><D=" + Cres.get().getString("sender") + ">");
        EFT_EMAIL.addField("<subject><S><D=" + Cres.get().getString("subject") + ">");
        EFT_EMAIL.addField("<text><S><D=" + Cres.get().getString("text") + "><E=textarea>");
        // headers is the only table field in the email format given a default; attachments, to, cc
        // and bcc have none.
        FieldFormat ff1 = FieldFormat.create("headers", 'T', Cres.get().getString("mailHeaders"));
        ff1.setDefault(new SimpleDataTable(HEADERS_FORMAT));
        EFT_EMAIL.addField(ff1);
        EFT_EMAIL.addField(FieldFormat.create("attachments", 'T', Cres.get().getString("attachments")));
        EFT_EMAIL.addField(FieldFormat.create("to", 'T', Cres.get().getString("mailTo")));
        EFT_EMAIL.addField(FieldFormat.create("cc", 'T', Cres.get().getString("mailCC")));
        EFT_EMAIL.addField(FieldFormat.create("bcc", 'T', Cres.get().getString("mailBCC")));
    }

    public AdministrationContext() {
        super("administration");
    }

    @Override
    public void setupPermissions() {
        super.setupPermissions();
        // This is set after the base setup, so the admin permissions replace whatever the base
        // method assigned.
        setPermissions(ServerPermissionChecker.getAdminPermissions());
    }
 
    @Override
    public void setupMyself() throws ContextException {
        super.setupMyself();
        
        // From here on, TracerManager's default tracer is a ContextExpressionTracer on this
        // context.
        TracerManager.setDefaultTracer(new ContextExpressionTracer(this, null));

        setDescription(Lsres.get().getString("conAdministration"));
        setIconId("st_administration");

        EventHelper.fireInfoEvent(this, EventLevel.INFO, Lsres.get().getString("srvStartingServer"));
        
        // Each StorageHelper definition is cloned before its permissions change, and the clone is
        // what gets registered. The storage functions thus need only observer rights, while the
        // context itself requires admin rights.
        FunctionDefinition fd = StorageHelper.FD_STORAGE_GET.clone();
        fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
        addFunctionDefinition(fd);

        fd = StorageHelper.FD_STORAGE_UPDATE.clone();
        fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
        addFunctionDefinition(fd);

        fd = StorageHelper.FD_STORAGE_DELETE.clone();
        fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
        addFunctionDefinition(fd);

        fd = StorageHelper.FD_STORAGE_INSERT.clone();
        fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
        addFunctionDefinition(fd);

        // Events
        EventDefinition ed = new EventDefinition("log", EFT_LOG, Lsres.get().getString("srvServerLogMessages"));
        addEventDefinition(ed);

        ed = new EventDefinition("action", EFT_ACTION, Cres.get().getString("action"), "default");
        ed.setIconId("es_action");
        addEventDefinition(ed);
        
        // The rule keeps action events for 7 * 24 * 3600000 ms, which is 604,800,000 ms or seven
        // days.
        EventProcessingRule rule = new EventProcessingRule(getPath(), "action");
        rule.setPeriod(7 * 24 * 3600000L);
        Server.getEventProcessingManager().addRule(rule);
        
        // Email events
        ed = new EventDefinition("email", EFT_EMAIL, Lsres.get().getString("srvEmailMessageReceived"), "default");
        ed.setIconId("evt_email");
        addEventDefinition(ed);
        
        rule = new EventProcessingRule(getPath(), "email");
        rule.setPeriod(7 * 24 * 3600000L);
        Server.getEventProcessingManager().addRule(rule);

        // Failover event
        ed = new EventDefinition("failover", TableFormat.EMPTY_FORMAT, Lsres.get().getString("alFailoverInitiated"), "default");
        addEventDefinition(ed);
        
        rule = new EventProcessingRule(getPath(), "failover");
        // 30 * 24 * 3600000L gives 2,592,000,000 ms, or thirty days. The L suffix makes the last
        // multiplication long, since that value exceeds Integer.MAX_VALUE (2,147,483,647).
        rule.setPeriod(30 * 24 * 3600000L);
        Server.getEventProcessingManager().addRule(rule);        
    }
    
    public DataTable callFstorageGet(FunctionDefinition def, CallerController<ServerCallerData> caller, RequestController request, DataTable parameters) throws ContextException
    {
        // id selects the registered table, first is the starting record index and count is the
        // number of records wanted.
        long id = parameters.rec().getLong("id");
        int first = parameters.rec().getInt("first");
        int count = parameters.rec().getInt("count");
        
        DataTable source = Server.getDataTableRegistry().get(id);
        // result has the source's format, so records can be copied over unchanged.
        DataTable result = new SimpleDataTable(source.getFormat());
        
        if (count == 1)
        {
            // With count 1, only the record at index first is copied and the count field is fixed
            // at 1.
            result.addRecord(source.getRecord(first));
            return new SimpleDataTable(StorageHelper.FOFT_STORAGE_GET, 1,
                    result);
        } else
        {
            // Otherwise records are copied from index first onward. Example: first 5, count 3 and
            // a six-record source copies only record 5, so actualCount is 1. With count 0 the loop
            // still copies one record, because the check comes after the add and 1 >= 0 stops it.
            Iterator<DataRecord> itr = source.iterator(first);
            Integer actualCount = 0;
            
            while (itr.hasNext())
            {                
                result.addRecord(itr.next());
                
                // The counter is checked after the add, so count records are copied before the
                // loop stops, unless the source runs out first.
                if (((actualCount = actualCount + 1) >= count))
                {
                    break;
                }
            }
            
            // The count field is actualCount, or null when nothing was copied.
            return new SimpleDataTable(StorageHelper.FOFT_STORAGE_GET, actualCount == 0 ? null : actualCount, result);
        }
    }
}
