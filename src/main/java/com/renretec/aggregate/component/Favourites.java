/*
 * Shows favourites from connected servers in one table and keeps that table in sync with
 * server-side changes. addFavourites reads the existing favourites from every context matching the
 * favourites mask. It also registers, per controller, child-added and child-removed listeners on
 * those contexts and an "updated" listener on each favourite context; these listeners add, remove
 * or replace rows. Row changes are queued with SwingUtilities.invokeLater so they run on the event
 * dispatch thread in call order, while listener registration runs on the calling thread. Menu
 * actions and drag-and-drop find the controller again from the server name stored in a row or
 * reference, then invoke actions on the server.
 */
package com.renretec.aggregate.component;

import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionUtils;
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
import com.renretec.aggregate.common.protocol.AggreGateDeviceControllerProvider;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.server.FavouritesHelper;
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

public class Favourites extends DmfComponent<EditorFrameData>
{
	/**
	 * Starts with an empty table in the favourites format; rows are only added and removed through
	 * addFavourite and removeFavourites.
	 */
	private final DataTableEditor viewer;
	
	/**
	 * Maps a server name back to its controller for the menu actions and for drops.
	 */
	private final AggreGateDeviceControllerProvider deviceControllerProvider;
	
	/**
	 * Holds one listener of each kind per controller, cached so the exact instance that was
	 * registered can later be passed to the matching remove call; entries are dropped when all
	 * favourites of that controller are removed.
	 */
	private final Map<RemoteServerController, FavouriteAddedListener> addListeners = new LinkedHashMap<RemoteServerController, FavouriteAddedListener>();
	private final Map<RemoteServerController, FavouriteRemovedListener> removeListeners = new LinkedHashMap<RemoteServerController, FavouriteRemovedListener>();
	private final Map<RemoteServerController, FavouriteUpdatedListener> updateListeners = new LinkedHashMap<RemoteServerController, FavouriteUpdatedListener>();
	
	public Favourites(final Frame ownerFrame, final AggreGateDeviceControllerProvider deviceControllerProvider)
	{
		this.deviceControllerProvider = deviceControllerProvider;
		
		setLayout(new BorderLayout());
		
		this.viewer = new DataTableEditor(ownerFrame, new DataTable(FavouritesHelper.FAVOURITES_FORMAT), null, true, true, true, true);
		this.viewer.getModel().setDeviceControllerProvider(deviceControllerProvider);
		this.viewer.addContextMenuAction(new ConfigureMenuAction());
		this.viewer.addContextMenuAction(new DeleteMenuAction());
		this.viewer.start();
		
		add(this.viewer, BorderLayout.CENTER);
		
		// Accepts dropped references from other components; see FavouritesTransferHandler.
		setTransferHandler(new FavouritesTransferHandler());
	}
	
	/**
	 * Replaces all rows and listeners for this controller. The removal queued first runs before
	 * the queued adds, so even a repeated call leaves one copy of each row and one registered
	 * listener of each kind.
	 */
	public void addFavourites(RemoteServerController controller)
	{
		removeFavourites(controller, null);
		
		// Passing "*" where importData passes a user name makes the mask match every user's
		// favourites context.
		final String mask = ContextUtils.favouritesContextName("*");
		List<Context> contexts = ContextUtils.expandMaskToContexts(mask, (ContextManager) controller.getContextManager());
		// The add and remove listeners go on the mask, while the update listener goes on each
		// favourite context, both below and in FavouriteAddedListener.
		controller.getContextManager().addMaskEventListener(mask, "childAdded", getAddListener(controller));
		controller.getContextManager().addMaskEventListener(mask, "childRemoved", getRemoveListener(controller));
		
		for (Context favouritesContext : contexts)
		{
			try
			{
				// The "favourites" function returns one record per favourite; the favourites
				// context's parent is the user context, used to label the owner.
				for (DataRecord rec : favouritesContext.callFunction("favourites"))
				{
					addFavourite(controller, favouritesContext.getParent(), rec);
				}
				
				// Existing favourite contexts get the update listener here; ones created later get
				// it in FavouriteAddedListener.
				for (Context con : (java.util.List<Context>) favouritesContext.getChildren())
				{
					con.addEventListener("updated", getUpdateListener(controller));
				}
			}
			catch (ContextException ex)
			{
				// A failure in one favourites context is logged, and the remaining contexts are
				// still loaded.
				Logger.getLogger("ag.favourites").error("Error initializing favourites", ex);
			}
		}
	}
	
