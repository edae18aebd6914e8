// Stand-in for a text editor component (jEdit): the source of the editor's settings.
package org.gjt.sp.jedit;

public interface IPropertyManager
{
  String getProperty(String name);
}
