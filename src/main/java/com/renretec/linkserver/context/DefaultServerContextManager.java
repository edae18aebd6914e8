/*
 * Manages server contexts on top of the generic context manager and runs context operations on a
 * fixed-size thread pool built in the constructor. When a context is added or removed, each
 * context plugin from the plugin director is installed on it or deinstalled from it, and then the
 * root context fires a matching event if the root defines that event. Setting the root also runs
 * the helper initialization of variable and event actions, except in test mode. Variable and event
 * actions are kept in two lists that callers add to and read. The permission checker, DAO factory
 * and plugin director are fixed at construction and only handed out.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.security.PermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.ServerPluginDirector;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation of the server context manager.
 */
public class DefaultServerContextManager<C extends ServerContext, M extends ServerContextManager> extends DefaultContextManager<ServerContext> implements ServerContextManager {
    
    public static final String POOL_THREAD_NAME_PREFIX = "ContextOperationExecutor";
    /**
     * Measured in seconds, because the constructor pairs it with TimeUnit.SECONDS.
     */
    public static final long THREAD_POOL_KEEPALIVE_TIME = 10;
    
    /**
     * The getters return these lists themselves, not copies, so readers see later additions.
     */
    private final List<EntityRelatedActionDescriptor> variableActions = new LinkedList<>();
    private final List<EntityRelatedActionDescriptor> eventActions = new LinkedList<>();

    private final PermissionChecker permissionChecker;
    private final DaoFactory daoFactory;
    private final ServerPluginDirector pluginDirector;

    public DefaultServerContextManager(PermissionChecker permissionChecker, DaoFactory daoFactory, ServerPluginDirector pluginDirector, int queueLength, int contextOperationThreads) {
        super(true, queueLength);
        this.permissionChecker = permissionChecker;
        this.daoFactory = daoFactory;
        this.pluginDirector = pluginDirector;
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past contextOperationThreads and queues extra work instead of rejecting it; with 4
        // threads and 10 tasks, 4 run and 6 wait.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(contextOperationThreads, contextOperationThreads, THREAD_POOL_KEEPALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory(POOL_THREAD_NAME_PREFIX));
        threadPool.allowCoreThreadTimeOut(true); //Allows idle contextOperationThreads to terminate after the keep-alive time
        setExecutorService(threadPool);
    }
    
    /**
     * The pool made by the constructor, so the server can register it with its pool manager.
     */
    @Override
    public synchronized ThreadPoolExecutor getExecutorService() {
        // The cast relies on the executor still being the ThreadPoolExecutor set in the
        // constructor.
        return (ThreadPoolExecutor) super.getExecutorService();
    }
    
    @Override
    public void setRoot(ServerContext newRoot){
        super.setRoot(newRoot);
        // Test runs skip the action initialization.
        if (!(Server.isTesting())) {
            EntityRelatedActionsHelper.initVariableActions();
            EntityRelatedActionsHelper.initEventActions();
        }
    }
    
    @Override
    public void contextAdded(ServerContext con){
        // The base class handles the addition first; plugins and the event follow.
        super.contextAdded(con);
        
        if (getPluginDirector() != null) {
            for (ContextPlugin plugin : getPluginDirector().getContextPlugins()){
                // Each plugin has its own try block, so one failing install is logged and the
                // remaining plugins are still installed.
                try {
                    plugin.install(con);
                } catch (Exception ex) {
                    Log.CONTEXT.error("Error installing plugin '" + plugin + "' for context: " + con.getPath(), ex);
                } 
            }
        }   
        
        // The event is fired only when a root exists and defines it, with the new context's path
        // as its single argument.
        if (getRoot() != null && getRoot().getEventDefinition("contextAdded") != null)
        {
            getRoot().fireEvent("contextAdded", new Object[]{con.getPath()});
        }
    }
    
    @Override
    public void contextRemoved(ServerContext con){
        super.contextRemoved(con);
        
        if (getPluginDirector() != null) {
            for (ContextPlugin plugin : getPluginDirector().getContextPlugins()){
                // As in contextAdded, one failing deinstall is logged and does not stop the
                // others.
                try {
                    plugin.deinstall(con);
                } catch (Exception ex) {
                    Log.CONTEXT.error("Error deinstalling plugin '" + plugin + "' for context: " + con.getPath(), ex);
                } 
            }
        }   
        
        if (getRoot() != null && getRoot().getEventDefinition("contextRemoved") != null)
        {
            getRoot().fireEvent("contextRemoved", new Object[]{con.getPath()});
        }
    }
    
    /**
     * Unlike addition and removal, an info change touches no plugins and only forwards the event.
     */
    @Override
    public void contextInfoChanged(ServerContext con){
        super.contextInfoChanged(con);
        
        if (getRoot() != null && getRoot().getEventDefinition("contextInfoChanged") != null)
        {
            getRoot().fireEvent("contextInfoChanged", new Object[]{con.getPath()});
        }
    }
    
    @Override
    public void addVariableAction(EntityRelatedActionDescriptor action) {
        // No duplicate check is made; actions stay in the order they were added.
        variableActions.add(action);
    }

    @Override
    public void addEventAction(EntityRelatedActionDescriptor action) {
        eventActions.add(action);
    }
    
    @Override
    public List<EntityRelatedActionDescriptor> getVariableActions() {
        return variableActions;
    }

    @Override
    public List<EntityRelatedActionDescriptor> getEventActions() {
        return eventActions;
    }

    public PermissionChecker getPermissionChecker() {
        return permissionChecker;
    }

    @Override
    public DaoFactory getDaoFactory() {
        return daoFactory;
    }

    @Override
    public ServerPluginDirector getPluginDirector() {
        return pluginDirector;
    }
}
