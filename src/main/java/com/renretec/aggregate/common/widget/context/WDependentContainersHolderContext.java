/*
 * Makes a container that holds dependent containers drop the layout and grid variables after the
 * base container definitions are built. The dependent containers then carry those variables
 * instead.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDependentContainersHolder;

public class WDependentContainersHolderContext <C extends WComponentContext, T extends WDependentContainersHolder> extends WContainerContext<C, T>  {

  public WDependentContainersHolderContext(T component, WidgetTemplate widget) {
    super(component, widget);
  }

  @Override
  protected void createVariableDefinitions() {
    super.createVariableDefinitions();
    removeVariablesBelongToDependentContainers();
  }

  private void removeVariablesBelongToDependentContainers() {
    // Uses the same list that WDependentContainerContext keeps, so each of these variables appears
    // on one side only.
    for (String variable : WDependentContainerContext.DEPENDENT_CONTAINER_VARIABLES) {
      removeVariableDefinition(variable);
    }

  }

}
