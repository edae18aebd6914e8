/*
 * Applies a new rows-per-page value from a property change to the history table and reloads it.
 */
package com.renretec.linkserver.web.eventlog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RowsPerPageListener implements PropertyChangeListener
{
  private final EventLogModel eventLogModel;

  public RowsPerPageListener(EventLogModel eventLogModel)
  {
    if (eventLogModel == null)
    {
      throw new NullPointerException();
    }
    this.eventLogModel = eventLogModel;
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt)
  {
    // Returns early when nothing changed, including when both old and new values are null.
    if (evt.getNewValue() == null ? evt.getOldValue() == null : evt.getNewValue().equals(evt.getOldValue()))
    {
      return;
    }
    Object newVal = evt.getNewValue();
    // A null new value falls back to 50; for example 20 changing to null gives 50. A non-Integer
    // value makes the cast fail.
    int rowsPerPage = 50;
    if (newVal != null)
    {
      rowsPerPage = (Integer) newVal;
    }
    eventLogModel.setHistoryRowsPerPage(rowsPerPage);
    // Reload runs after the new page size is set, so the rebuilt table uses it.
    eventLogModel.runLoadRebuildTask(true);

  }
}
