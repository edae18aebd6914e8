/*
 * Serves one connected client on top of the base protocol controller. Each instance builds a
 * checked caller controller that carries the client's type and address plus server caller data,
 * and stores an action manager in that data. Shutdown later destroys those actions, and error
 * reports list the recorded action history. Encoding settings pick up the caller data's
 * known-format collector when the format cache is in use. The inner caller controller pushes
 * feedback messages back over this controller's connection as "feedback" events.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionHistoryItem;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.context.CheckedCallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableRegistry;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.protocol.DefaultClientController;
import com.renretec.aggregate.common.protocol.OutgoingAggreGateCommand;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.action.ServerActionManager;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.event.EventHelper;

import java.util.Date;
import java.util.concurrent.ExecutorService;

public class ClientController extends DefaultClientController<ServerCallerData> {

    /**
     * The caller controller must exist before the action manager, which is built from it. The
     * manager is then kept in the caller data so shutdown() can reach it.
     */
    /**
     * Uses the server's data table registry.
     */
    public ClientController(String type, String clientAddress, BlockingChannel dataChannel, ContextManager contextManager, ExecutorService commandExecutionService, FormatCache formatCache,
            int maxEventQueueLength) {
        // Delegates to the full constructor, so both paths set up the caller controller and action
        // manager the same way.
        this(type, clientAddress, dataChannel, contextManager, commandExecutionService, formatCache, Server.getDataTableRegistry(), maxEventQueueLength);
    }

    public ClientController(String type, String clientAddress, BlockingChannel dataChannel, ContextManager contextManager, ExecutorService commandExecutionService, FormatCache formatCache,
            DataTableRegistry dataTableRegistry, int maxEventQueueLength) {
        super(dataChannel, contextManager, commandExecutionService, formatCache, dataTableRegistry, maxEventQueueLength);
        // The inner-class controller is bound to this instance, so the feedback it sends goes out
        // through this controller's connection.
        CallerController<ServerCallerData> callerController = new ClientCallerController<>(type, clientAddress, new ServerCallerData());
        setCallerController(callerController);
        // The action directory is built from this client's caller controller and the shared
        // context manager.
        ActionManager actionManager = new ServerActionManager(new ServerActionDirectory(callerController, contextManager));
        callerController.getCallerData().setActionManager(actionManager);
    }

    @Override
    protected ClassicEncodingSettings createClassicEncodingSettings(boolean useFormatCache) {
        ClassicEncodingSettings settings = super.createClassicEncodingSettings(useFormatCache);
        // The collector is attached only when the format cache is used and caller data exists;
        // otherwise the base settings are returned unchanged.
        if (useFormatCache && getCallerController().getCallerData() != null) {
            settings.setKnownFormatCollector(getCallerController().getCallerData().getKnownFormatCollector());
        }
        return settings;
    }

    /**
     * Destroys this client's actions before the base controller shuts down.
     */
    @Override
    public void shutdown() {
        (getCallerController().getCallerData().getActionManager()).destroyAll();
        super.shutdown();
    }

    public boolean controllerShouldHandle(Event ev, ContextEventListener listener) throws EventHandlingException {
        // Hands the decision to the shared event helper, passing the server's context manager,
        // this client's caller and the listener's code.
        return EventHelper.shouldHandleEvent(ev, (ContextManager) Server.getContextManager(), getCallerController(), listener.getListenerCode());
    }

    protected void addCustomListeners(Context con) {
        // Subscribes the default listener to three visibility events on the given context path:
        // info changes, child additions and child removals.
        addNormalListener(con.getPath(), "visibleInfoChanged", getDefaultEventListener());
        addNormalListener(con.getPath(), "visibleChildAdded", getDefaultEventListener());
        addNormalListener(con.getPath(), "visibleChildRemoved", getDefaultEventListener());
    }

    @Override
    protected String getErrorDetails(Throwable error) {
        // Starts from the base error text, then appends a localized "actions" heading followed by
        // this client's action history.
        StringBuffer buf = new StringBuffer(super.getErrorDetails(error));
        buf.append("\n");
        buf.append(Cres.get().getString("actions") + ": \n");
        if (getCallerController() != null && getCallerController().getCallerData() != null) {
            int size = getCallerController().getCallerData().getActionHistory().size();
            // Walks the history from the last item down, so the newest action is listed first;
            // with three items, indexes 2, 1 and 0 are printed in that order.
            for (int i = size - 1; i >= 0; i--) {
                ActionHistoryItem ahi = getCallerController().getCallerData().getActionHistory().get(i);
                // When input is present, it is appended in parentheses; otherwise each line is
                // just time > mask:action.
                String input = (ahi.getInput() != null) ? (" (" + ahi.getInput().dataAsString() + ")") : "";
                buf.append(ahi.getTime() + " > " + ahi.getMask() + ":" + ahi.getAction() + input + "\n");
            }
        }
        return buf.toString();
    }

    public class ClientCallerController<T extends CallerData> extends CheckedCallerController {

        public ClientCallerController(String type, String clientAddress, T callerData) {
            super(callerData);
            setType(type);
            setAddress(clientAddress);
        }

        /**
         * Marks this caller as an interactive client, not a headless one.
         */
        @Override
        public boolean isHeadless() {
            return false;
        }

        @Override
        public String toString() {
            // Shows the username once it is set; while it is null, a fixed not-logged-in text is
            // returned.
            if (getUsername() != null)
                return "Client: '" + getUsername() + "'";
            return "Client: user not logged in";
        }

        /**
         * Sends a "feedback" event only while connected and not interrupted. Any failure is logged
         * rather than thrown, so feedback can never break the caller's operation.
         */
        @Override
        public void sendFeedback(int level, String message) {
            try {
                // The format comes from the root context's feedback event definition, and the
                // message fills the first field of a single record.
                EventDefinition ed = (Server.getContextManager()).getRoot().getEventDefinition("feedback");
                DataTable feedback = new SimpleDataTable(ed.getFormat());
                feedback.addRecord().addString(message);
                // The message is dropped without error when the current thread is interrupted or
                // the client is disconnected; the table is still built in either case.
                if (!Thread.currentThread().isInterrupted() && ClientController.this.isConnected()) {
                    OutgoingAggreGateCommand cmd = new OutgoingAggreGateCommand();
                    // The event is built with an empty context path and the current time as its
                    // date.
                    cmd.constructEvent("", "feedback", level, feedback.encode(), null, new Date(), null);
                    ClientController.this.sendCommand(cmd);
                }
            } catch (Exception ex) {
                Log.CLIENTS.warn("Error sending feedback message: " + message, ex);
            }
        }

        public ClientController getClientController() {
            // Gives code that holds only the caller controller a way to reach the enclosing client
            // controller.
            return ClientController.this;
        }
    }
}
