/*
 * Gives a container whose layout is governed by its holder a reduced set of variables. After the
 * base container builds its definitions, it removes every variable except the shared layout and
 * grid settings, visibility and bindings. It then swaps in a layout definition whose bindings are
 * pruned to that same set, and adds an order number. The name list is also read by the holder
 * context, which removes these same variables from itself.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDependentContainer;

import java.util.Arrays;
import java.util.List;

public class WDependentContainerContext<C extends WComponentContext, T extends WDependentContainer> extends WContainerContext<C, T> {

  /**
   * Variables a dependent container keeps; WDependentContainersHolderContext removes exactly these
   * names from the holder.
   */
  public final static List<String> DEPENDENT_CONTAINER_VARIABLES = Arrays.asList("layout", "showGrid", "gridStep", "snapToGrid");

  public static final String V_INDEX = "index";
  /**
   * Index is an integer field whose format string carries the bounds 1 and 2147483647
   * (Integer.MAX_VALUE).
   */
  public static final TableFormat VFT_INDEX = new TableFormat(1, 1, "<index><I><F=C><A=1><V=<L=1 2147483647>>");
  
  public static VariableDefinition INDEX_VD = new VariableDefinition(V_INDEX, VFT_INDEX, true, true, Cres.get().getString("wOrderNumber"), "default");

  private final static VariableDefinition LAYOUT_VD;

  static {
    // Both the definition and its format are cloned, so pruning bindings below leaves
    // WContainerContext.LAYOUT_VD unchanged.
    LAYOUT_VD = WContainerContext.LAYOUT_VD.clone();
    TableFormat format = LAYOUT_VD.getFormat().clone();
    // Iterates the original format's bindings while removing from the clone, so the collection
    // being looped over is never modified. Bindings whose target entity is outside the kept list
    // are dropped, e.g. one targeting "showGrid" stays.
    for (Binding bs : LAYOUT_VD.getFormat().getBindings()) {
      if (!DEPENDENT_CONTAINER_VARIABLES.contains(bs.getReference().getEntity())) {
        format.removeBinding(bs);
      }
    }
    LAYOUT_VD.setFormat(format);
  }

  public WDependentContainerContext(T component, WidgetTemplate widget) {
    super(component, widget);
  }

  @Override
  public T getComponent() {
    return super.getComponent();
  }

  @Override
  protected void createVariableDefinitions() {
    super.createVariableDefinitions();
    // Order matters: pruning runs before the layout swap and index addition, so neither the new
    // layout nor INDEX_VD gets removed.
    leaveOnlyDependentContainerVariables();
    substituteLayoutVariable();
    addDefaultVariableDefinition(INDEX_VD);

  }

  /**
   * Does nothing for any layout value, so the base constraint-definition rebuild never runs for
   * dependent containers.
   */
  @Override
  public void resetConstraintsVD(int layout) {
  }

  private void leaveOnlyDependentContainerVariables() {
    for (VariableDefinition vd : getVariableDefinitions()) {
      String variableName = vd.getName();
      // Besides the shared layout and grid names, "visible" and "bindings" are also kept.
      if (!DEPENDENT_CONTAINER_VARIABLES.contains(variableName) && !"visible".equals(variableName) && !"bindings".equals(variableName)) {
        removeVariableDefinition(variableName);
      }
    }
  }

  private void substituteLayoutVariable() {
    // The inherited layout definition is removed before adding the pruned copy under the same
    // name.
    removeVariableDefinition("layout");
    addVariableDefinition(LAYOUT_VD);
  }
}
