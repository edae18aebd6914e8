/*
 * Installs this context into every server context that its validity expression selects, and
 * uninstalls it where the expression stops holding. Subclasses supply the expression, the event
 * rules that trigger rechecks, and the install and uninstall actions. start evaluates the
 * expression over the whole tree and registers listeners for added and removed contexts and for
 * the rule events; stop and destroy undo this. The installations map holds one lock per target
 * path: performInstall claims the path with putIfAbsent before calling install, and
 * performUninstall drops it after uninstall, so its keys are what the validity variable reports.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextVisitor;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.InstallableContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public abstract class InstallableContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildContext<C, M> implements InstallableContextConstants
{
    /**
     * Format of the validity variable: a single string field named context, edited with the
     * context editor, holding one target path per record.
     */
    public static TableFormat VFT_VALIDITY = new TableFormat();
    
    static
    {
        VFT_VALIDITY.addField(FieldFormat.create("context", 'S').setEditor("context")); 
    }

    /**
     * Added in setupMyself under the status group; getVvalidity builds a table in this format from
     * the installed paths.
     */
    private static final VariableDefinition VD_VALIDITY = new VariableDefinition("validity", VFT_VALIDITY, true, false, Lsres.get().getString("conValidity"), "status");
    
    /**
     * Falls back to Log.CONTEXT when the constructor receives null.
     */
    private final Logger installationLogger;
    /**
     * May be null; it is the caller used both for target evaluation and for the lookups in
     * getTargetContexts.
     */
    private final CallerController callerController;

    // Key is valid context, value is installation lock
    private final Map<String, Lock> installations;
    
    /**
     * A null or blank result selects no targets.
     */
    protected abstract Expression getCurrentValidityExpression();
    /**
     * Mask and event pairs whose events trigger a recheck of one target; null counts as no rules.
     */
    abstract protected List<ValidityListenerInfo> getCurrentValidityListeners();

    /**
     * Runs with the target's lock held, and updateDescription calls it again on targets that are
     * already installed.
     */
    abstract protected void install(ServerContext target) throws ContextException;
    /**
     * removeData receives the onDestroy flag that performUninstall is given.
     */
    abstract protected void uninstall(ServerContext target, boolean removeData) throws ContextException;
    
    @Override
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        addVariableDefinition(VD_VALIDITY);
    }
    
    @Override
    public void start()
    {
        super.start();
        
        // Listeners are added only when the root defines these events; stop removes them either
        // way.
        if (getRoot().getEventDefinition("contextAdded") != null)
            getRoot().addEventListener("contextAdded", contextAddedListener);
        if (getRoot().getEventDefinition("contextRemoved") != null)
            getRoot().addEventListener("contextRemoved", contextRemovedListener);

        try
        {
            // A null old expression leaves the old set empty, so every current target is installed
            // and nothing is uninstalled; on failure the error is logged and listeners are still
            // registered.
            updateValidityExpression(getCurrentValidityExpression(), null);
        } catch (ContextException ex)
        {
            installationLogger.error("Error starting context " + getPath(), ex);
        }
        updateValidityListeners(getCurrentValidityListeners(), null);
    }

    @Override
    public void stop()
    {
        getRoot().removeEventListener("contextAdded", contextAddedListener);
        getRoot().removeEventListener("contextRemoved", contextRemovedListener);
        
        super.stop();
    }

    @Override
    public void destroy(boolean moving)
    {
        try
        {
            // When moving, installations and listeners are kept, and move re-evaluates after the
            // path change.
            if (!moving)
            {
                // With no new expression the new set is empty, so every current target is
                // uninstalled with removeData true.
                updateValidityExpression(null, getCurrentValidityExpression(), true);
                List<ValidityListenerInfo> validityListenerInfoList = getCurrentValidityListeners();
                if (validityListenerInfoList != null)
                {
                    for (ValidityListenerInfo vli : validityListenerInfoList)
                        getContextManager().removeMaskEventListener(vli.getMask(), vli.getEvent(), validityListener);
                }
            }
        } catch (ContextException ex)
        {
            // Wrapped as unchecked because destroy declares no checked exception.
            throw new IllegalStateException(ex.getMessage(), ex);
        }

        super.destroy(moving);
    }

    @Override
    public void move(C newParent, String newName) throws ContextException
    {
        super.move(newParent, newName);
        // Because the old set is empty, no target is uninstalled here, and targets already in
        // installations are skipped by performInstall.
        updateValidityExpression(getCurrentValidityExpression(), null); // Update so that we could reinstall ourselves under new path if need be
    }
    
    public CallerController getCallerController()
    {
        return callerController;
    }
    
    protected Set<C> getTargetContexts() throws ContextException
    {
        return getTargetContexts(getCurrentValidityExpression());
    }
    
    /**
     * Walks the whole tree from the root and keeps each context for which the expression, with
     * that context as default, yields Boolean true. The one resolver is shared across visits, so
     * only the default context changes between evaluations.
     */
    protected Set<C> getTargetContexts(Expression validityExpression) throws ContextException
    {
        if (validityExpression == null || validityExpression.getText().trim().isEmpty())
            return Collections.emptySet();

        final Set<C> list = new HashSet<>();
        final Evaluator evaluator = new Evaluator(new DefaultReferenceResolver());
        evaluator.getDefaultResolver().setContextManager(getContextManager());
        evaluator.getDefaultResolver().setCallerController(callerController);
        
        getRoot().accept(new DefaultContextVisitor()
        {
            @Override
            public void visit(Context context)
            {
                ReferenceResolver defaultResolver = evaluator.getDefaultResolver();
                // Without a caller, contexts under "users_groups" are looked up with the manager's caller
                boolean shouldRaisePermissions = (defaultResolver.getCallerController() == null && ((ServerContext) InstallableContext.this.getParent()).getPath().equals("users_groups"));
                CallerController caller = shouldRaisePermissions ? ((ServerContextManager) InstallableContext.this.getContextManager()).getCallerController() : defaultResolver.getCallerController();

                Context available = defaultResolver.getContextManager().get(context.getPath(), caller);
                if (available == null) // Skip contexts unavailable to the caller
                    return;

                // Relative references in the expression resolve against the visited context, so
                // this must be set before evaluating.
                defaultResolver.setDefaultContext(context);

                Object result;
                try
                {
                    result = evaluator.evaluate(validityExpression);
                } catch (Exception ex)
                {
                    // An evaluation failure counts as not matching, so one bad context does not
                    // abort the walk.
                    result = false;
                }

                // Null, non-Boolean and false results all leave the context out.
                if (result != null && (result instanceof Boolean) && (Boolean) result)
                    list.add((C) context);
            }
        });

        return list;
    }
    
    /**
     * Neither throws nor logs, though an evaluation exception still fires the warning info event.
     */
    protected boolean isValidFor(Context context)
    {
        return shouldBeInstalledTo(context, getCurrentValidityExpression(), false, false);
    }

    /**
     * Distributed contexts are rejected unless a subclass returns true here.
     */
    protected boolean allowValidityForRemoteContexts()
    {
        return false;
    }

    /**
     * Tells whether this context or context template should be installed to particular context based on current server context hierarchy.
     * 
     * @param returnErrors
     *            If true, evaluation errors and non-boolean results are thrown as ContextRuntimeException.
     * @param logErrors
     *            If true, non-boolean results are logged.
     */
    protected boolean shouldBeInstalledTo(Context context, Expression validityExpression, boolean returnErrors, boolean logErrors)
    {
        // A stopped context reports no targets, so event-driven rechecks do nothing.
        if (isStopped())
            return false;
        
        if (context.isDistributed() && !allowValidityForRemoteContexts())
            return false;

        if (validityExpression == null || validityExpression.getText().length() == 0)
            return false;

        // Uses the global server manager with the target as default context and this context's
        // caller.
        ContextManager manager = (ContextManager) Server.getContextManager();
        Evaluator evaluator = new Evaluator(manager, context, null, callerController);
        Object result = null;

        try
        {
            result = evaluator.evaluate(validityExpression);
        } catch (Exception ex)
        {
            if (returnErrors)
                throw new ContextRuntimeException(MessageFormat.format(Lsres.get().getString("conErrEvaluatingValidityExpr"), getPath()) + ex.getMessage(), ex);

            // Without returnErrors, a failure becomes a WARNING info event on this context whether
            // or not logErrors is set.
            DataTable eventData = new SimpleDataTable(getEventDefinition("info").getFormat(), new Object[] { ex.getMessage() });
            fireEvent("info", EventLevel.WARNING, getCallerController(), eventData);
            return false;
        }

        // A null or non-Boolean result is thrown with returnErrors, otherwise logged only with
        // logErrors, and always yields false.
        if (result == null || !(result instanceof Boolean))
        {
            if (returnErrors)
                throw new ContextRuntimeException(MessageFormat.format(Lsres.get().getString("conValidityExprNonBoolean"), getPath()) + result);

            if (logErrors)
                installationLogger.warn(MessageFormat.format(Lsres.get().getString("conValidityExprNonBoolean"), getPath()) + result);
            
            return false;
        }

        return (Boolean) result;
    }

    protected void updateValidityExpression(Expression newExpression, Expression oldExpression) throws ContextException
    {
        updateValidityExpression(newExpression, oldExpression, false);
    }
    
    /**
     * Diffs the two target sets: contexts only in the new set are installed, contexts only in the
     * old set are uninstalled, and shared ones are untouched. Example: old selects {a, b} and new
     * selects {b, c}, so c is installed and a is uninstalled with onDestroy as removeData.
     */
    protected void updateValidityExpression(Expression newExpression, Expression oldExpression, boolean onDestroy) throws ContextException
    {
        Set<C> newContexts = getTargetContexts(newExpression);
        Set<C> oldContexts = getTargetContexts(oldExpression);

        for (Context con : newContexts)
            if (!oldContexts.contains(con))
                performInstall(con);
        
        for (Context con : oldContexts)
            if (!newContexts.contains(con))
                performUninstall(con, onDestroy);
    }

    /**
     * Same diff for listener rules, based on ValidityListenerInfo equality; removals run before
     * additions, and a null list counts as empty.
     */
    protected void updateValidityListeners(List<ValidityListenerInfo> newListeners, List<ValidityListenerInfo> oldListeners)
    {
        if (oldListeners != null)
            for (ValidityListenerInfo vli : oldListeners)
                if (newListeners == null || !newListeners.contains(vli))
                    getContextManager().removeMaskEventListener(vli.getMask(), vli.getEvent(), validityListener);

        if (newListeners != null)
            for (ValidityListenerInfo vli : newListeners)
                if (oldListeners == null || !oldListeners.contains(vli))
                    getContextManager().addMaskEventListener(vli.getMask(), vli.getEvent(), validityListener);
    }

    /**
     * Reinstalls into every current target so they get the changed description; install must
     * therefore cope with being called again. Targets not yet installed get a normal install.
     */
    protected void updateDescription() throws ContextException
    {
        for (C con : getTargetContexts())
        {
            // A lock in the map means the target is installed or being installed; without one,
            // performInstall claims the path instead.
            Lock contextLock = installations.get(con.getPath());
            if (contextLock == null)
            {
                performInstall(con);
                continue;
            }
            
            // Holding the lock keeps a concurrent uninstall of this path waiting until install
            // returns; a failure is only logged and the path stays in installations.
            contextLock.lock();
            try
            {
                install(con);
            } catch (Exception ex)
            {
                logInstallationError(con, ex);
            } finally
            {
                contextLock.unlock();
            }
        }
    }

    public InstallableContext(String name, boolean allowMakeCopy, Logger installationLogger, CallerController callerController)
    {
        super(name, allowMakeCopy);

        // Contexts that do not set a logger share the general context log.
        this.installationLogger = installationLogger != null ? installationLogger : Log.CONTEXT;
        this.callerController = callerController;
        // Concurrency level is the thread count divided by 10, so 40 threads give 4.
        // ConcurrentHashMap rejects a level of 0, so the level is at least 1.
        this.installations = new ConcurrentHashMap<>(128, 0.75f, Math.max(1, Server.getConfig().getExtCoreContextOperationThreads() / 10));
    }
    
    /**
     * Installs at most once per path: it returns if the path is already present, or if putIfAbsent
     * shows another thread claimed it first. On failure the entry is removed so a later update or
     * event can retry, and the lock is always released in finally.
     */
    protected void performInstall(Context context)
    {
        Lock contextLock = installations.get(context.getPath());
        boolean alreadyInstalledToContext = (contextLock != null);
        if (alreadyInstalledToContext)
            return;

        contextLock = putInstallationLockFor(context);
        boolean anotherThreadIsInstalling = (contextLock == null);
        if (anotherThreadIsInstalling)
            return;
        
        // The entry is already in the map, so performUninstall and updateDescription on this path
        // block here until install finishes.
        contextLock.lock();
        try
        {
            long startTime = System.currentTimeMillis();
            install((ServerContext) context);
            installationLogger.debug("Installed '" + toDetailedString() + "' into '" + context.toDetailedString() + "' in " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Exception ex)
        {
            installations.remove(context.getPath());
            logInstallationError(context, ex);
        } finally
        {
            contextLock.unlock();
        }
    }

    /**
     * Returns if the path is not installed. After taking the lock it reads the map again: if the
     * entry vanished while waiting, a failed install or another uninstall removed it and nothing
     * is done. On failure the entry stays, so the path still counts as installed.
     */
    protected void performUninstall(Context context, boolean onDestroy)
    {
        Lock contextLock = installations.get(context.getPath());
        boolean notInstalledToContext = (contextLock == null);
        if (notInstalledToContext)
            return;
        
        contextLock.lock();
        try
        {
            boolean anotherThreadIsUninstalling = (installations.get(context.getPath()) == null);
            if (anotherThreadIsUninstalling)
                return;
            
            long startTime = System.currentTimeMillis();
            uninstall((ServerContext) context, onDestroy);
            installations.remove(context.getPath());
            installationLogger.debug("Uninstalled '" + toDetailedString() + "' from '" + context.toDetailedString() + "' in " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Exception ex)
        {
            logDeinstallationError(context, ex);
        } finally
        {
            contextLock.unlock();
        }
    }
    
    /**
     * Logs with the stack trace and fires a WARNING info event whose localized message ends with
     * the exception text.
     */
    protected void logInstallationError(Context con, Exception ex)
    {
        installationLogger.warn("Error installing '" + toDetailedString() + "' to '" + con.toDetailedString() + "'", ex);
        EventHelper.fireInfoEvent(this, EventLevel.WARNING, MessageFormat.format(Lsres.get().getString("conErrInstalling"), con.toDetailedString()) + ex.getMessage());
    }

    /**
     * Mirrors logInstallationError with the uninstall message.
     */
    protected void logDeinstallationError(Context con, Exception ex)
    {
        installationLogger.warn("Error uninstalling '" + toDetailedString() + "' from '" + con.toDetailedString() + "'", ex);
        EventHelper.fireInfoEvent(this, EventLevel.WARNING, MessageFormat.format(Lsres.get().getString("conErrDeinstalling"), con.toDetailedString()) + ex.getMessage());
    }
    
    /**
     * A null type keeps each permission's own level.
     */
    protected Permissions getInstallPermissions(ServerContext target)
    {
        return getInstallPermissions(target, null);
    }
    
    /**
     * Combines clones of this context's permissions followed by clones of the target's,
     * overwriting each clone's level with type when it is given; only the clones are changed.
     */
    protected Permissions getInstallPermissions(ServerContext target, String type)
    {
        Permissions perms = new Permissions();
        for (Permission perm : getPermissions())
        {
            Permission clone = perm.clone();
            if (type != null)
                clone.setLevel(type);
            perms.add(clone);
        }
        
        for (Permission perm : target.getPermissions())
        {
            Permission clone = perm.clone();
            if (type != null)
                clone.setLevel(type);
            perms.add(clone);
        }
        
        return perms;
    }   
    
    /**
     * Returns the first current rule whose event equals the fired event and whose mask matches the
     * source path or, when known, its group; null if none does.
     */
    private ValidityListenerInfo getValidityListener(String context, String group, String event)
    {
        for (ValidityListenerInfo cur : getCurrentValidityListeners())
            if (Util.equals(event, cur.getEvent()))
            {
                boolean matchesContext = ContextUtils.matchesToMask(cur.getMask(), context);
                // We need to match both groupName and "@groupName"
                boolean matchesGroup = (group != null && ContextUtils.matchesToMask(cur.getMask(), group, false, true));
                if (matchesContext || matchesGroup)
                    return cur;
            }

        return null;
    }

    protected Logger getInstallationLogger()
    {
        return installationLogger;
    }

    protected Map<String, Lock> getInstallations()
    {
        return installations;
    }
    
    /**
     * Atomically claims the path: it returns the new, unlocked lock if this call inserted it, or
     * null if an entry already existed.
     */
    private Lock putInstallationLockFor(Context con)
    {
        Lock contextLock = new ReentrantLock();
        Lock existentLock = installations.putIfAbsent(con.getPath(), contextLock);
        boolean someoneAlreadyAcquiresIt = (existentLock != null);
        if (someoneAlreadyAcquiresIt)
            contextLock = null;
        
        return contextLock;
    }
    
    /**
     * Looks up the added context with the manager's caller and installs only if the expression
     * holds now; non-Boolean results are logged.
     */
    private final ServerEventListener contextAddedListener = new AsyncServerEventListener()
    {
        @Override
        public void handle(Event ev)
        {
            Context con = ((ServerContextManager) InstallableContext.this.getContextManager()).get(ev.getData().rec().getString("context"), ((ServerContextManager) InstallableContext.this.getContextManager()).getCallerController());
            if (con != null && shouldBeInstalledTo(con, getCurrentValidityExpression(), false, true))
                performInstall(con);
        }

        // Handling runs with the manager's caller rather than this context's.
        @Override
        public CallerController<ServerCallerData> getCallerController()
        {
            return (CallerController<ServerCallerData>) ((ServerContextManager) InstallableContext.this.getContextManager()).getCallerController();
        }

    };

    /**
     * A removed context that still resolves is uninstalled normally; otherwise only its entry is
     * dropped, so the path stops being reported and can be installed again.
     */
    private final ServerEventListener contextRemovedListener = new AsyncServerEventListener() 
    {
        @Override
        public void handle(Event ev)
        {
            String path = ev.getData().rec().getString("context");

            Context con = ((ServerContextManager) InstallableContext.this.getContextManager()).get(path, ((ServerContextManager) InstallableContext.this.getContextManager()).getCallerController());
            if (con != null)
                performUninstall(con, false);
            else
                installations.remove(path);
        }

        @Override
        public CallerController<ServerCallerData> getCallerController()
        {
            return (CallerController<ServerCallerData>) ((ServerContextManager) InstallableContext.this.getContextManager()).getCallerController();
        }

    };

    /**
     * One record per installed path, skipping paths that get cannot resolve for this caller.
     * Iterating the concurrent map is weakly consistent, so installs in progress may or may not
     * appear.
     */
    public DataTable getVvalidity(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
        // The format is cloned so the table does not share the definition's format object.
        DataTable res = new SimpleDataTable(def.getFormat().clone());

        for (String path : installations.keySet())
        {
            if (get(path, caller) == null)
                continue;
            
            DataRecord rec = res.addRecord();
            rec.addString(path);
        }

        return res;
    }

    /**
     * Handles events that match the rule masks. It resolves the event's source, reads its group
     * from the first groupMembership record, finds the matching rule and may redirect to the
     * context named by the rule's target expression. It then submits a recheck of that one context
     * to the manager's executor.
     */
    private final ServerEventListener validityListener = new ServerEventListener()
    {
        @Override
        public void handle(Event ev)
        {
            Context con = ((ServerContextManager) InstallableContext.this.getContextManager()).get(ev.getContext(), ((ServerContextManager) InstallableContext.this.getContextManager()).getCallerController());

            String group = null;
            try
            {
                if (con.getVariableDefinition("groupMembership", ((ServerContextManager) InstallableContext.this.getContextManager()).getCallerController()) != null)
                {
                    DataTable dt = con.getVariable("groupMembership", ((ServerContextManager) InstallableContext.this.getContextManager()).getCallerController());
                    if (dt.getRecordCount() != 0)
                        group = dt.rec().getString("group");
                }

            } catch (ContextException e)
            {
                // Wrapped as unchecked because handle declares no checked exception.
                throw new IllegalStateException(e.getMessage(), e);
            }

            ValidityListenerInfo vli = getValidityListener(ev.getContext(), group, ev.getName());
            
            if (vli != null && vli.getExpression() != null)
                try
                {
                    // This evaluator gets the event data as well, so the target expression can
                    // refer to the fired event's values.
                    Evaluator evaluator = new Evaluator((ContextManager) Server.getContextManager(), con, ev.getData(), callerController);
                    // If evaluation fails, the error is logged and the event's source stays the
                    // recheck target; an unresolved path makes con null.
                    String target = evaluator.evaluateToString(vli.getTargetExpression());
                    con = ((ServerContextManager) InstallableContext.this.getContextManager()).get(target, ((ServerContextManager) InstallableContext.this.getContextManager()).getCallerController());
                } catch (Exception ex)
                {
                    installationLogger.error(
                            "Error evaluating validity update rule's target expression for event '" + ev.getName() + "' in '" + ev.getContext() + "': " + ex.getMessage(), ex);
                }

            if (con != null)
            {
                // Final copy so the task can capture it.
                final Context target = con;

                Runnable task = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The expression is evaluated when the task runs, not when the event
                        // fired, so the current state decides between install and uninstall.
                        if (shouldBeInstalledTo(target, getCurrentValidityExpression(), false, true))
                            performInstall(target);
                        else
                            performUninstall(target, false);
                    }
                };

                ((ServerContextManager) InstallableContext.this.getContextManager()).getExecutorService().submit(task);
            }
        }

        @Override
        public CallerController<ServerCallerData> getCallerController()
        {
            return (CallerController<ServerCallerData>) ((ServerContextManager) InstallableContext.this.getContextManager()).getCallerController();
        }
    };

    /**
     * Builds two extra references for validity expressions, each with a localized description,
     * kept in insertion order.
     */
    public static final Map<Reference, String> createValidityExpressionAdditionalReferences()
    {
        Map<Reference, String> additionalReferences = new LinkedHashMap<>();
        additionalReferences.put(new Reference(".:#type"), Cres.get().getString("conContextType"));
        additionalReferences.put(new Reference(".:"), Cres.get().getString("conContextPath"));
        return additionalReferences;
    }
}
