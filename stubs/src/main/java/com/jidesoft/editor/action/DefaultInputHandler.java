// Stand-in for a commercial code editor component: key bindings of the text actions, kept in a
// shortcut schema that the user may edit.
package com.jidesoft.editor.action;

import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public class DefaultInputHandler implements InputHandler
{
  private final ShortcutSchemaManager shortcutSchemaManager = new ShortcutSchemaManager();

  public DefaultInputHandler()
  {
    int menu = KeyEvent.CTRL_DOWN_MASK;
    shortcutSchemaManager.setShortcut(DefaultEditorKit.selectAllAction, KeyStroke.getKeyStroke(KeyEvent.VK_A, menu));
    shortcutSchemaManager.setShortcut(DefaultEditorKit.copyAction, KeyStroke.getKeyStroke(KeyEvent.VK_C, menu));
    shortcutSchemaManager.setShortcut(DefaultEditorKit.cutAction, KeyStroke.getKeyStroke(KeyEvent.VK_X, menu));
    shortcutSchemaManager.setShortcut(DefaultEditorKit.pasteAction, KeyStroke.getKeyStroke(KeyEvent.VK_V, menu));
    shortcutSchemaManager.setShortcut(DefaultEditorKit.beginAction, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, menu));
    shortcutSchemaManager.setShortcut(DefaultEditorKit.endAction, KeyStroke.getKeyStroke(KeyEvent.VK_END, menu));
  }

  public ShortcutSchemaManager getShortcutSchemaManager()
  {
    return shortcutSchemaManager;
  }

  public void install(JComponent component)
  {
    for (Map.Entry<String, KeyStroke> e : shortcutSchemaManager.getShortcuts().entrySet())
    {
      Action action = component.getActionMap().get(e.getKey());
      if (action != null && e.getValue() != null)
      {
        component.getInputMap(JComponent.WHEN_FOCUSED).put(e.getValue(), e.getKey());
      }
    }
  }
}