	/**
	 * Runs later on the event dispatch thread and changes the given record in place before copying
	 * it into the table.
	 */
	public void addFavourite(final RemoteServerController controller, final Context userContext, final DataRecord rec)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				RemoteServer device = controller.getDevice();
				String server = device.toString();
				
				// When the favourites belong to a user other than the logged-in account, the
				// server column gets a suffix: a comma, the localized "owner" label, a colon and
				// the user context's text.
				if (!Util.equals(controller.getDevice().getUsername(), userContext.getName()))
				{
					server += ", " + Cres.get().getString("owner") + ": " + userContext.toString();
				}
				
				rec.setValue("server", server);
				
				// Each reference field is rewritten to carry this device's name as its server;
				// removeFavourites and the menu actions later read refServer back to find the
				// controller.
				Reference ref = new Reference(rec.getString("refServer"));
				ref.setServer(device.getName());
				rec.setValue("refServer", ref.getImage());

				ref = new Reference(rec.getString("refDescription"));
				ref.setServer(device.getName());
				rec.setValue("refDescription", ref.getImage());

				ref = new Reference(rec.getString("refMask"));
				ref.setServer(device.getName());
				rec.setValue("refMask", ref.getImage());

				ref = new Reference(rec.getString("refAction"));
				ref.setServer(device.getName());
				rec.setValue("refAction", ref.getImage());
				
				// Copying into a new record in the table's own format keeps the table from holding
				// the caller's record object.
				DataRecord newRec = new DataRecord(viewer.getDataTable().getFormat());
				DataTableReplication.copyRecord(rec, newRec, true, true, null);
				
