// Stand-in for a text editor component (jEdit): the registry of syntax modes by name.
package org.gjt.sp.jedit.syntax;

import org.gjt.sp.jedit.Mode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModeProvider
{
  public static final ModeProvider instance = new ModeProvider();

  private final Map<String, Mode> modes = new LinkedHashMap<String, Mode>();

  public synchronized void addMode(Mode mode)
  {
    modes.put(mode.getName(), mode);
  }

  public synchronized Mode getMode(String name)
  {
    return modes.get(name);
  }

  public synchronized List<Mode> getModes()
  {
    return new ArrayList<Mode>(modes.values());
  }
}
