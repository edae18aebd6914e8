/*
 * Presents, as its own visible children, the visible children of per-user container contexts whose
 * paths follow containerPattern. Each % in the pattern becomes * to form a mask matching every
 * user's container, or becomes one caller's username to locate that caller's own container.
 * setupChildren subscribes to the root's contextAdded and contextRemoved events and attaches
 * listeners to every container already matching the mask. Those listeners then track each
 * container's visibleChildAdded and visibleChildRemoved events to keep this context's visible
 * children in step. Actions are taken from, and run against, the caller's own container, and
 * destroy detaches the listeners unless the context is only being moved.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.LinkedList;
import java.util.List;

public class AggregationContext<C extends ServerContext, M extends ServerContextManager> extends MappedChildrenContext<C, M> {

    private final String containerPattern;
    private final String containerMask;
    
    private final String iconId;
    private final String helpId;
    
    public AggregationContext(String name, String description, String containerPattern, String iconId, String helpId) {
        super(null, name, null);
        this.containerPattern = containerPattern;
        this.iconId = iconId;
        this.helpId = helpId;
        // For a pattern users.%.devices the mask is users.*.devices, while getContainer turns it
        // into users.admin.devices for user admin.
        this.containerMask = containerPattern.replace("%", "*");
        this.setDescription(description);
    }

    @Override
    public void setupMyself() throws ContextException {
        super.setupMyself();
        setGroup(null);
        addHelpAction(helpId);
        setIconId(iconId);
    }
    
    @Override
    public void setupPermissions() {
        // Observer permissions are set without calling the base method.
        setPermissions(ServerPermissionChecker.getObserverPermissions());
    }
    
    @Override
    public void setupChildren() throws ContextException {
        super.setupChildren();
        
        // The root listeners catch containers added or removed later, and the loop below attaches
        // to the containers that already match the mask.
        getRoot().addEventListener("contextAdded", containerAddedListener);
        getRoot().addEventListener("contextRemoved", containerRemovedListener);
        for (Context container : ContextUtils.expandMaskToContexts(containerMask, getContextManager(), getContextManager().getCallerController())) {
            addedContainer((C) container);
        }
    }
    
    @Override
    public void destroy(boolean moving) {
        // When the context is only moving, the listeners stay attached because the context carries
        // on.
        if (!moving) {
            getRoot().removeEventListener("contextAdded", containerAddedListener);
            getRoot().removeEventListener("contextRemoved", containerRemovedListener);
            List<Context> children = ContextUtils.expandMaskToContexts(containerMask, getContextManager(), getContextManager().getCallerController());
            for (Context container : children) {
                removedContainer(container);
            }
        }
        
        super.destroy(moving);
    }
    
    @Override
    public List<ActionDefinition> getActionDefinitions(CallerController caller, boolean includeHidden) {
        // Only the caller's container's actions are listed, not this context's own. An empty list
        // comes back when no container resolves for the caller.
        List<ActionDefinition> actions = new LinkedList<ActionDefinition>();
        Context<Context, ContextManager> container = getContainer(caller);
        if (container == null) {
            return actions;
        }
        for (ActionDefinition ad : container.getActionDefinitions(caller)) {
            if (!includeHidden && ad.isHidden()) {
                continue;
            }
            actions.add(ad);
        }
        
        return actions;
    }
    
    @Override
    public ActionDefinition getActionDefinition(String name, CallerController caller) {
        ActionDefinition def = super.getActionDefinition(name, caller);
        // The container is consulted only when this context has no definition of that name. If
        // neither has one, null is returned.
        ServerContext container = def == null ? getContainer(caller) : null;
        return container != null ? container.getActionDefinition(name, caller) : def;
    }

    private void addedContainer(ServerContext<ServerContext, ServerContextManager> container) {
        container.addEventListener("visibleChildAdded", contextAddedListener);
        container.addEventListener("visibleChildRemoved", contextRemovedListener);
        List<ServerContext> children = container.getChildren(getContextManager().getCallerController());
        for (ServerContext child : children) {
            // Only children that the container reports as visible are mirrored.
            if (!container.hasVisibleChild(child.getPath())) {
                continue;
            }
            this.addVisibleChild(child.getPath());
        }
    }

    private void removedContainer(Context container) {
        container.removeEventListener("visibleChildAdded", contextAddedListener);
        container.removeEventListener("visibleChildRemoved", contextRemovedListener);
    }
    
    /**
     * Returns null for a null caller or for a caller without a username. Otherwise the substituted
     * path is resolved from the root with that caller's controller.
     */
    protected ServerContext getContainer(CallerController caller) {
        if (caller == null) {
            return null;
        }
        
        String username = caller.getUsername();
        if (username == null) {
            return null;
        }
        
        String containerPath = containerPattern.replace("%", username);
        return (ServerContext) getRoot().get(containerPath, caller);
    }
    
    @Override
    protected ServerActionContext createActionContext(ActionDefinition def, CallerController<ServerCallerData> caller) throws ContextException {
        // The filter action keeps the base action context. Every other action runs against the
        // caller's container and fails with a ContextException when there is none.
        if (def.getName().equals("filter")) {
            return super.createActionContext(def, caller);
        } 
            
        ServerContext container = getContainer(caller);
        if (container == null) {
            throw new ContextException("No matching container found for caller: " + caller);
        }
        
        return new ServerActionContext(def, container, caller);
    }
    
    @Override
    protected Expression getCurrentValidityExpression() {
        // Both validity hooks return null here.
        return null;
    }
    
    @Override
    protected List<ValidityListenerInfo> getCurrentValidityListeners() {
        return null;
    }    
    
    /**
     * install and uninstall are no-ops, and addExplicitChild ignores its path.
     */
    @Override
    protected void install(ServerContext context) throws ContextException {}
    @Override
    protected void uninstall(ServerContext context, boolean onDestroy) throws ContextException {}
    
    public void addExplicitChild(String path) {}
    
    private final DefaultContextEventListener containerAddedListener = new DefaultContextEventListener() {
        
        @Override
        public void handle(Event ev) {
            // Root events name the context in their "context" field, and paths outside the
            // container mask are ignored.
            String path = ev.getData().rec().getString("context");
            if (!ContextUtils.matchesToMask(containerMask, path)) {
                return;
            }
            
            // The container is resolved with the context manager's own caller controller rather
            // than a user's.
            ServerContext con = (ServerContext) getRoot().get(path, getContextManager().getCallerController());
            if (con != null) {
                addedContainer(con);
            }
        }
        
        @Override
        public CallerController getCallerController() {
            return getContextManager().getCallerController();
        }
    };
    
    private final DefaultContextEventListener containerRemovedListener = new DefaultContextEventListener() {
        
        @Override
        public void handle(Event ev) {
            String path = ev.getData().rec().getString("context");
            if (!ContextUtils.matchesToMask(containerMask, path)) {
                return;
            }
            
            Context con = getRoot().get(path, getContextManager().getCallerController());
            if (con != null) {
                removedContainer(con);
            }
        }
        
        @Override
        public CallerController getCallerController() {
            return getContextManager().getCallerController();
        }
    };
    
    private final ServerEventListener contextAddedListener = new ServerEventListener() {
        
        @Override
        public void handle(Event ev) {
            String path = ev.getData().rec().getString("path");
            Context con = getRoot().get(path, getContextManager().getCallerController());
            // One listener instance serves all containers, so a child is mirrored only when its
            // parent's path matches the container mask.
            if ((con != null) && (con.getParent() != null)) {
                if (ContextUtils.matchesToMask(containerMask, con.getParent().getPath())) {
                    addVisibleChild(path);
                }
            }
        }
    };
    
    private final ServerEventListener contextRemovedListener = new ServerEventListener() {
        
        @Override
        public void handle(Event ev) {
            // Removal needs no mask check; the path is simply dropped from the visible children.
            String path = ev.getData().rec().getString("path");
            removeVisibleChild(path);
        }
    };
    
}
