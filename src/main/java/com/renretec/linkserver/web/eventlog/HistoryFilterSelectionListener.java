/*
 * Reacts to a change of the selected filter description by switching the event log filter. Null or
 * unchanged values are ignored; otherwise the new value is read as a String description, looked up
 * in the model, and passed with the history table to EventLogUIProducer.switchEventLogFilter. The
 * switch runs inside a ViewLockedRunnable executed through Utilities.executeOperation.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.web.SessionContext;
import com.renretec.web.ViewLockedRunnable;
import com.renretec.web.action.Utilities;
import com.renretec.web.model.WebDataTableEditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class HistoryFilterSelectionListener implements PropertyChangeListener {
	private final EventLogModel eventLogModel;
	private final WebDataTableEditor historyTable;
	private final SessionContext sessionContext;

	public HistoryFilterSelectionListener(EventLogModel eventLogModel, WebDataTableEditor historyTable,
			SessionContext sessionContext) {
		// All three collaborators are required; a null argument fails at construction instead of
		// during a property change.
		if (eventLogModel == null)
			throw new NullPointerException();
		if (historyTable == null)
			throw new NullPointerException();
		if (sessionContext == null)
			throw new NullPointerException();
		this.eventLogModel = eventLogModel;
		this.historyTable = historyTable;
		this.sessionContext = sessionContext;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Clearing the selection or re-selecting the same value does not reload the filter or
		// table.
		if (evt.getNewValue() == null || evt.getNewValue().equals(evt.getOldValue())) {
			return;
		}

		Runnable operation = new ViewLockedRunnable(sessionContext) {
			@Override
			public void execute() {
				// The new value must be a String description, otherwise the cast throws
				// ClassCastException.
				FilterListElement fle = eventLogModel.getFilterByStringDescription((String) evt.getNewValue());
				EventLogUIProducer.switchEventLogFilter(fle, historyTable, eventLogModel);
			}

			@Override
			public String toString() {
				return "Event log filter activation";
			}
		};
		Utilities.executeOperation(sessionContext, operation);
	}

}
