/*
 * Extends the shared event log model with Swing-side helpers: property change support backed by
 * SwingPropertyChangeSupport, a dialog that lets the user fill in filter parameters, and thin
 * wrappers that add or remove a mask event listener on a context manager for an entity reference.
 * Callers supply the context manager and settings to each helper, and the model holds no reference
 * to them.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.AbstractEventLogModel;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.event.SwingPropertyChangeSupport;

import org.apache.log4j.Logger;

public class EventLogModel extends AbstractEventLogModel
{
	/**
	 * Marked transient, so it is skipped if the model is serialized.
	 */
	private transient SwingPropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);
	
	/**
	 * Registration and removal are synchronized on the model, while the fire methods are not.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.addPropertyChangeListener(listener);
	}
	
	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}
	
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
	
	public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
	
	public void firePropertyChange(PropertyChangeEvent evt)
	{
		propertyChangeSupport.firePropertyChange(evt);
	}
	
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
	
	protected PropertyChangeSupport getPropertyChangeSupport()
	{
		return propertyChangeSupport;
	}
	
	/**
	 * Returns the edited table, or null when the log is not displayable (after logging a warning)
	 * or when the dialog's run result is anything other than OK.
	 */
	public DataTable showParametersDialog(final DataTable parameters, final boolean displayable, UserSettings userSettings, final ContextManager contextManager)
	{
		if (!displayable)
		{
			Logger.getLogger("ag.event_log").warn("Error activating filter: need to ask for parameters but event log is not available");
			return null;
		}
		
		// The editor works on the passed parameters table and receives the caller's settings and
		// context manager; the dialog wraps that editor under the localized filter parameters
		// title.
		DataTableEditor dte = new DataTableEditor(ComponentHelper.getMainFrame(), parameters, userSettings, false);
		
		dte.getModel().setContextManager(contextManager);
		
		DataTableEditorDialog dial = new DataTableEditorDialog(ComponentHelper.getMainFrame(),
				Cres.get().getString("elFilterParams"), true, false, dte);
		
		if (dial.run() != DataTableEditorDialog.OK_OPTION)
		{
			return null;
		}
		
		// The result is read back from the editor after OK rather than returned from the
		// parameters argument.
		return dte.getDataTable();
	}
	
	/**
	 * Removal passes the reference's context and entity to the mask listener call, so it should
	 * use the same reference and listener that were given to addEventListener.
	 */
	public void removeEventListener(ContextManager contextManager, ContextEventListener listener, EntityReference ref)
	{
		contextManager.removeMaskEventListener(ref.getContext(), ref.getEntity(), listener);
	}
	
	public void addEventListener(ContextManager contextManager, ContextEventListener listener, EntityReference ref)
	{
		contextManager.addMaskEventListener(ref.getContext(), ref.getEntity(), listener);
	}
}
