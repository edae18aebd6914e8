// Stand-in for a commercial docking framework: the split container that holds docked frame groups.
package com.jidesoft.docking;

import com.jidesoft.swing.JideSplitPane;

public class ContainerContainer extends JideSplitPane
{
  public ContainerContainer(int orientation)
  {
    super(orientation);
  }
}
