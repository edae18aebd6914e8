// Stand-in for a text editor component (jEdit): a named syntax mode with its properties (e.g. its file).
package org.gjt.sp.jedit;

import java.util.HashMap;
import java.util.Map;

public class Mode
{
  private final String name;
  private final Map<String, Object> props = new HashMap<String, Object>();

  public Mode(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public Object getProperty(String key)
  {
    return props.get(key);
  }

  public void setProperty(String key, Object value)
  {
    props.put(key, value);
  }

  @Override
  public String toString()
  {
    return name;
  }
}
