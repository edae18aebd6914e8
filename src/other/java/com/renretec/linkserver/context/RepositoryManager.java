/*
 * Process-wide singleton registry of ResourceBuilders kept in registration order. It checks
 * whether a builder's container or resource path resolves through the server context manager, and
 * runs builds with any failure logged instead of thrown.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.linkserver.LinkServer;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class RepositoryManager {

    private static RepositoryManager INSTANCE = new RepositoryManager();

    /**
     * LinkedHashSet drops duplicates by equals and keeps registration order; getBuilders returns
     * this set itself.
     */
    private Set<ResourceBuilder> builders = new LinkedHashSet<ResourceBuilder>();

    private RepositoryManager() {
    }

    public static RepositoryManager get() {
        return INSTANCE;
    }

    public Collection<ResourceBuilder> getBuilders() {
        return builders;
    }

    public void add(ResourceBuilder builder) {
        builders.add(builder);
    }

    public boolean containerAvailable(ResourceBuilder builder, String username, CallerController caller) {
        // Uses the supplied caller, whereas resourceExists checks with the server's own caller
        // controller.
        if (LinkServer.getContextManager().get(builder.getContainerPath(username), caller) != null) {
            return true;
        }

        return false;
    }

    public boolean resourceExists(ResourceBuilder builder, String username) {
        if (LinkServer.getContextManager().get(builder.getPath(username), LinkServer.getCallerController()) != null) {
            return true;
        }

        return false;
    }

    public void build(ResourceBuilder builder, String username) {
        try {
            builder.build(username);
        } catch (Exception ex) {
            // Failures are logged and swallowed, so a caller can only learn the outcome by
            // checking resourceExists afterwards.
            Logger.getLogger("ag.context").error("Error creating resource '" + builder.getPath(username) + "': " + ex.getMessage(), ex);
        }
    }
}
