/*
 * Shows the trackers of connected remote servers in one table editor and keeps that table in step
 * with server-side changes. addTrackers loads every trackers context matching a wildcard mask
 * through its "trackers" function and registers listeners for child additions, child removals and
 * "track" events. Those listeners call back through the main frame's Trackers instance into
 * addTracker, removeTracker and processTrackEvent, which queue table edits onto the Swing event
 * thread. Rows carry a "serverName" field, which removeTrackers uses to clear one server's rows,
 * and which the context menu actions and drag-and-drop use to find that server's controller and
 * invoke server actions. The three listener maps keep one listener per controller so it can be
 * found again for removal.
 */
package com.renretec.aggregate.component;

import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.client.DataTableEditorHelper;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDevice;
import com.renretec.aggregate.common.protocol.AggreGateDeviceControllerProvider;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.server.TrackersHelper;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorFrameData;
import com.renretec.aggregate.component.datatableeditor.EditorMenuAction;
import com.renretec.aggregate.component.systemtree.TransferableReferences;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class Trackers extends DmfComponent<EditorFrameData>
{
	/**
	 * Single editor that holds every tracker row from every server; all row edits go through it on
	 * the event thread.
	 */
	private final DataTableEditor viewer;
	/**
	 * Resolves a server name, as stored in a row's "serverName" field or a dropped reference, back
	 * to its controller.
	 */
	private final AggreGateDeviceControllerProvider deviceControllerProvider;
	
	/**
	 * Insertion-ordered maps from controller to the listener created for it by the matching
	 * getter; removeTrackers reads them to unregister and then clears the entry.
	 */
	private final Map<RemoteServerController, TrackerAddedListener> addListeners = new LinkedHashMap<RemoteServerController, TrackerAddedListener>();
	private final Map<RemoteServerController, TrackerRemovedListener> removeListeners = new LinkedHashMap<RemoteServerController, TrackerRemovedListener>();
	private final Map<RemoteServerController, TrackListener> trackListeners = new LinkedHashMap<RemoteServerController, TrackListener>();
	
	public Trackers(final Frame ownerFrame, AggreGateDeviceControllerProvider deviceControllerProvider)
	{
		this.deviceControllerProvider = deviceControllerProvider;
		setLayout(new BorderLayout());
		
		viewer = new DataTableEditor(ownerFrame, new DataTable(TrackersHelper.TRACKERS_FORMAT), null, true, true, true, true);
		// The model is told to use the "hidden" field of the trackers format as its hiding field.
		viewer.getModel().setHidingField("hidden");
		viewer.getModel().setUseWhiteBackground(true);
		viewer.addContextMenuAction(new ConfigureMenuAction());
		viewer.addContextMenuAction(new DeleteMenuAction());
		viewer.start();
		add(viewer, BorderLayout.CENTER);
		
		// Lets context references be dropped onto the panel, which asks the server to build a
		// tracker from them.
		setTransferHandler(new TrackersTransferHandler());
	}
	
	/**
	 * Re-adding a controller first clears its rows and listeners, so rows are not duplicated;
	 * because invokeLater runs tasks in FIFO order, the queued removal of old rows runs before the
	 * rows queued below are added.
	 */
	public void addTrackers(RemoteServerController controller)
	{
		removeTrackers(controller);
		// The "*" wildcard makes the mask match the trackers contexts of all users, not only the
		// account's own user.
		String mask = ContextUtils.trackersContextName("*");
		List<Context> contexts = ContextUtils.expandMaskToContexts(mask, (ContextManager) controller.getContextManager());
		// Registered on the mask rather than on each found context, so trackers contexts matching
		// later also report added and removed children.
		controller.getContextManager().addMaskEventListener(mask, "childAdded", getAddListener(controller));
		controller.getContextManager().addMaskEventListener(mask, "childRemoved", getRemoveListener(controller));
		
		for (Context trackersContext : contexts)
		{
			try
			{
				DataTable trackers = trackersContext.callFunction("trackers");
				
				for (DataRecord rec : trackers)
				{
					// The parent of a trackers context is passed as the user context; addTracker
					// compares its name with the account username to decide whether to show an
					// owner.
					addTracker(controller, trackersContext.getParent(), rec);
				}
				
				// The same TrackListener instance is attached to each trackers context of this
				// controller.
				trackersContext.addEventListener("track", getTrackListener(controller));
			} catch (ContextException ex)
			{
				Logger.getLogger("ag.trackers").error("Error initializing trackers", ex);
			}
		}
	}
	
	public void addTracker(final RemoteServerController controller, final Context userContext, final DataRecord rec)
	{
		// Runs on the event thread because it changes the editor's table; the caller may be an
		// event listener thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				RemoteServer device = controller.getDevice();
				String server = device.toString();
				
				// When the trackers belong to another user, the description gains an owner part:
				// device text, then ", ", the localized "owner" label, ": " and the user context
				// text.
				if (!Util.equals(controller.getDevice().getUsername(), userContext.getName()))
				{
					server += ", " + Cres.get().getString("owner") + ": " + userContext.toString();
				}
				
				// The incoming record is copied into a fresh record of the viewer's own format, so
				// the extra server fields can be set on it.
				DataRecord newRec = new DataRecord(viewer.getDataTable().getFormat());
				DataTableReplication.copyRecord(rec, newRec, true, true, null);
				newRec.setValue("serverName", device.getName());
				newRec.setValue("serverDescription", server);
				
				viewer.addRecord(newRec);
			}
		});
	}
	
	public void removeTrackers(final RemoteServerController controller)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (viewer == null)
				{
					return;
				}
				
				// Iterates a clone while removing from the viewer, going from the last index down
				// so earlier indexes stay valid: with rows 0 to 3 and rows 1 and 3 matching, row 3
				// is removed first, then row 1; going upward, removing row 1 would shift the old
				// row 3 to index 2.
				DataTable trackers = viewer.getDataTable().clone();
				
				for (int i = trackers.getRecordCount() - 1; i >= 0; i--)
				{
					DataRecord rec = trackers.getRecord(i);
					
					if (rec.getString("serverName").equals(controller.getDevice().getName()))
					{
						viewer.removeRecord(i);
					}
				}
			}
		});
		
		// Unlike the row removal, listener detachment runs at once on the calling thread.
		try
		{
			String mask = ContextUtils.trackersContextName("*");
			
			ContextEventListener addListener = addListeners.get(controller);
			
			if (addListener != null)
			{
				controller.getContextManager().removeMaskEventListener(mask, "childAdded", addListener);
			}
			
			ContextEventListener removeListener = removeListeners.get(controller);
			
			if (removeListener != null)
			{
				controller.getContextManager().removeMaskEventListener(mask, "childRemoved", removeListener);
			}
			
			mask = ContextUtils.trackersContextName("*");
			ContextEventListener trackListener = trackListeners.get(controller);
			
			if (trackListener != null)
			{
				controller.getContextManager().removeMaskEventListener(mask, "track", trackListener);
			}
		} catch (Exception ex)
		{
			// indexOfThrowable searches the whole cause chain and returns -1 when no
			// DisconnectionException is found; only those other failures are logged, since a
			// disconnected server cannot accept the removal.
			if (ExceptionUtils.indexOfThrowable(ex, DisconnectionException.class) == -1)
			{
				Logger.getLogger("ag.trackers").warn("Error removing trackers listeners", ex);
			}
		}
		
		// Entries are dropped even if unregistering failed, so the next addTrackers gets new
		// listener instances from the getters.
		addListeners.remove(controller);
		removeListeners.remove(controller);
		trackListeners.remove(controller);
	}
	
	/**
	 * Removes only rows whose server name and tracker context path both match, leaving that
	 * server's other trackers in place.
	 */
	public void removeTracker(final AggreGateDevice device, final String path)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (viewer == null)
				{
					return;
				}
				
				DataTable trackers = viewer.getDataTable().clone();
				
				for (int i = trackers.getRecordCount() - 1; i >= 0; i--)
				{
					DataRecord rec = trackers.getRecord(i);
					
					if (rec.getString("serverName").equals(device.getName()) && rec.getString("path").equals(path))
					{
						viewer.removeRecord(i);
					}
				}
			}
		});
	}
	
	/**
	 * The viewer is wrapped as a value storage so TrackersHelper can read the table and write
	 * single cells through the editor, on the event thread.
	 */
	public void processTrackEvent(final String serverName, final Event event)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				DataTableEditorHelper.DTEValueStorage storage = new DataTableEditorHelper.DTEValueStorage()
				{
					@Override
					public DataTable getDataTable()
					{
						return viewer.getDataTable();
					}

					@Override
					public void setValue(int record, String field, Object value)
					{
						viewer.setValue(record, field, value);
					}
				};
				
				TrackersHelper.processTrackEvent(storage, event, serverName);
			}
		});
	}
	
	/**
	 * Creates the listener lazily and returns the same instance on later calls for the controller,
	 * which is what lets removeTrackers unregister it.
	 */
	private ContextEventListener getAddListener(RemoteServerController controller)
	{
		if (!addListeners.containsKey(controller))
		{
			addListeners.put(controller, new TrackerAddedListener(controller));
		}
		
		return addListeners.get(controller);
	}
	
	private ContextEventListener getRemoveListener(RemoteServerController controller)
	{
		if (!removeListeners.containsKey(controller))
		{
			removeListeners.put(controller, new TrackerRemovedListener(controller));
		}
		
		return removeListeners.get(controller);
	}

	private ContextEventListener getTrackListener(RemoteServerController controller)
	{
		if (!trackListeners.containsKey(controller))
		{
			trackListeners.put(controller, new TrackListener(controller));
		}
		
		return trackListeners.get(controller);
	}

	@Override
	public void shutdown()
	{
		if (viewer != null)
		{
			viewer.shutdown();
		}
	}
	
	@Override
	public EditorFrameData readFrameData()
	{
		return viewer.readFrameData();
	}
	
	@Override
	public void writeFrameData(EditorFrameData data)
	{
		viewer.writeFrameData(data);
	}
	
	/**
	 * Context menu actions that first resolve the clicked row's server controller and tracker
	 * context, and stop with a warning if either is unavailable.
	 */
	private abstract class TrackersMenuAction extends EditorMenuAction
	{
		public TrackersMenuAction(String description)
		{
			super(description);
		}
		
		@Override
		public void execute(String entity, DataRecord record, String field)
		{
			String server = record.getString("serverName");
			RemoteServerController controller = (RemoteServerController) deviceControllerProvider.getDeviceController(server);
			
			if (controller == null)
			{
				Logger.getLogger("ag.trackers").warn("Server account not available: " + server);
				return;
			}
			
			String trackerContextPath = record.getString("path");
			// The row's "path" field holds the full tracker context path, looked up in that
			// server's context manager.
			Context trackerContext = controller.getContextManager().get(trackerContextPath);
			
			if (trackerContext == null)
			{
				Logger.getLogger("ag.trackers").warn("Tracker context not available: " + trackerContextPath);
				return;
			}
			
			executeTrackerAction(controller, trackerContext);
		}
		
		public abstract void executeTrackerAction(RemoteServerController controller, Context trackerContext);
	}
	
	/**
	 * Asks the server to run its "delete" action on the tracker context; the row itself is removed
	 * later by the childRemoved listener, if the server reports it.
	 */
	private class DeleteMenuAction extends TrackersMenuAction
	{
		public DeleteMenuAction()
		{
			super(Cres.get().getString("delete"));
		}
		
		@Override
		public void executeTrackerAction(RemoteServerController controller, Context trackerContext)
		{
			InvokeActionOperation.invoke("delete", trackerContext, controller, null);
		}
	}
	
	/**
	 * Asks the server to run its "configure" action on the tracker context.
	 */
	private class ConfigureMenuAction extends TrackersMenuAction
	{
		public ConfigureMenuAction()
		{
			super(Cres.get().getString("configure"));
		}
		
		@Override
		public void executeTrackerAction(RemoteServerController controller, Context trackerContext)
		{
			InvokeActionOperation.invoke("configure", trackerContext, controller, null);
		}
	}
	
	/**
	 * Accepts dropped context references and turns each into a "build" action on the receiving
	 * server's trackers context.
	 */
	private class TrackersTransferHandler extends TransferHandler
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public boolean canImport(TransferSupport support)
		{
			// A drop is accepted only if every reference names both a context and a server; an
			// empty array of references is accepted, and a failure reading the data is rethrown
			// unchecked.
			if (!support.isDataFlavorSupported(TransferableReferences.REFERENCE_FLAVOR))
			{
				return false;
			}
			
			try
			{
				Reference[] transferred = TransferableReferences.getTransferredReferences(support);
				
				for (int i = 0; i < transferred.length; i++)
				{
					Reference reference = transferred[i];
					
					if (reference.getContext() == null || reference.getServer() == null)
					{
						return false;
					}
				}
			} catch (Exception ex)
			{
				throw new IllegalStateException(ex.getMessage(), ex);
			}
			
			return true;
		}
		
		@SuppressWarnings("synthetic-access")
		@Override
		public boolean importData(TransferSupport support)
		{
			// References are processed in order and the first unresolved one returns false; build
			// actions already invoked for earlier references are not undone.
			try
			{
				Reference[] transferred = TransferableReferences.getTransferredReferences(support);
				
				for (int i = 0; i < transferred.length; i++)
				{
					Reference reference = transferred[i];
					
					//Receiving server
					String server = reference.getServer();
					
					RemoteServerController controller = (RemoteServerController) deviceControllerProvider.getDeviceController(server);
					
					if (controller == null)
					{
						Logger.getLogger("ag.trackers").warn("Server account not available: " + server);
						return false;
					}

					// The build runs in the account user's own trackers context, not in the
					// context the reference came from.
					String trackersContextPath = ContextUtils.trackersContextName(controller.getDevice().getUsername());
					Context trackersContext = controller.getContextManager().get(trackersContextPath);
					
					if (trackersContext == null)
					{
						Logger.getLogger("ag.trackers").warn("Trackers context not available: " + trackersContextPath);
						return false;
					}
					
					String droppedContextPath = reference.getContext();
					// The dropped context path is resolved through the trackers context.
					Context droppedContext = trackersContext.get(droppedContextPath);
					
					if (droppedContext == null)
					{
						Logger.getLogger("ag.trackers").warn("Context not available: " + droppedContextPath);
						return false;
					}
					
					InvokeActionOperation.invoke("build", trackersContext, controller, ActionUtils.createDndActionParameters(droppedContext));
				}
			} catch (Exception ex)
			{
				Logger.getLogger("ag.trackers").error("Error importing reference", ex);
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Handles childAdded on a trackers context: the event's "child" value names the new tracker,
	 * and calling "trackers" with that name yields its single record.
	 */
	private class TrackerAddedListener extends DefaultContextEventListener
	{
		private final RemoteServerController controller;

		public TrackerAddedListener(RemoteServerController controller)
		{
			this.controller = controller;
		}
		
		@SuppressWarnings("synthetic-access")
		@Override
		public void handle(Event event) throws EventHandlingException
		{
			try
			{
				Context trackersContext = controller.getContextManager().get(event.getContext());
				
				if (trackersContext != null)
				{
					DataRecord tracker = trackersContext.callFunction("trackers", new Object[] {event.getData().rec().getString("child")}).rec();
					// Goes through the main frame's Trackers instance rather than the enclosing
					// one.
					ComponentHelper.getMainFrame().getTrackers().addTracker(controller, trackersContext.getParent(), tracker);
				}
			} catch (Exception ex)
			{
				Logger.getLogger("ag.system_tree").warn("Error adding tracker", ex);
			}
		}
	}
	
	/**
	 * Handles childRemoved: the tracker's path is rebuilt from the event's context and the "child"
	 * value, so removeTracker can compare it with the rows' "path" field.
	 */
	private class TrackerRemovedListener extends DefaultContextEventListener
	{
		private final RemoteServerController controller;
		
		public TrackerRemovedListener(RemoteServerController controller)
		{
			this.controller = controller;
		}
		
		@SuppressWarnings("synthetic-access")
		@Override
		public void handle(Event event) throws EventHandlingException
		{
			try
			{
				String trackerContextPath = ContextUtils.createName(new String[] { event.getContext(), event.getData().rec().getString("child")});
				ComponentHelper.getMainFrame().getTrackers().removeTracker(controller.getDevice(), trackerContextPath);
			} catch (Exception ex)
			{
				Logger.getLogger("ag.system_tree").warn("Error removing tracker", ex);
			}
		}
	}
	
	/**
	 * Forwards "track" events with the device name, the same value addTracker writes into the
	 * rows' "serverName" field.
	 */
	private class TrackListener extends DefaultContextEventListener
	{
		private final RemoteServerController controller;
		
		public TrackListener(RemoteServerController controller)
		{
			this.controller = controller;
		}
		
		@SuppressWarnings("synthetic-access")
		@Override
		public void handle(Event event) throws EventHandlingException
		{
			ComponentHelper.getMainFrame().getTrackers().processTrackEvent(controller.getDevice().getName(), event);
		}
	}
}
