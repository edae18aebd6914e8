/*
 * Runs the distributed-architecture plugin, which publishes three writable variables (config,
 * providers, consumers) and two read-only status tables in a global configuration context, and
 * runs peer connections from those values. Providers and consumers each have an incoming side, an
 * SSL socket server thread on a configured port, and an outgoing side, one thread per configured
 * peer held in a ThreadManager. globalInit builds a mount context, the variables and the incoming
 * server threads without starting anything. globalStart launches the outgoing threads and then
 * binds and starts the incoming servers, and globalStop shuts all four sides down. Setters on the
 * writable variables stop and rebuild the affected threads so a new value takes effect
 * immediately, and the status getters read the live threads back into tables.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.util.ThreadManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.communication.SslSocketServerThread;
import com.renretec.linkserver.context.BaseServerContext;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DistributedContextPlugin extends AbstractContextPlugin
{
    public static final String LOG = "ag.context.distributed";
    
    /**
     * Names of the variables published in the global configuration context. The first three are
     * writable; the two status variables are computed by getters.
     */
    public static final String V_CONFIG = "config";
    public static final String V_PROVIDERS = "providers";
    public static final String V_CONSUMERS = "consumers";
    public static final String V_PROVIDERS_STATUS = "providersStatus";
    public static final String V_CONSUMERS_STATUS = "consumersStatus";
    
    public static final String F_PEER_INFO = "peerInfo";
    
    /**
     * Group name shared by both status variables and the status action, so the action shows
     * exactly those two tables.
     */
    private static final String A_STATUS = "status";
    
    public static final String VF_CONFIG_COMMAND_TIMEOUT = "commandTimeout";
    public static final String VF_CONFIG_PROVIDERS_PORT = "providersPort";
    public static final String VF_CONFIG_CONSUMERS_PORT = "consumersPort";
    
    private static final String VF_PROVIDERS_STATUS_NAME = "name";
    private static final String VF_PROVIDERS_STATUS_CONNECTION_TYPE = "connectionType";
    private static final String VF_PROVIDERS_STATUS_ACTIVE = "active";
    private static final String VF_PROVIDERS_STATUS_CONNECTED = "connected";
    private static final String VF_PROVIDERS_STATUS_ADDRESS = "address";
    private static final String VF_PROVIDERS_STATUS_STATISTICS = "statistics";
    
    private static final String VF_CONSUMERS_STATUS_NAME = "name";
    private static final String VF_CONSUMERS_STATUS_CONNECTION_TYPE = "connectionType";
    private static final String VF_CONSUMERS_STATUS_ACTIVE = "active";
    private static final String VF_CONSUMERS_STATUS_ADDRESS = "address";
    
    public static final String FOF_PEER_INFO_NAME = "name";
    
    /**
     * Defaults embedded into the config format below: provider peers connect to 6430, consumer
     * peers to 6420, and the command timeout starts at 20000.
     */
    public static final int PROVIDER_CONNECTION_PORT = 6430;
    public static final int CONSUMER_CONNECTION_PORT = 6420;
    public static final long DEFAULT_TIMEOUT = 20000;
    
    /**
     * The config table is later read through rec() as one record holding both ports and the
     * timeout, so every reader sees the same single row.
     */
    private static final TableFormat VFT_CONFIG = new TableFormat(1, 1);
    static
    {
        FieldFormat ff;
        
        ff = FieldFormat.create("<" + VF_CONFIG_PROVIDERS_PORT + "><I><A=" + PROVIDER_CONNECTION_PORT + "><D=" + Lres.get().getString("providersPort") + ">");
        // Both port fields carry the platform's port validator, so an out-of-range port is
        // rejected when the config is set, before any thread is rebuilt.
        ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
        VFT_CONFIG.addField(ff);
        
        ff = FieldFormat.create("<" + VF_CONFIG_CONSUMERS_PORT + "><I><A=" + CONSUMER_CONNECTION_PORT + "><D=" + Lres.get().getString("consumersPort") + ">");
        ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
        VFT_CONFIG.addField(ff);
        
        // The timeout is declared as a long field with a period editor, unlike the two integer
        // ports, and is read with getLong everywhere.
        VFT_CONFIG.addField("<" + VF_CONFIG_COMMAND_TIMEOUT + "><L><A=" + DEFAULT_TIMEOUT + "><D=" + Lres.get().getString("commandTimeout") + "><E=" + "period" + ">");
    }
    
    /**
     * Column order here must match the order of the add calls in providersStatusGetter: name,
     * connectionType, active, connected, address, statistics.
     */
    private static final TableFormat VFT_PROVIDERS_STATUS = new TableFormat();
    static
    {
        FieldFormat ff;
        
        VFT_PROVIDERS_STATUS.addField("<" + VF_PROVIDERS_STATUS_NAME + "><S><D=" + Cres.get().getString("name") + ">");
        ff = FieldFormat.create("<" + VF_PROVIDERS_STATUS_CONNECTION_TYPE + "><I><A=0><D=" + Lres.get().getString("connectionType") + ">");
        // Codes 0 and 1 are the same values Provider.getConnectionType returns and that the
        // thread-creation code filters on, so 0 is incoming and 1 is outgoing.
        ff.addSelectionValue(0, Lres.get().getString("connectionIncoming"));
        ff.addSelectionValue(1, Lres.get().getString("connectionOutgoing"));
        VFT_PROVIDERS_STATUS.addField(ff);
        VFT_PROVIDERS_STATUS.addField("<" + VF_PROVIDERS_STATUS_ACTIVE + "><B><F=N><D=" + Cres.get().getString("active") + ">");
        VFT_PROVIDERS_STATUS.addField("<" + VF_PROVIDERS_STATUS_CONNECTED + "><B><F=N><D=" + Cres.get().getString("connected") + ">");
        VFT_PROVIDERS_STATUS.addField("<" + VF_PROVIDERS_STATUS_ADDRESS + "><S><F=N><D=" + Cres.get().getString("address") + ">");
        VFT_PROVIDERS_STATUS.addField("<" + VF_PROVIDERS_STATUS_STATISTICS + "><T><F=N><D=" + Cres.get().getString("statistics") + ">");
    }
    
    /**
     * Consumer status has only four columns (no connected flag or statistics), matching the four
     * add calls in consumersStatusGetter.
     */
    private static final TableFormat VFT_CONSUMERS_STATUS = new TableFormat();
    static
    {
        FieldFormat ff;
        
        VFT_CONSUMERS_STATUS.addField("<" + VF_CONSUMERS_STATUS_NAME + "><S><F=N><D=" + Cres.get().getString("name") + ">");
        ff = FieldFormat.create("<" + VF_CONSUMERS_STATUS_CONNECTION_TYPE + "><I><A=0><D=" + Lres.get().getString("connectionType") + ">");
        ff.addSelectionValue(0, Lres.get().getString("connectionIncoming"));
        ff.addSelectionValue(1, Lres.get().getString("connectionOutgoing"));
        VFT_CONSUMERS_STATUS.addField(ff);
        VFT_CONSUMERS_STATUS.addField("<" + VF_CONSUMERS_STATUS_ACTIVE + "><B><F=N><D=" + Cres.get().getString("active") + ">");
        VFT_CONSUMERS_STATUS.addField("<" + VF_CONSUMERS_STATUS_ADDRESS + "><S><F=N><D=" + Cres.get().getString("address") + ">");
    }
    
    public static final TableFormat FOFT_PEER_INFO = new TableFormat(1, 1);
    static
    {
        FOFT_PEER_INFO.addField("<" + FOF_PEER_INFO_NAME + "><S>");
    }
    
    /**
     * Incoming server threads are not final because each config, providers or consumers change
     * replaces them with new instances after the old ones are shut down.
     */
    private SslSocketServerThread<IncomingProviderThread> incomingProvidersServerThread;
    private SslSocketServerThread<IncomingConsumerThread> incomingConsumersServerThread;
    // Outgoing provider connection threads
    private final ThreadManager<OutgoingProviderThread> outgoingProviderThreadManager = new ThreadManager<OutgoingProviderThread>();
    // Outgoing consumer connection threads
    private final ThreadManager<OutgoingConsumerThread> outgoingConsumerThreadManager = new ThreadManager<OutgoingConsumerThread>();
    
    public DistributedContextPlugin()
    {
        super(Lres.get().getString("distributedArchitecture"));
    }
    
    /**
     * Runs once at plugin setup, before globalStart; any failure, including a port or config read
     * error, is rethrown as a PluginException.
     */
    @Override
    public void globalInit(Context rootContext) throws PluginException 
    {
        try
        {
            BaseServerContext primaryMountPoint = new BaseServerContext("mount");
            primaryMountPoint.setDescription(Lres.get().getString("mount"));
            rootContext.addChild(primaryMountPoint);
            
            // Each writable variable gets a custom setter that restarts the matching connections,
            // while the two status variables get getters instead and are placed in the status
            // group.
            VariableDefinition config = new VariableDefinition(V_CONFIG, VFT_CONFIG, true, true, Cres.get().getString("configuration"), "default");
            config.setSetter(configSetter);
            config.setHelpId("ls_distributed_config");
            VariableDefinition providers = new VariableDefinition(V_PROVIDERS, Provider.FORMAT, true, true, Lres.get().getString("providers"), "default");
            providers.setSetter(providersSetter);
            providers.setHelpId("ls_distributed_providers_config");
            VariableDefinition consumers = new VariableDefinition(V_CONSUMERS, Consumer.FORMAT, true, true, Lres.get().getString("consumers"), "default");
            consumers.setSetter(consumersSetter);
            consumers.setHelpId("ls_distributed_consumers_config");
            VariableDefinition providersStatus = new VariableDefinition(V_PROVIDERS_STATUS, VFT_PROVIDERS_STATUS, true, false, Lres.get().getString("providers"), A_STATUS);
            providersStatus.setGetter(providersStatusGetter);
            providersStatus.setHelpId("ls_distributed_status");
            VariableDefinition consumersStatus = new VariableDefinition(V_CONSUMERS_STATUS, VFT_CONSUMERS_STATUS, true, false, Lres.get().getString("consumers"), A_STATUS);
            consumersStatus.setGetter(consumersStatusGetter);
            consumersStatus.setHelpId("ls_distributed_status");

            Context configContext = createGlobalConfigContext(rootContext, false, new VariableDefinition[]
            {
                    config, providers, consumers, providersStatus, consumersStatus
            });

            // The status action opens the A_STATUS group of the config context, which holds only
            // the providersStatus and consumersStatus tables.
            EditPropertiesAction statusOp = new EditPropertiesAction("status", Cres.get().getString("status") + " - " + getDescription(), Lsres.get().getString("conViewStatus"), configContext, A_STATUS);
            statusOp.setIconId("cm_status");
            statusOp.setIndex(-100);
            configContext.addActionDefinition(statusOp);

            // This must follow createGlobalConfigContext because it reads the providers and config
            // variables from that context. It only constructs the server threads; binding to ports
            // happens later in globalStart.
            createIncomingThreads(); // creating incoming threads
        } catch (Exception ex)
        {
            throw new PluginException(ex);
        }
    }
    
    /**
     * Outgoing threads start before the incoming servers bind, so a bind failure on a busy port
     * still leaves the outgoing connections running when the PluginException is thrown.
     */
    @Override
    public void globalStart() throws PluginException
    {
        try
        {
            // The full provider list is passed; startOutgoingProviders itself skips entries whose
            // connection type is 0 (incoming).
            List<Provider> providerList = DataTableConversion.beansFromTable(getGlobalConfigContext().getVariable(V_PROVIDERS, Server.getCallerController()), Provider.class, Provider.FORMAT, true);
            startOutgoingProviders(providerList); // server creating outgoing provider threads. It will try to establish provider connections according to configuration.
            List<Consumer> consumerList = DataTableConversion.beansFromTable(getGlobalConfigContext().getVariable(V_CONSUMERS, Server.getCallerController()), Consumer.class, Consumer.FORMAT, true);
            startOutgoingConsumers(consumerList);  // server creating outgoing consumer threads. It will try to establish consumer connections according to configuration.
            startIncomingProvidersThread(); // starting incoming provider threads
            startIncomingConsumersThread(); // starting incoming consumer threads
        } catch (Exception ex)
        {
            throw new PluginException(ex.getMessage(), ex);
        }
    }

    /**
     * Consumers are shut down before providers, each with the outgoing side first; every stop
     * method tolerates a server thread that was never created.
     */
    @Override
    public void globalStop() throws PluginException
    {
        stopOutgoingConsumers();
        stopIncomingConsumers();
        stopOutgoingProviders();
        stopIncomingProviders();
    }
    
    /**
     * Applies a new config by restarting every connection, since ports and timeout are read only
     * when threads are created.
     */
    private final VariableSetter configSetter = new VariableSetter()
    {
        @Override
        public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
        {
            try
            {
                ((AbstractContext) con).executeDefaultSetter(def.getName(), caller, value);
                // The value is stored first, so createIncomingThreads and globalStart read the new
                // ports and timeout. Fresh server threads are built because globalStop shut the
                // old ones down. Returns true after storing the value itself, whereas the
                // providers and consumers setters return false without storing it.
                globalStop();
                createIncomingThreads();
                globalStart();
                return true;
            } catch (Exception ex)
            {
                throw new ContextException(ex);
            }
        }
    };

    private final VariableSetter providersSetter = new VariableSetter()
    {
        @Override
        public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
        {
            // As we set providers it is necessary to check mount points which was set in providers
            List<Provider> providers = DataTableConversion.beansFromTable(value, Provider.class, Provider.FORMAT, true);
            // Every mount point of every provider is validated before any thread is stopped, so a
            // rejected value leaves the running connections untouched.
            for (Provider provider : providers)
            {
                for (MountPoint mountPoint : provider.getMountPoints())
                {
                    // To check is target context distributed it is necessary to get context
                    Context mountPointContext = con.get(mountPoint.getLocalPath(), con.getContextManager().getCallerController());
                    // The local path must resolve to an existing context.
                    if (mountPointContext == null)
                    {
                        throw new ContextException(Cres.get().getString("conNotAvail") + mountPoint.getLocalPath());
                    }
                    // A distributed context cannot host another mount point.
                    if (mountPointContext.isDistributed())
                    {
                        throw new ContextException(Lres.get().getString("cannotBeMountPoint") + mountPoint.getLocalPath());
                    }
                    // A child named after the provider is accepted only if it is itself
                    // distributed; a local child with that name is reported as a conflict.
                    Context mountRoot = mountPointContext.getChild(provider.getName(), con.getContextManager().getCallerController());
                    // An existing distributed child with the provider's name is accepted, a local one is a conflict
                    if (mountRoot != null && !mountRoot.isDistributed())
                    {
                        throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), provider.getName(), mountPoint.getLocalPath()));
                    }
                }
            }
            try
            {
                // The restart uses the list parsed from the new value because this setter does not
                // store it, so V_PROVIDERS may still hold the old list. Only provider threads are
                // touched; consumer connections keep running.
                stopOutgoingProviders();
                stopIncomingProviders();
                createIncomingProvidersThread(providers);
                startOutgoingProviders(providers);
                startIncomingProvidersThread();
                return false;
            } catch (IOException ex)
            {
                throw new ContextException(ex.getMessage(), ex);
            }
        }
    };

    /**
     * No validation is done for consumers. The incoming consumers server is rebuilt without the
     * list, since only the outgoing threads are built from configured consumers.
     */
    private final VariableSetter consumersSetter = new VariableSetter()
    {
        @Override
        public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
        {
            List<Consumer> consumers = DataTableConversion.beansFromTable(value, Consumer.class, Consumer.FORMAT, true);
            try
            {
                stopOutgoingConsumers();
                stopIncomingConsumers();
                createIncomingConsumersThread();
                startOutgoingConsumers(consumers);
                startIncomingConsumersThread();
                return false;
            } catch (IOException ex)
            {
                throw new ContextException(ex.getMessage(), ex);
            }
        }
    };

    /**
     * Builds one row per provider connection: incoming connections first with type 0, then
     * outgoing connections with type 1. It relies on incomingProvidersServerThread having been
     * created in globalInit.
     */
    private final VariableGetter providersStatusGetter = new VariableGetter()
    {
        @Override
        public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
        {
            DataTable res = new DataTable(def.getFormat());
            // First we put data about incoming connections into table
            for (IncomingProviderThread thread : incomingProvidersServerThread.getThreadManager())
            {
                IncomingProviderController controller = thread.getController();
                // Threads without a controller, or whose controller has no provider yet, are left
                // out of the table rather than shown with empty fields.
                if (controller == null || controller.getProvider() == null)
                {
                    continue;
                }
                DataRecord rec = res.addRecord();
                rec.addString(controller.getProvider().getName());
                rec.addInt(0);
                // active is whether the thread is still running, while connected below comes from
                // the controller's login state.
                rec.addBoolean(thread.isAlive());
                rec.addBoolean(controller.isLoggedIn());
                rec.addString(controller.getAddress());
                // Statistics are converted to a nested table, or left null when the controller has
                // none.
                rec.addDataTable(controller.getStatistics() != null ? controller.getStatistics().toDataTable() : null);
            }
            // Then put data about outgoing connections into table
            for (OutgoingProviderThread thread : outgoingProviderThreadManager)
            {
                OutgoingProviderController controller = thread.getController();
                if (controller == null || controller.getProvider() == null)
                {
                    continue;
                }
                DataRecord rec = res.addRecord();
                rec.addString(controller.getProvider().getName());
                rec.addInt(1);
                rec.addBoolean(thread.isAlive());
                rec.addBoolean(controller.isLoggedIn());
                rec.addString(controller.getAddress());
                rec.addDataTable(controller.getStatistics() != null ? controller.getStatistics().toDataTable() : null);

            }
            return res;
        }
    };

    /**
     * Builds one row per consumer connection in the same order: incoming with type 0, then
     * outgoing with type 1.
     */
    private final VariableGetter consumersStatusGetter = new VariableGetter()
    {
        @Override
        public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
        {
            DataTable res = new DataTable(def.getFormat());
            // First we put data about incoming connections into table
            for (IncomingConsumerThread thread : incomingConsumersServerThread.getThreadManager())
            {
                IncomingConsumerController controller = thread.getController();
                // Incoming rows need no consumer object because their name column is always null,
                // so only a missing controller causes a skip.
                if (controller == null)
                {
                    continue;
                }
                DataRecord rec = res.addRecord();
                rec.addString(null); // Incoming consumer has no name, so null is passed
                rec.addInt(0);
                rec.addBoolean(thread.isAlive());
                rec.addString(controller.getAddress());
            }
            // Then put data about outgoing connections into table
            for (OutgoingConsumerThread thread : outgoingConsumerThreadManager)
            {
                OutgoingConsumerController controller = thread.getController();
                if (controller == null || controller.getConsumer() == null)
                {
                    continue;
                }
                DataRecord rec = res.addRecord();
                rec.addString(controller.getConsumer().getName()); // Client consumer has a name, so it is passed
                rec.addInt(1);
                rec.addBoolean(thread.isAlive());
                rec.addString(controller.getAddress());
            }
            return res;
        }
    };

    /**
     * Initialization of incoming server threads for consumers and providers
     * 
     * @throws DataTableException
     * @throws IOException
     * @throws ContextException
     */
    private void createIncomingThreads() throws DataTableException, ContextException, IOException
    {
        // Uses the stored providers variable, unlike providersSetter, which passes its freshly
        // parsed list directly to createIncomingProvidersThread.
        List<Provider> providerList = DataTableConversion.beansFromTable(getGlobalConfigContext().getVariable(V_PROVIDERS, Server.getCallerController()), Provider.class, Provider.FORMAT, true);
        createIncomingProvidersThread(providerList);
        createIncomingConsumersThread();
    }

    private void createIncomingConsumersThread() throws ContextException, IOException
    {
        // Only the port is needed; the incoming consumers server is not given a command timeout or
        // a peer list.
        int consumersPort = getGlobalConfigContext().getVariable(V_CONFIG, Server.getCallerController()).rec().getInt(VF_CONFIG_CONSUMERS_PORT);
        incomingConsumersServerThread = new IncomingConsumersThread(consumersPort);
    }

    private void createIncomingProvidersThread(List<Provider> providerList) throws ContextException, IOException
    {
        // Port and timeout come from the single config record read at this moment, so changing
        // them requires rebuilding the thread.
        DataRecord configRecord = getGlobalConfigContext().getVariable(V_CONFIG, Server.getCallerController()).rec();
        int providersPort = configRecord.getInt(VF_CONFIG_PROVIDERS_PORT);
        long commandTimeout = configRecord.getLong(VF_CONFIG_COMMAND_TIMEOUT);
        // The list is copied before filtering, so removing outgoing entries never alters the
        // caller's list, which startOutgoingProviders may still iterate.
        List<Provider> incomingProviders = new LinkedList<Provider>(providerList);
        Iterator<Provider> iterator = incomingProviders.iterator();
        while (iterator.hasNext())
        {
            Provider provider = iterator.next();
            // Only incoming providers are kept. For example, providers A(0), B(1) and C(0) give
            // this server A and C, while startOutgoingProviders opens a thread only for B.
            if (provider.getConnectionType() == 1) // outgoing
            {
                iterator.remove();
            }
        }
        incomingProvidersServerThread = new IncomingProvidersThread(incomingProviders, providersPort, commandTimeout);
    }

    /**
     * Starters for incoming and outgoing provider and consumer connection threads
     * 
     * @throws IOException
     */
    private void startIncomingConsumersThread() throws IOException
    {
        // bind comes before start so that a busy or invalid port raises an IOException to the
        // caller before the thread begins running.
        incomingConsumersServerThread.bind();
        incomingConsumersServerThread.start();
    }

    private void startIncomingProvidersThread() throws IOException
    {
        incomingProvidersServerThread.bind();
        incomingProvidersServerThread.start();
    }

    private void startOutgoingConsumers(List<Consumer> consumerList) throws ContextException, DataTableException, IOException
    {
        // The timeout is read once and shared by every outgoing consumer thread started in this
        // call.
        long timeout = getGlobalConfigContext().getVariable(V_CONFIG, Server.getCallerController()).rec().getLong(VF_CONFIG_COMMAND_TIMEOUT);
        for (Consumer consumer : consumerList)
        {
            // The long timeout is narrowed to int for the consumer thread; the default 20000
            // passes through unchanged.
            OutgoingConsumerThread oct = new OutgoingConsumerThread(outgoingConsumerThreadManager, consumer, Long.valueOf(timeout).intValue());
            oct.start();
        }
    }

    /**
     * Each outgoing provider gets its own thread, registered in the shared manager so that
     * stopOutgoingProviders and the status getter can reach it.
     */
    private void startOutgoingProviders(List<Provider> providerList) throws IOException, ContextException
    {
        long timeout = getGlobalConfigContext().getVariable(V_CONFIG, Server.getCallerController()).rec().getLong(VF_CONFIG_COMMAND_TIMEOUT);
        List<Provider> incomingProviders = new LinkedList<Provider>();
        for (Provider provider : providerList)
        {
            // Incoming providers are served by the incoming providers server thread, so no
            // outgoing thread is started for them.
            if (provider.getConnectionType() == 0) // incoming
            {
                incomingProviders.add(provider);
                continue;
            }
            // Unlike the consumer case, the provider thread receives the timeout as a long.
            OutgoingProviderThread opt = new OutgoingProviderThread(outgoingProviderThreadManager, provider, timeout);
            opt.start();
        }
    }

    /**
     * Shutting down server activity
     */
    private void stopIncomingProviders()
    {
        // The server thread is null only if createIncomingThreads has not yet run, for example
        // when globalInit failed before reaching it.
        if (incomingProvidersServerThread != null)
        {
            incomingProvidersServerThread.shutdown();
        }
    }

    private void stopOutgoingProviders()
    {
        if (outgoingProviderThreadManager != null)
        {
            outgoingProviderThreadManager.stop();
        }
    }

    private void stopIncomingConsumers()
    {
        if (incomingConsumersServerThread != null)
        {
            incomingConsumersServerThread.shutdown();
        }
    }

    private void stopOutgoingConsumers()
    {
        if (outgoingConsumerThreadManager != null)
        {
            outgoingConsumerThreadManager.stop();
        }
    }

    /**
     * Returns the server thread currently in use; the instance is replaced each time the config or
     * providers variable is set, so a previously returned reference can be outdated.
     */
    protected SslSocketServerThread<IncomingProviderThread> getIncomingProvidersServerThread()
    {
        return incomingProvidersServerThread;
    }

    /**
     * Returns the current incoming consumers server, which is replaced whenever the config or
     * consumers variable is set.
     */
    protected SslSocketServerThread<IncomingConsumerThread> getIncomingConsumersServerThread()
    {
        return incomingConsumersServerThread;
    }
}
