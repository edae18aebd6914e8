// Stand-in for a commercial grid component suite: listener of sort changes of a sortable table model.
package com.jidesoft.grid;

import java.util.EventListener;

public interface SortListener extends EventListener
{
  void sortChanging(SortEvent event);

  void sortChanged(SortEvent event);
}
