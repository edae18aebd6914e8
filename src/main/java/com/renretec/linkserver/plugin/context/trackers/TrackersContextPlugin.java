/*
 * Wires trackers into the server as a context plugin. initialize adds a default permission on
 * every user's trackers path. install on a user context registers a container builder that adds a
 * TrackersContext child and makes it visible, with a dismantler that undoes both. On
 * non-distributed group contexts install adds the createStatusTracker action, which deinstall
 * removes. Install on the context manager creates the root trackers aggregation contexts, shows
 * them at the root and registers a variable action that leads to the hidden trackerForVariable
 * action.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

public class TrackersContextPlugin extends AbstractContextPlugin implements ContextPlugin {

    public static final String ID = "com.renretec.linkserver.plugin.context.trackers";
    /**
     * Action added to local group contexts by install and looked up by deinstall before removal.
     */
    private static final String A_CREATE_STATUS_TRACKER = "createStatusTracker";

    public TrackersContextPlugin()
    {
        super(Cres.get().getString("trackers"));
    }

    @Override
    public void initialize() throws PluginException
    {
        super.initialize();

        // Grants the default permission on the "%" trackers path, the same pattern the builders
        // and actions use.
        Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.trackersContextPath("%"), Cres.get().getString("trackers"), true, true));
    }

    @Override
    public void install(ServerContext context) throws ContextException, PluginException
    {
        if (context instanceof UserContext)
        {
            UserContext uc = (UserContext) context;

            // Keyed by the same "%" trackers path as the default permission and the resource
            // builders.
            uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.trackersContextPath("%"))
            {
                @Override
                public void buildImpl(UserContext context) throws ContextException
                {
                    context.addChild(new TrackersContext<>(context));

                    // The child is made visible under the user's full trackers path, built from
                    // the user name.
                    context.addVisibleChild(ContextUtils.trackersContextPath(context.getName()));
                }

                @Override
                public void dismantleImpl(UserContext context) throws ContextException
                {
                    // Reverses buildImpl: visibility is dropped first, then the "trackers" child
                    // itself.
                    context.removeVisibleChild("trackers", false);
                    context.removeChild("trackers");
                }
            });
        }

        // Only contexts that are not distributed and whose base type is "group" get the
        // status-tracker action.
        if (!context.isDistributed() && Util.equals(ContextUtils.getBaseType(context.getType()), "group"))
        {
            ServerActionDefinition createStatusTracker = new ServerActionDefinition(A_CREATE_STATUS_TRACKER, CreateStatusTrackerAction.class);
            createStatusTracker.setDescription(Lsres.get().getString("grpCreateStatusTracker"));
            createStatusTracker.setIconId("st_tracker");
            createStatusTracker.setPermissions(ServerPermissionChecker.getManagerPermissions());
            context.addActionDefinition(createStatusTracker);
        }

        super.install(context);
    }

    @Override
    public void deinstall(ServerContext context) throws ContextException, PluginException
    {
        // The presence check lets deinstall run on any context, including ones where install never
        // added the action.
        if (!context.isDistributed() && context.getActionDefinition(A_CREATE_STATUS_TRACKER) != null)
        {
            context.removeActionDefinition(A_CREATE_STATUS_TRACKER);
        }

        super.deinstall(context);
    }

    @Override
    public void install(ContextManager cm) throws ContextException, PluginException
    {
        // Creates the root-level trackers aggregation contexts, using the same icon, help id and
        // group label as the per-user containers.
        ServerContextUtils.createAggregationContexts(cm.getRoot(), "trackers", Cres.get().getString("trackers"), -100, "st_trackers", "ls_trackers", Lsres.get().getString("trkTrackerGroups"), true, new String[0]);

        RootContext root = (RootContext) cm.getRoot();

        root.addVisibleChild("trackers");

        // Offers "create tracker" on variables, targeting the hidden trackerForVariable action
        // defined on any user's trackers context.
        EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.trackersContextPath("%"), "trackerForVariable", Lsres.get().getString("trkCreateTracker"), "st_tracker");
        Server.getContextManager().addVariableAction(ac);

        super.install(cm);
    }
}
