// Stand-in for a commercial shortcut editing component: the key strokes bound to named actions.
package com.jidesoft.shortcut;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.KeyStroke;

public class ShortcutSchemaManager
{
  private final Map<String, KeyStroke> shortcuts = new LinkedHashMap<String, KeyStroke>();
  private final List<Runnable> changeListeners = new CopyOnWriteArrayList<Runnable>();

  public synchronized Map<String, KeyStroke> getShortcuts()
  {
    return new LinkedHashMap<String, KeyStroke>(shortcuts);
  }

  public synchronized KeyStroke getShortcut(String action)
  {
    return shortcuts.get(action);
  }

  public void setShortcut(String action, KeyStroke keyStroke)
  {
    synchronized (this)
    {
      shortcuts.put(action, keyStroke);
    }
    for (Runnable r : changeListeners)
    {
      r.run();
    }
  }

  public void addChangeListener(Runnable listener)
  {
    changeListeners.add(listener);
  }

  public void removeChangeListener(Runnable listener)
  {
    changeListeners.remove(listener);
  }
}
