/*
 * Lets a user tick resources in a table of repository builders and modifies the chosen ones,
 * optionally pulling in the dependencies they need first. nextStep drives a pass:
 * prepareResourcesForModifying shows the table, collects the ticked rows and groups builders into
 * levels by dependency depth. modifyResources then submits each level's builders together to the
 * context manager's executor, one level after another. The two boolean fields are per-pass state
 * shared by the selection step, the local-changes prompt and the re-show loop in nextStep.
 * Subclasses supply the per-builder work, the rule for pulling in unticked dependencies, the
 * prompt texts and the level order.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class ModifyResourcesAction extends ServerAction
{

    public static final String FIELD_PATTERN = "pattern";

    public static final String FIELD_NAME = "name";

    public static final String FIELD_TYPE = "type";

    public static final String FIELD_CATEGORY = "category";

    public static final String FIELD_SUBCATEGORY = "subcategory";

    public static final String FIELD_DESCRIPTION = "description";

    public static final String FIELD_MODIFIED = "modified";

    public static final String FIELD_VERSION = "version";

    public static final String FIELD_UPDATED = "updated";

    public static final String FIELD_MODIFY = "modify";

    public static final String FIELD_HISTORY = "history";

    public static final String FIELD_DEPENDENCIES = "dependencies";

    /**
     * Whether the user agreed to discard local changes in the current pass; it starts true each
     * pass, and false makes nextStep run another pass after the modification.
     */
    private boolean acceptModification;

    /**
     * True until the discard-local-changes question has been asked in the current pass, so the
     * prompt appears at most once however many modified rows are ticked.
     */
    private boolean showModifyingConfirmMessage;

    protected static TableFormat HISTORY = new TableFormat();
    protected static TableFormat DEPENDENCIES;
    public static TableFormat FORMAT;

    static
    {
        HISTORY.addField(FieldFormat.create(FIELD_VERSION, FieldFormat.INTEGER_FIELD, Cres.get().getString("version")).setReadonly(true));
        HISTORY.addField(FieldFormat.create(FIELD_DESCRIPTION, FieldFormat.STRING_FIELD, Cres.get().getString(FIELD_DESCRIPTION)).setReadonly(true));

        DEPENDENCIES = new TableFormat();
        DEPENDENCIES.addField(FieldFormat.create(FIELD_TYPE, FieldFormat.STRING_FIELD, Cres.get().getString("type")).setReadonly(true));
        DEPENDENCIES.addField(FieldFormat.create(FIELD_CATEGORY, FieldFormat.STRING_FIELD, Cres.get().getString(FIELD_CATEGORY)).setReadonly(true));
        DEPENDENCIES.addField(FieldFormat.create(FIELD_SUBCATEGORY, FieldFormat.STRING_FIELD, Cres.get().getString(FIELD_SUBCATEGORY)).setReadonly(true).setNullable(true));
        DEPENDENCIES.addField(FieldFormat.create(FIELD_DESCRIPTION, FieldFormat.STRING_FIELD, Cres.get().getString(FIELD_DESCRIPTION)).setReadonly(true));
        // Renders the dependencies cell as the record count followed by the localized word, or the
        // localized "none" text when the table is empty.
        DEPENDENCIES.setNamingExpression("{#records} > 0 ? {#records} + \" " + Cres.get().getString("dependencies") + "\" : \"" + Cres.get().getString("none") + "\"");

        // Format of the selection table: pattern and name identify a builder's row (matched
        // against getContainerPattern and getName below), and modify is the user's tick box,
        // defaulting to false.
        FORMAT = new TableFormat();
        FORMAT.setUnresizable(true);
        FORMAT.addField("<" + FIELD_PATTERN + "><S><F=RH>");
        FORMAT.addField("<" + FIELD_NAME + "><S><F=RH>");
        FORMAT.addField("<" + FIELD_TYPE + "><S><F=R><D=" + Cres.get().getString("type") + ">");
        FORMAT.addField("<" + FIELD_CATEGORY + "><S><F=R><D=" + Cres.get().getString(FIELD_CATEGORY) + "><G=0>");
        FORMAT.addField("<" + FIELD_SUBCATEGORY + "><S><F=NR><D=" + Cres.get().getString(FIELD_SUBCATEGORY) + ">");
        FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString(FIELD_DESCRIPTION) + ">");
        FORMAT.addField(FieldFormat.create(FIELD_MODIFIED, FieldFormat.BOOLEAN_FIELD, Cres.get().getString(FIELD_MODIFIED)).setReadonly(true));
        FORMAT.addField(FieldFormat.create(FIELD_VERSION, FieldFormat.INTEGER_FIELD, Cres.get().getString("version")).setReadonly(true));
        FORMAT.addField(FieldFormat.create(FIELD_UPDATED, FieldFormat.BOOLEAN_FIELD, Cres.get().getString(FIELD_UPDATED)).setDefault(false).setReadonly(true));
        FORMAT.addField(FieldFormat.create(FIELD_HISTORY, FieldFormat.TABLE_FIELD, Cres.get().getString(FIELD_HISTORY)).setReadonly(true).setDefault(new SimpleDataTable(HISTORY)));
        FORMAT.addField(FieldFormat.create(FIELD_DEPENDENCIES, FieldFormat.TABLE_FIELD, Cres.get().getString(FIELD_DEPENDENCIES)).setReadonly(true).setDefault(new SimpleDataTable(DEPENDENCIES)));
        FORMAT.addField(FieldFormat.create(FIELD_MODIFY, FieldFormat.BOOLEAN_FIELD).setDefault(false));
    }

    /**
     * One row per declared dependency that resolves to a known builder; patterns with no matching
     * builder are left out silently, so the row count can be lower than getDependencies().size().
     */
    protected DataTable createDependenciesDataTable(ResourceBuilder builder)
    {
        DataTable dependencies = new SimpleDataTable(DEPENDENCIES);
        List<String> list = builder.getDependencies();
        for (String dependence : list)
        {
            ResourceBuilder b = findResourceBuilder(dependence);

            if (b != null)
                dependencies.addRecord(new Object[]{b.getTypeDescription(), b.getCategory(), b.getSubcategory(), b.getDescription()});
        }
        return dependencies;
    }

    /**
     * Linear scan over the repository's builders comparing path patterns; returns the first match,
     * or null for a null pattern or when nothing matches.
     */
    private ResourceBuilder findResourceBuilder(String dependence)
    {
        if (dependence != null)
            for (ResourceBuilder builder : RepositoryManager.get().getBuilders())
                if (dependence.equals(builder.getPathPattern()))
                    return builder;

        return null;
    }

    /**
     * One history row per entry of the builder's version map, sorted on the version field
     * afterwards so row order does not follow the map's iteration order.
     */
    protected DataTable createHistoryDataTable(ResourceBuilder builder)
    {
        DataTable history = new SimpleDataTable(HISTORY);
        Map<Integer, String> versionDescriptions = builder.getVersionDescriptions();
        for (Integer version : versionDescriptions.keySet())
            history.addRecord(version, versionDescriptions.get(version));
        history.sort(FIELD_VERSION, false);
        return history;
    }

    /**
     * Cycle guard for the dependency walk: the set holds the builders on the current recursion
     * path, so meeting one again means a loop. The hit is logged with the set's contents and
     * reported as true, and the caller skips that edge instead of recursing forever.
     */
    private boolean alreadyBeenHere(ResourceBuilder builder, Set<ResourceBuilder> alreadyVisitedBuilders)
    {
        boolean alreadyBeenHere = alreadyVisitedBuilders.contains(builder);
        if (alreadyBeenHere)
        {
            String traversalPath = "";
            for (ResourceBuilder b : alreadyVisitedBuilders)
                traversalPath += b.getDescription() + " (" + b.getName() + "), ";
            Log.RESOURCE.info("Possible cyclic dependency found in '" + builder.getDescription() + " (" + builder.getName() + ")'. Dependencies traversal path is: " + traversalPath);
            return true;
        } else return false;
    }

    /**
     * Returns null when the user cancels the table dialog. If the user refused to discard local
     * changes, the other ticked builders are still modified and the method recurses to show the
     * table again; since modifyResources removes handled rows from this table, the new dialog
     * lists only what remains.
     */
    protected ActionResult nextStep(DataTable resourcesTableWithUserSelection)
    {
        Map<Integer, Set<ResourceBuilder>> resourcesForModifying = prepareResourcesForModifying(resourcesTableWithUserSelection);

        if (resourcesForModifying == null)
            return null;

        ActionResult result = modifyResources(resourcesTableWithUserSelection, resourcesForModifying);
        // User declined discarding local changes: show the selection again
        if (!acceptModification)
            return nextStep(resourcesTableWithUserSelection);
        return result;
    }

    private Map<Integer, Set<ResourceBuilder>> prepareResourcesForModifying(DataTable resourcesTableWithUserSelection)
    {
        // A null result means the dialog was cancelled, which ends the whole action.
        resourcesTableWithUserSelection = getProcessor().editData(Cres.get().getString("resources"), resourcesTableWithUserSelection, null, null, null);
        if (resourcesTableWithUserSelection == null)
            return null;

        // Reset per pass: the discard prompt may be asked again, and acceptance defaults to true
        // so a pass with no locally modified ticked rows ends the loop in nextStep.
        showModifyingConfirmMessage = true;
        acceptModification = true;

        // TreeMap keeps levels ascending, so modifyResources meets level 0 (builders with no
        // pending dependencies) first.
        Map<Integer, Set<ResourceBuilder>> installMapWithDependencies = new TreeMap<Integer, Set<ResourceBuilder>>();
        Map<Integer, Set<ResourceBuilder>> installMapWithoutDependencies = new HashMap<Integer, Set<ResourceBuilder>>();
        
        Set<ResourceBuilder> builders = new HashSet<ResourceBuilder>();
        for (ResourceBuilder builder : RepositoryManager.get().getBuilders())
        {
	    	DataRecord rec = resourcesTableWithUserSelection.select(new DataTableQuery(
	    			new QueryCondition(FIELD_PATTERN, builder.getContainerPattern()),
	    			new QueryCondition(FIELD_NAME, builder.getName())));
	    	// A ticked row marked modified is kept only if the user accepts discarding local
	    	// changes; short-circuit evaluation means the question is raised only when such a row
	    	// is met.
	    	if ((rec != null) && rec.getBoolean(FIELD_MODIFY))
	    		if (!rec.getBoolean(FIELD_MODIFIED) || acceptModifyingLocalChanged())
    				builders.add(builder);
        }
        
        installMapWithoutDependencies.put(0, builders);

        getAllNotCheckedDependencies(resourcesTableWithUserSelection, builders, installMapWithDependencies);

        // More than one level means some builder in the walk depends on another eligible builder;
        // only then is the user asked whether to follow dependency order. With no selection the
        // map is empty and the flat plan, an empty level 0, is returned.
        if (installMapWithDependencies.keySet().size() > 1)
        {
            boolean acceptModificationDependencies = getProcessor().confirm(getConfirmModifyDependenciesMessage());
            if (acceptModificationDependencies)
                return installMapWithDependencies;
        }

        return installMapWithoutDependencies;
    }
    
    /**
     * Asks at most once per pass and caches the answer in acceptModification, which later calls
     * return directly. An override must keep acceptModification in step, because nextStep reads it
     * to decide whether to show the table again.
     */
    protected boolean acceptModifyingLocalChanged()
    {
        if (showModifyingConfirmMessage)
        {
            acceptModification = getProcessor().confirm(getConfirmDiscardLocalChangedForModifyMessage());
            showModifyingConfirmMessage = false;
        }
        return acceptModification;
    }

    private Map<Integer, Set<ResourceBuilder>> getAllNotCheckedDependencies(DataTable resourcesTableWithUserSelection, Set<ResourceBuilder> builders, Map<Integer, Set<ResourceBuilder>> installMap)
    {
        // Shared across all roots, so a dependency reached from several selected builders is
        // walked once and its level reused.
        Map<ResourceBuilder, Integer> resolvedMap = new HashMap<ResourceBuilder, Integer>();
        for (ResourceBuilder builder : builders)
            getAllNotCheckedDependencies(resourcesTableWithUserSelection, builder, installMap, resolvedMap);
        return installMap;
    }

    private Map<Integer, Set<ResourceBuilder>> getAllNotCheckedDependencies(DataTable resourcesTableWithUserSelection, ResourceBuilder builder, Map<Integer, Set<ResourceBuilder>> installMap, Map<ResourceBuilder, Integer> resolvedMap)
    {
        return getAllNotCheckedDependencies(resourcesTableWithUserSelection, builder, installMap, resolvedMap, new HashSet<ResourceBuilder>());
    }

    /**
     * Depth-first walk assigning the builder a level: 0 without usable dependencies, otherwise one
     * more than the highest level among its resolved dependencies. Example: A needs B and B needs
     * C, all with eligible rows; C gets 0, B gets 1, A gets 2, so installMap becomes {0:[C],
     * 1:[B], 2:[A]}.
     */
    private Map<Integer, Set<ResourceBuilder>> getAllNotCheckedDependencies(DataTable resourcesTableWithUserSelection, ResourceBuilder builder, Map<Integer, Set<ResourceBuilder>> installMap, Map<ResourceBuilder, Integer> resolvedMap, Set<ResourceBuilder> unresolved)
    {
        List<String> dependencies = builder.getDependencies();
        Integer level = 0;
        if (!dependencies.isEmpty())
        {
            // On the current path only while its dependencies are visited; it is removed
            // afterwards, so the set holds just the active chain.
            unresolved.add(builder);
            for (ResourceBuilder dependant : RepositoryManager.get().getBuilders())
            {
                boolean notARealDependant = !dependencies.contains(dependant.getPathPattern());
                if (!notARealDependant && !alreadyBeenHere(dependant, unresolved))
                {
                	DataRecord dependantBuilderRecord = resourcesTableWithUserSelection.select(new DataTableQuery(
                			new QueryCondition(FIELD_PATTERN, dependant.getContainerPattern()),
                			new QueryCondition(FIELD_NAME, dependant.getName())));

                    // A dependency is followed only if it has a row and is either ticked or
                    // accepted by the subclass rule, which is how unticked dependencies join the
                    // plan; one already resolved is not walked again.
                    if (dependantBuilderRecord != null
                    && (isDependancyMightBeInstalled(dependant, dependantBuilderRecord) || dependantBuilderRecord.getBoolean(FIELD_MODIFY))
                    && !resolvedMap.containsKey(dependant))
                    {
                        Log.RESOURCE.debug("Resource '" + builder.getPathPattern() + "' has dependency: " + dependant.getPathPattern());
                        getAllNotCheckedDependencies(resourcesTableWithUserSelection, dependant, installMap, resolvedMap, unresolved);
                    }

                    // A builder is placed one level above its deepest dependency
                    Integer dependantLevel = resolvedMap.get(dependant);
                    // A dependency skipped above, or reached across a cycle, has no entry in
                    // resolvedMap yet and so does not raise the level.
                    if ((dependantLevel != null) && (level <= dependantLevel))
                        level = dependantLevel + 1;
                }
            }
            unresolved.remove(builder);
        }

        // The builder is recorded only after its dependencies, so each dependency sits in a
        // strictly lower level than the builder that needs it, cycles aside.
        resolvedMap.put(builder, level);
        if (!installMap.containsKey(level))
            installMap.put(level, new HashSet<ResourceBuilder>());
        installMap.get(level).add(builder);

        return installMap;
    }

    /**
     * The next level starts only once every task of the current one has finished. Always returns
     * null; a task failure surfaces as IllegalStateException.
     */
    private ActionResult modifyResources(DataTable resourcesTableWithUserSelection, Map<Integer, Set<ResourceBuilder>> resourcesForModifying)
    {
        List<Set<ResourceBuilder>> installList = new ArrayList<Set<ResourceBuilder>>(resourcesForModifying.values());
        if (isReverseInstallOrder())
            Collections.reverse(installList);

        for (Set<ResourceBuilder> builderSet : installList)
        {
            Collection tasks = new LinkedList();
            for (final ResourceBuilder builder : builderSet)
            {
                Callable task = new Callable()
                {
                    @Override
                    public Object call() throws Exception
                    {
                        return modificationTask(builder);
                    }
                };
                tasks.add(task);
                // The row is removed as soon as the task is queued, before it runs, so a failed
                // builder's row is gone as well.
                DataRecord rec = resourcesTableWithUserSelection.select(new DataTableQuery(
                		new QueryCondition(FIELD_PATTERN, builder.getContainerPattern()),
                		new QueryCondition(FIELD_NAME, builder.getName())));
                if (rec != null)
                	resourcesTableWithUserSelection.removeRecords(rec);
            }
            try
            {
                // invokeAll blocks until every task has finished. An exception thrown by a task is
                // read from its Future and stops the remaining levels.
                for (Object future : getDefiningContext().getContextManager().getExecutorService().invokeAll(tasks))
                    ((Future) future).get();
            } catch (InterruptedException | ExecutionException ex)
            {
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }

        return null;
    }

    /**
     * Returning true runs the highest level first, so builders that need others are handled before
     * the builders they need.
     */
    protected boolean isReverseInstallOrder()
    {
        return false;
    }

    /**
     * Decides whether an unticked dependency still joins the plan; ticked dependencies are
     * included regardless of this answer.
     */
    protected abstract boolean isDependancyMightBeInstalled(ResourceBuilder dependantBuilder, DataRecord dependantBuilderRecord);

    /**
     * Runs on an executor thread, possibly alongside other builders of the same level; the
     * returned value is discarded, and an exception aborts all later levels.
     */
    protected abstract Object modificationTask(ResourceBuilder builder);

    /**
     * Asked only when the dependency-ordered plan has more than one level.
     */
    protected abstract String getConfirmModifyDependenciesMessage();

    protected abstract String getConfirmDiscardLocalChangedForModifyMessage();
}
