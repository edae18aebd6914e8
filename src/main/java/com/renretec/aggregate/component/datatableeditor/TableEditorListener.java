/*
 * Defines the callbacks a table editor sends to its listeners: editor shown or hidden, rows added,
 * moved or removed, cell editing started or stopped, and data changed.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.client.macro.PlatformEventListener;

public interface TableEditorListener extends PlatformEventListener {

  void editorShown(TableEditorEvent e);

  void editorHidden(TableEditorEvent e);

  void rowsAdded(TableEditorEvent e);

  void rowsMoved(TableEditorEvent e);

  void rowsRemoved(TableEditorEvent e);

  void cellEditingStarted(TableEditorEvent e);

  void cellEditingStopped(TableEditorEvent e);

  void dataChanged(TableEditorEvent e);
}
