/*
 * Keeps one process-wide registry of resource builders keyed by path pattern, and uses the
 * server's context manager to look up, rebuild and delete the contexts they produce. A resource's
 * path comes from its builder and a session ID. To rebuild, the code deletes any existing context
 * through its parent's "delete" function, has the builder build again, and stamps the new
 * context's resourceInfo with the builder version and a cleared modified flag. Failures in build
 * and in the builder-based delete are logged, not thrown.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RepositoryManager {
    /**
     * Created when the class loads; the private constructor leaves get() as the only access.
     */
    private static RepositoryManager INSTANCE = new RepositoryManager();
    /**
     * LinkedHashMap keeps registration order, and getBuilders returns a live view of its values.
     */
    private final Map<String, ResourceBuilder> builders = new LinkedHashMap<String, ResourceBuilder>();

    private RepositoryManager() {
    }

    public static RepositoryManager get() {
        return INSTANCE;
    }

    public Collection<ResourceBuilder> getBuilders() {
        return builders.values();
    }

    public void add(ResourceBuilder builder) {
        String pattern = builder.getPathPattern();

        // A pattern that is already present is logged with a stack trace and the new builder is
        // dropped, so the first registration wins.
        for (String cur : builders.keySet()) {
            if (Util.equals(cur, pattern)) {
                Log.RESOURCE.error("Builder already exists: " + pattern, new Exception());
                return;
            }
        }

        builders.put(pattern, builder);
    }
    
    public boolean containerAvailable(ResourceBuilder builder, String sessionID, CallerController callerController)
    {
         return Server.getContextManager().get(builder.getContainerPath(sessionID), callerController) != null;
    }
    
    public boolean aggregationContainerAvailable(ResourceBuilder builder, String sessionID, CallerController callerController)
    {
         return Server.getContextManager().get(ContextUtils.getAggregationContainer(builder.getContainerPath(sessionID)), callerController) != null;
    }    

    public boolean exists(ResourceBuilder builder, String sessionID) {
        return (get(builder, sessionID) != null);
    }

    /**
     * Same check as exists, with the argument used as the session ID.
     */
    public boolean resourceExists(ResourceBuilder builder, String username) {
        return exists(builder, username);
    }

    public ServerContext<ServerContext, ServerContextManager> get(ResourceBuilder builder, String sessionID) {
        return Server.getContextManager().get(builder.getPath(sessionID), Server.getCallerController());
    }

    public void build(ResourceBuilder builder, String sessionID) {
        try {
            Context oldResource = get(builder, sessionID);

            if (oldResource != null) {
                // updatePrepare runs before deletion; if deletion fails the error is logged and
                // the rebuild still goes ahead.
                oldResource.updatePrepare();

                try {
                    delete(oldResource);
                } catch (Exception ex) {
                    Log.CONTEXT.error("Error deleting resource '" + builder.getPath(sessionID) + "': " + ex.getMessage(), ex);
                }
            }

            builder.build(sessionID);

            // Re-read after building; if nothing was created at the path, resource is null and the
            // resulting exception is caught and logged below.
            Context resource = get(builder, sessionID);

            CallerController caller = resource.getContextManager().getCallerController();
            DataTable resourceInfo = resource.getVariable("resourceInfo", caller);
            // Stores the builder's version and marks the resource unmodified, then writes the
            // changed table back with setVariable.
            resourceInfo.rec().setValue("version", builder.getVersion());
            resourceInfo.rec().setValue("modified", false);
            resource.setVariable("resourceInfo", caller, resourceInfo);
        } catch (Exception ex) {
            Log.CONTEXT.error("Error creating resource '" + builder.getPath(sessionID) + "': " + ex.getMessage(), ex);
        }
    }

    public void delete(ResourceBuilder builder, String sessionID) {
        try {
            Context resource = get(builder, sessionID);

            if (resource != null) {
                delete(resource);
            }
        } catch (Exception ex) {
            Log.CONTEXT.error("Error deleting resource '" + builder.getPath(sessionID) + "': " + ex.getMessage(), ex);
        }
    }

    public void delete(Context resource) throws ContextException {
        Context pc = resource.getParent();

        // Only children of an EditableChildrenContext can be removed, since removal calls the
        // parent's "delete" function with the child's name.
        if (!(pc instanceof EditableChildrenContext)) {
            throw new IllegalStateException("Resource cannot be deleted since it has parent of wrong type: " + resource.toDetailedString());
        }

        EditableChildrenContext parent = (EditableChildrenContext) pc;
        parent.callFunction("delete", Server.getCallerController(), resource.getName());
    }

    public ResourceBuilder getBuilder(String key) {
        // The key is the path pattern used in add; an unknown pattern yields null.
        return builders.get(key);
    }
}