				viewer.addRecord(newRec);
			}
		});
	}
	
	/**
	 * With a null path, removes every row from this controller and detaches all its listeners;
	 * otherwise it removes only the rows whose path column equals path and keeps the listeners.
	 */
	public void removeFavourites(final RemoteServerController controller, final String path)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (viewer != null)
				{
					// Walks a copy from the last row down, so removing row i from the live table
					// never shifts a row not yet checked; for example, with matches at rows 1 and
					// 3, row 3 goes first and row 1 keeps its index.
					DataTable favourites = viewer.getDataTable().clone();
					
					for (int i = favourites.getRecordCount() - 1; i >= 0; i--)
					{
						DataRecord rec = favourites.getRecord(i);
						Reference ref = new Reference(rec.getValue("refServer").toString());
						
						// Rows are matched by the server name that addFavourite put into
						// refServer.
						if (Util.equals(ref.getServer(), controller.getDevice().getName()) && (path == null || Util.equals(rec.getString("path"), path)))
						{
							viewer.removeRecord(i);
						}
					}
				}
			}
		});
		
		// Listener detachment runs now on the calling thread, while the row removal above is still
		// queued.
		if (path == null)
		{
			try
			{
				String mask = ContextUtils.favouritesContextName("*");
				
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
				
				// The update listener is registered per context with "updated", so it is detached
				// from each favourite context matching the mask.
				mask = ContextUtils.favouriteContextName("*", "*");
				
				ContextEventListener updateListener = updateListeners.get(controller);
				
				if (updateListener != null)
				{
					List<Context> favouriteContexts = ContextUtils.expandMaskToContexts(mask, (ContextManager) controller.getContextManager());
					for (Context con : favouriteContexts)
					{
						con.removeEventListener("updated", updateListener);
					}
				}
				
			}
			catch (Exception ex)
			{
				// Errors with a DisconnectionException anywhere in their cause chain are dropped
				// silently; other errors are logged as warnings.
				if (ExceptionUtils.indexOfThrowable(ex, DisconnectionException.class) == -1)
				{
					Logger.getLogger("ag.favourites").warn("Error removing favourites listeners", ex);
				}
			}
			
			// Cache entries are cleared even when detaching failed, so the next addFavourites
			// creates new listener instances.
			addListeners.remove(controller);
			removeListeners.remove(controller);
			updateListeners.remove(controller);
		}
	}
	
	/**
	 * Returns the cached listener for the controller and creates it on first use; the other two
	 * getters work the same way.
	 */
	private ContextEventListener getAddListener(RemoteServerController controller)
	{
		if (!addListeners.containsKey(controller))
		{
			addListeners.put(controller, new FavouriteAddedListener(controller));
		}
		
		return addListeners.get(controller);
	}
	
	private ContextEventListener getRemoveListener(RemoteServerController controller)
	{
		if (!removeListeners.containsKey(controller))
		{
			removeListeners.put(controller, new FavouriteRemovedListener(controller));
		}
		
		return removeListeners.get(controller);
	}
	
	private ContextEventListener getUpdateListener(RemoteServerController controller)
	{
		if (!updateListeners.containsKey(controller))
		{
			updateListeners.put(controller, new FavouriteUpdatedListener(controller));
		}
		
		return updateListeners.get(controller);
	}
	
	/**
	 * Stops only the table editor; listeners registered on servers are left as they are.
	 */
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
	 * Handles childAdded on a favourites context, where the event data carries the new child's
	 * name.
	 */
	private class FavouriteAddedListener extends DefaultContextEventListener
	{
		private final RemoteServerController controller;
		
		public FavouriteAddedListener(RemoteServerController controller)
		{
			this.controller = controller;
		}
		
		@Override
		public void handle(Event event) throws EventHandlingException
		{
			try
			{
				// The event's context is the favourites context path; if it cannot be found
				// locally, nothing happens.
				Context favouritesContext = controller.getContextManager().get(event.getContext());
				
				if (favouritesContext != null)
				{
					String name = event.getData().rec().getString("child");
					
					// Calling "favourites" with the child name returns only that favourite, and
					// its single record becomes one new row.
					addFavourite(controller, favouritesContext.getParent(), favouritesContext.callFunction("favourites", name).rec());
					
					Context favouriteContext = favouritesContext.getChild(name);
					
					if (favouriteContext != null)
					{
						// The new favourite gets the update listener, so its later changes reach
						// the table.
						favouriteContext.addEventListener("updated", getUpdateListener(controller));
					}
				}
			}
			catch (Exception ex)
			{
				// Failures are logged rather than passed back as EventHandlingException.
				Logger.getLogger("ag.system_tree").warn("Error adding favourite", ex);
			}
		}
	}
	
	/**
	 * Handles childRemoved by building the removed child's full path from the event context and
	 * the child name, then removing the rows whose path equals it.
	 */
	private class FavouriteRemovedListener extends DefaultContextEventListener
	{
		private final RemoteServerController controller;
		
		public FavouriteRemovedListener(RemoteServerController controller)
		{
			this.controller = controller;
		}
		
		@Override
		public void handle(Event event) throws EventHandlingException
		{
			try
			{
				String name = event.getData().rec().getString("child");
				
				removeFavourites(controller, ContextUtils.createName(event.getContext(), name));
			}
			catch (Exception ex)
			{
				Logger.getLogger("ag.system_tree").warn("Error removing favourite", ex);
			}
		}
	}
	
	private class FavouriteUpdatedListener extends DefaultContextEventListener
	{
		private final RemoteServerController controller;
		
		public FavouriteUpdatedListener(RemoteServerController controller)
		{
			this.controller = controller;
		}
		
		@Override
		public void handle(Event event) throws EventHandlingException
		{
			try
			{
				// The event context is the changed favourite; its parent is the favourites context
				// and its grandparent is the user context.
				Context favouriteContext = controller.getContextManager().get(event.getContext());
				
				if (favouriteContext != null)
				{
					// Replaces the row by removing and then adding; both steps are queued on the
					// event dispatch thread in this order, so the old row is gone before the new
					// one is added.
					removeFavourites(controller, event.getContext());
					addFavourite(controller, favouriteContext.getParent().getParent(), favouriteContext.getParent().callFunction("favourites", favouriteContext.getName()).rec());
				}
			}
			catch (Exception ex)
			{
				Logger.getLogger("ag.system_tree").warn("Error updating favourite", ex);
			}
		}
	}
	
	/**
	 * Finds the controller from the clicked row's refServer and the favourite context from its
	 * path column, then hands both to the subclass; if either is missing, it logs a warning and
	 * does nothing.
	 */
	private abstract class FavouritesMenuAction extends EditorMenuAction
	{
		public FavouritesMenuAction(String description)
		{
			super(description);
			
		}
		
		@Override
		public void execute(String entity, DataRecord record, String field)
		{
			String server = new Reference(record.getString("refServer")).getServer();
			RemoteServerController controller = (RemoteServerController) deviceControllerProvider.getDeviceController(server);
			
			if (controller == null)
			{
				Logger.getLogger("ag.trackers").warn("Server account not available: " + server);
				return;
			}
			
			String favouriteContextPath = record.getString("path");
			Context favouriteContext = controller.getContextManager().get(favouriteContextPath);
			
			if (favouriteContext == null)
			{
				Logger.getLogger("ag.trackers").warn("Tracker context not available: " + favouriteContextPath);
				return;
			}
			
			executeFavouriteAction(controller, favouriteContext);
		}
		
		public abstract void executeFavouriteAction(RemoteServerController controller, Context trackerContext);
	}
	
	/**
	 * Invokes the server action named "delete" on the favourite's context, with no parameters.
	 */
	private class DeleteMenuAction extends FavouritesMenuAction
	{
		public DeleteMenuAction()
		{
			super(Cres.get().getString("delete"));
		}
		
		@Override
		public void executeFavouriteAction(RemoteServerController controller, Context trackerContext)
		{
			InvokeActionOperation.invoke("delete", trackerContext, controller, null);
		}
	}
	
	/**
	 * Invokes the server action named "configure" on the favourite's context, with no parameters.
	 */
	private class ConfigureMenuAction extends FavouritesMenuAction
	{
		public ConfigureMenuAction()
		{
			super(Cres.get().getString("configure"));
		}
		
		@Override
		public void executeFavouriteAction(RemoteServerController controller, Context trackerContext)
		{
			InvokeActionOperation.invoke("configure", trackerContext, controller, null);
		}
	}
	
	/**
	 * Turns each dropped context reference into an "add" action on the favourites context of the
	 * logged-in account of that reference's server.
	 */
	private class FavouritesTransferHandler extends TransferHandler
	{
		@Override
		public boolean canImport(TransferSupport support)
		{
			// Accepts a drop only when every reference names both a server and a context; an empty
			// reference array passes, and errors while reading the transfer become an unchecked
			// IllegalStateException.
			if (!support.isDataFlavorSupported(TransferableReferences.REFERENCE_FLAVOR))
			{
				return false;
			}
			
			try
			{
				Reference[] references = TransferableReferences.getTransferredReferences(support);
				
				for (Reference reference : references)
				{
					if (reference.getContext() == null || reference.getServer() == null)
					{
						return false;
					}
				}
				
				return true;
			}
			catch (Exception ex)
			{
				throw new IllegalStateException(ex.getMessage(), ex);
			}
		}
		
		@Override
		public boolean importData(TransferSupport support)
		{
			try
			{
				// References are handled in order; the first one that cannot be resolved ends the
				// import with false, after the add actions of earlier references have already been
				// invoked.
				Reference[] references = TransferableReferences.getTransferredReferences(support);
				
				for (Reference reference : references)
				{
					String server = reference.getServer();
					RemoteServerController controller = (RemoteServerController) deviceControllerProvider.getDeviceController(server);
					
					if (controller == null)
					{
						Logger.getLogger("ag.favourites").warn("Server account not available: " + server);
						return false;
					}
					
					// Drops always go into the favourites of this connection's own username,
					// unlike addFavourites, which reads every user's favourites.
					String favouritesContextPath = ContextUtils.favouritesContextName(controller.getDevice().getUsername());
					Context favouritesContext = controller.getContextManager().get(favouritesContextPath);
					
					if (favouritesContext == null)
					{
						Logger.getLogger("ag.favourites").warn("Favourites context not available: " + favouritesContextPath);
						return false;
					}
					
					String droppedContextPath = reference.getContext();
					
					// The dropped path is resolved through the favourites context's own get.
					Context droppedContext = favouritesContext.get(droppedContextPath);
					
					if (droppedContext == null)
					{
						Logger.getLogger("ag.favourites").warn("Context not available: " + droppedContextPath);
						return false;
					}
					
					InvokeActionOperation.invoke("add", favouritesContext, controller, ActionUtils.createDndActionParameters(droppedContext));
				}
				
				return true;
			}
			catch (Exception ex)
			{
				// Any error is logged, and the drop is reported as failed.
				Logger.getLogger("ag.trackers").error("Error importing reference", ex);
				return false;
			}
		}
	}
	
}
