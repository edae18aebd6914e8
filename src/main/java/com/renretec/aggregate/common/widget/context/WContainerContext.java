/*
 * Defines the context variables of a container widget (layout, scrolling, grid display, grid step
 * and snapping) and, per layout, the constraints variables that each accepted child gets in its
 * own context. The static initializer fills the shared table formats and the CONSTRAINT_FORMATS
 * map once, and the two ConstraintsLayoutHelper instances look up their property names in that
 * map. When a child is accepted, editAcceptedChildVariables passes the container's layout to the
 * child's reset of its constraints variables. The helper's createConstraintsVariables then
 * installs getter and setter pairs, which find the child's parent in the widget template on every
 * call and read or write the parent's constraints bean through bean-property reflection.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.GridBagConstraints;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Context of a container: variables of its layout and scrolling. The container also gives each
 * child the variables of its constraints in the container's layout (grid cell and span, or
 * absolute position); these read and write the constraints the container keeps for the child.
 */
public abstract class WContainerContext<C extends WComponentContext, T extends WContainer> extends WAbstractContext<C, T>
{
  /**
   * Group given to every constraints variable that the helpers create. It is built from the
   * "default" group name used by the container's own definitions plus a localized title.
   */
  public static final String GROUP_CONSTRAINTS = ContextUtils.createGroup("default", Res.get().getString("wConstraints"));
  
  /**
   * These two formats start with no field because their fields need selection-value maps, which
   * the static block adds. The formats below are complete at once: each is one record with one
   * field, and its default comes after "A=".
   */
  public static final TableFormat VFT_LAYOUT = new TableFormat(1, 1);
  public static final TableFormat VFT_SCROLLING = new TableFormat(1, 1);
  public static final TableFormat VFT_SCROLLING_AUTO = new TableFormat(1, 1, "<" + WContainer.V_SCROLLING_AUTO + "><B><A=1>");
  public static final TableFormat VFT_SHOW_GRID = new TableFormat(1, 1, "<" + WContainer.V_SHOW_GRID + "><B><A=0>");
  /**
   * Integer grid step that defaults to WContainer.DEFAULT_GRID_STEP, with 1 to 1000 written in its
   * validator string.
   */
  public static final TableFormat VFT_GRID_STEP = new TableFormat(1, 1, "<" + WContainer.V_GRID_STEP + "><I><A=" + WContainer.DEFAULT_GRID_STEP + "><V=<L=1 1000>>");
  public static final TableFormat VFT_SNAP_TO_GRID = new TableFormat(1, 1, "<" + WContainer.V_SNAP_TO_GRID + "><B><A=0>");
  
  /**
   * Assigned only in the static block, after VFT_LAYOUT and VFT_SCROLLING have received their
   * fields.
   */
  public static final VariableDefinition LAYOUT_VD;
  public static final VariableDefinition SCROLLING_VD;
  public static final VariableDefinition SCROLLING_AUTO_VD;
  public static final VariableDefinition SHOW_GRID_VD;
  public static final VariableDefinition GRID_STEP_VD;
  public static final VariableDefinition SNAP_TO_GRID_VD;
  
  /**
   * Insertion order is kept, so getAllConstraintsProperties lists the grid properties first, then
   * xCoordinate, yCoordinate and zOrder. The map is filled only during class initialization.
   */
  private static final Map<String, TableFormat> CONSTRAINT_FORMATS = new LinkedHashMap<String, TableFormat>();
  
  /**
   * Each listed name is both the variable name and a key into CONSTRAINT_FORMATS. A name with no
   * entry there would give a null format in createConstraintsVariables. The map is still empty
   * when this helper is built, which is harmless because the constructor only stores the names.
   */
  private static final ContainerContextLayoutHelper GRID_LAYOUT_HELPER = new ConstraintsLayoutHelper(WContainer.LAYOUT_GRID, Arrays.asList("gridx", "gridy", "gridwidth", "gridheight", "anchor", "fill",
      "insetsTop", "insetsLeft", "insetsBottom", "insetsRight", "weightx", "weighty"));
  
  private static final ContainerContextLayoutHelper ABSOLUTE_LAYOUT_HELPER = new ConstraintsLayoutHelper(WContainer.LAYOUT_ABSOLUTE, Arrays.asList("xCoordinate", "yCoordinate", "zOrder"));
  
  /**
   * Runs after the static fields above are initialized, in textual order, so the VFT_ formats and
   * CONSTRAINT_FORMATS already exist here.
   */
  static
  {
    FieldFormat<Integer> layoutF = FieldFormat.create("<" + WContainer.V_LAYOUT + "><I><A=" + WContainer.LAYOUT_GRID + ">");
    Map<Integer, String> layouts = new LinkedHashMap<Integer, String>();
    layouts.put(WContainer.LAYOUT_GRID, Res.get().getString("wLayoutGrid"));
    layouts.put(WContainer.LAYOUT_ABSOLUTE, Res.get().getString("wLayoutAbsolute"));
    // The layout field is limited to these two constants, shown in this order.
    layoutF.setSelectionValues(layouts);
    VFT_LAYOUT.addField(layoutF);
    // Grid step and snapping matter only for the absolute layout.
    VFT_LAYOUT.addBinding(WContainer.V_SHOW_GRID + "$#enabled", "{" + WContainer.V_LAYOUT + "} == " + WContainer.LAYOUT_ABSOLUTE);
    VFT_LAYOUT.addBinding(WContainer.V_GRID_STEP + "$#enabled", "{" + WContainer.V_LAYOUT + "} == " + WContainer.LAYOUT_ABSOLUTE);
    VFT_LAYOUT.addBinding(WContainer.V_SNAP_TO_GRID + "$#enabled", "{" + WContainer.V_LAYOUT + "} == " + WContainer.LAYOUT_ABSOLUTE);
    // Scrolling is the reverse case: it is enabled only while the layout is the grid.
    VFT_LAYOUT.addBinding(WContainer.V_SCROLLING + "$#enabled", "{" + WContainer.V_LAYOUT + "} == " + WContainer.LAYOUT_GRID);
    
    FieldFormat<Integer> scrollingF = FieldFormat.create("<" + WContainer.V_SCROLLING + "><I><A=" + WContainer.SCROLLING_NONE + ">");
    Map<Integer, String> scrollings = new LinkedHashMap<Integer, String>();
    scrollings.put(WContainer.SCROLLING_NONE, Res.get().getString("wScrollingNone"));
    scrollings.put(WContainer.SCROLLING_VERTICAL, Res.get().getString("wScrollingVertical"));
    scrollings.put(WContainer.SCROLLING_HORIZONTAL, Res.get().getString("wScrollingHorizontal"));
    scrollings.put(WContainer.SCROLLING_BOTH, Res.get().getString("wScrollingBoth"));
    scrollingF.setSelectionValues(scrollings);
    VFT_SCROLLING.addField(scrollingF);
    
    // All six are shared static definitions in the "default" group with localized descriptions.
    // createVariableDefinitions adds the same instances to every container context.
    LAYOUT_VD = new VariableDefinition(WContainer.V_LAYOUT, VFT_LAYOUT, true, true, Res.get().getString("wLayout"), "default");
    SCROLLING_VD = new VariableDefinition(WContainer.V_SCROLLING, VFT_SCROLLING, true, true, Res.get().getString("wScrolling"), "default");
    SCROLLING_AUTO_VD = new VariableDefinition(WContainer.V_SCROLLING_AUTO, VFT_SCROLLING_AUTO, true, true, Res.get().getString("wScrollingAuto"), "default");
    SHOW_GRID_VD = new VariableDefinition(WContainer.V_SHOW_GRID, VFT_SHOW_GRID, true, true, Res.get().getString("wShowGrid"), "default");
    GRID_STEP_VD = new VariableDefinition(WContainer.V_GRID_STEP, VFT_GRID_STEP, true, true, Res.get().getString("wGridStep"), "default");
    SNAP_TO_GRID_VD = new VariableDefinition(WContainer.V_SNAP_TO_GRID, VFT_SNAP_TO_GRID, true, true, Res.get().getString("wSnapToGrid"), "default");
    
    // Plain fields go through constraintFormat. Anchor and fill are built inline because they need
    // selection maps.
    constraintFormat("gridx", "<gridx><I><A=0><V=<L=0 1000>>", "wGridX");
    constraintFormat("gridy", "<gridy><I><A=0><V=<L=0 1000>>", "wGridY");
    constraintFormat("gridwidth", "<gridwidth><I><A=1><V=<L=1 1000>>", "wGridWidth");
    constraintFormat("gridheight", "<gridheight><I><A=1><V=<L=1 1000>>", "wGridHeight");
    
    // The anchor values are the GridBagConstraints constants themselves, so the stored integer is
    // what the setter writes into the constraints bean. CENTER is the default.
    FieldFormat<Integer> anchorF = FieldFormat.create("<anchor><I><A=" + GridBagConstraints.CENTER + ">");
    Map<Integer, String> anchors = new LinkedHashMap<Integer, String>();
    anchors.put(GridBagConstraints.CENTER, Cres.get().getString("wCenter"));
    anchors.put(GridBagConstraints.NORTH, Res.get().getString("wNorth"));
    anchors.put(GridBagConstraints.NORTHEAST, Res.get().getString("wNorthEast"));
    anchors.put(GridBagConstraints.EAST, Res.get().getString("wEast"));
    anchors.put(GridBagConstraints.SOUTHEAST, Res.get().getString("wSouthEast"));
    anchors.put(GridBagConstraints.SOUTH, Res.get().getString("wSouth"));
    anchors.put(GridBagConstraints.SOUTHWEST, Res.get().getString("wSouthWest"));
    anchors.put(GridBagConstraints.WEST, Res.get().getString("wWest"));
    anchors.put(GridBagConstraints.NORTHWEST, Res.get().getString("wNorthWest"));
    anchorF.setSelectionValues(anchors);
    anchorF.setDescription(Res.get().getString("wAnchor"));
    CONSTRAINT_FORMATS.put("anchor", new TableFormat(1, 1, anchorF));
    
    FieldFormat<Integer> fillF = FieldFormat.create("<fill><I><A=" + GridBagConstraints.NONE + ">");
    Map<Integer, String> fills = new LinkedHashMap<Integer, String>();
    fills.put(GridBagConstraints.NONE, Res.get().getString("wFillNone"));
    fills.put(GridBagConstraints.HORIZONTAL, Res.get().getString("wFillHorizontal"));
    fills.put(GridBagConstraints.VERTICAL, Res.get().getString("wFillVertical"));
    fills.put(GridBagConstraints.BOTH, Res.get().getString("wFillBoth"));
    fillF.setSelectionValues(fills);
    fillF.setDescription(Res.get().getString("wFill"));
    CONSTRAINT_FORMATS.put("fill", new TableFormat(1, 1, fillF));
    
    constraintFormat("insetsTop", "<insetsTop><I><A=0>", "wInsetsTop");
    constraintFormat("insetsLeft", "<insetsLeft><I><A=0>", "wInsetsLeft");
    constraintFormat("insetsBottom", "<insetsBottom><I><A=0>", "wInsetsBottom");
    constraintFormat("insetsRight", "<insetsRight><I><A=0>", "wInsetsRight");
    // The weights are declared as float fields. The getter turns Double bean values into Float,
    // and the setter turns numbers back into double for double properties.
    constraintFormat("weightx", "<weightx><F><A=1><V=<L=0 1000>>", "wWeightX");
    constraintFormat("weighty", "<weighty><F><A=1><V=<L=0 1000>>", "wWeightY");
    
    // The helper maps these two names to the bean properties x and y by keeping only the first
    // letter.
    constraintFormat("xCoordinate", "<xCoordinate><I><A=0>", "wX");
    constraintFormat("yCoordinate", "<yCoordinate><I><A=0>", "wY");
    constraintFormat("zOrder", "<zOrder><I><A=0>", "wZOrder");
  }
  
  /**
   * Wraps one field in a one-record format with a localized description. Registering the same name
   * twice replaces the earlier format.
   */
  private static void constraintFormat(String name, String field, String descriptionKey)
  {
    FieldFormat ff = FieldFormat.create(field);
    ff.setDescription(Res.get().getString(descriptionKey));
    CONSTRAINT_FORMATS.put(name, new TableFormat(1, 1, ff));
  }
  
  public WContainerContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  /**
   * The helper of a layout: 1 is grid, 2 absolute.
   */
  public static ContainerContextLayoutHelper getLayoutHelper(int layout)
  {
    // Any value other than LAYOUT_ABSOLUTE, including unknown ones, falls back to the grid helper.
    return layout == WContainer.LAYOUT_ABSOLUTE ? ABSOLUTE_LAYOUT_HELPER : GRID_LAYOUT_HELPER;
  }
  
  /**
   * True when two grid constraints share a cell.
   */
  public static boolean isInterference(WGridConstraints cs1, WGridConstraints cs2)
  {
    // Missing constraints count as no overlap rather than as an error.
    if (cs1 == null || cs2 == null)
    {
      return false;
    }
    return cs1.intersects(cs2);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // The superclass definitions are added first, then the six container definitions.
    super.createVariableDefinitions();
    
    addVariableDefinition(LAYOUT_VD);
    addVariableDefinition(SCROLLING_VD);
    addVariableDefinition(SCROLLING_AUTO_VD);
    addVariableDefinition(SHOW_GRID_VD);
    addVariableDefinition(GRID_STEP_VD);
    addVariableDefinition(SNAP_TO_GRID_VD);
  }
  
  /**
   * Gives a child the variables of its constraints in this container's layout.
   */
  @Override
  public void editAcceptedChildVariables(WComponentContext child)
  {
    // Null and headless children get no constraints variables.
    if (child == null || child.getComponent().isHeadless())
    {
      return;
    }
    // The container's layout is read at this moment and handed to the child.
    child.resetConstraintsVD(getComponent().getLayout());
  }
  
  /**
   * Every name of a constraints variable, of all layouts.
   */
  static List<String> getAllConstraintsProperties()
  {
    // The keys are copied before wrapping, so callers can neither change the map nor see later
    // changes to it.
    return Collections.unmodifiableList(new java.util.ArrayList<String>(CONSTRAINT_FORMATS.keySet()));
  }
  
  /**
   * Constraints variables of one layout: each reads and writes a property of the constraints that
   * the parent container keeps for the child.
   */
  private static class ConstraintsLayoutHelper implements ContainerContextLayoutHelper
  {
    /**
     * Decides which kind of constraints getConstraints accepts: absolute ones for LAYOUT_ABSOLUTE,
     * grid ones otherwise.
     */
    private final int layout;
    private final List<String> properties;
    
    public ConstraintsLayoutHelper(int layout, List<String> properties)
    {
      this.layout = layout;
      this.properties = Collections.unmodifiableList(properties);
    }
    
    public List<String> getConstraintsPropertiesForLayout()
    {
      return properties;
    }
    
    /**
     * For example, the absolute helper gives the child the variables xCoordinate, yCoordinate and
     * zOrder, backed by the bean properties x, y and zOrder.
     */
    public void createConstraintsVariables(final WComponentContext childComponentContext, final WidgetTemplate template)
    {
      for (final String property : properties)
      {
        final TableFormat format = CONSTRAINT_FORMATS.get(property);
        // Absolute constraints keep the position as x and y
        final String beanProperty = property.endsWith("Coordinate") ? property.substring(0, 1) : property;
        
        // Drops any earlier definition of the same name, so calling this again replaces the
        // variable instead of adding a duplicate.
        childComponentContext.removeVariableDefinition(property);
        
        // The description comes from the field format set up in the static block.
        VariableDefinition vd = new VariableDefinition(property, format, true, true, format.getField(0).getDescription(), GROUP_CONSTRAINTS);
        // Not persistent, because the value lives in the parent's constraints rather than in the
        // child's context.
        vd.setPersistent(false);
        vd.setGetter(new VariableGetter()
        {
          public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
          {
            // Resolved on every read, so the value follows the child's current parent and
            // constraints, not those present when the variable was created.
            WConstraints cs = getConstraints(childComponentContext.getComponent(), template);
            // When no matching constraints exist or the property cannot be read, the table is
            // returned without a value being set.
            DataTable res = new SimpleDataTable(format, true);
            if (cs != null && PropertyUtils.isReadable(cs, beanProperty))
            {
              try
              {
                Object value = PropertyUtils.getProperty(cs, beanProperty);
                // A Double bean value is narrowed to Float to match the F fields; for example, a
                // weightx of 0.5 is returned as 0.5f.
                res.rec().setValue(0, value instanceof Double ? Float.valueOf(((Double) value).floatValue()) : value);
              }
              catch (Exception ex)
              {
                // Reflection failures are rethrown as ContextException, keeping the original
                // exception as the cause.
                throw new ContextException(ex.getMessage(), ex);
              }
            }
            return res;
          }
        });
        vd.setSetter(new VariableSetter()
        {
          public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
          {
            WComponent child = childComponentContext.getComponent();
            // Without a template no parent is found, and the setter reports failure by returning
            // false.
            WContainer parent = template != null ? WidgetUtils.getComponentParent(child, template) : null;
            WConstraints cs = parent != null ? parent.getChildConstraints(child) : null;
            // Missing constraints or a read-only property return false instead of throwing.
            if (cs == null || !PropertyUtils.isWriteable(cs, beanProperty))
            {
              return false;
            }
            try
            {
              // Changes a clone and then hands it to the parent, so the constraints object the
              // parent already holds is never changed in place.
              WConstraints newCs = cs.clone();
              Object val = value.rec().getValue(0);
              Class type = PropertyUtils.getPropertyType(newCs, beanProperty);
              // A float field value such as 2.0f for weighty becomes 2.0d for a double property.
              // Integer properties receive the value unchanged.
              if ((type == double.class || type == Double.class) && val instanceof Number)
              {
                val = ((Number) val).doubleValue();
              }
              PropertyUtils.setProperty(newCs, beanProperty, val);
              parent.setComponentConstrains(child, newCs);
              return true;
            }
            catch (Exception ex)
            {
              throw new ContextException(ex.getMessage(), ex);
            }
          }
        });
        // Added only after the same-named definition was removed above.
        childComponentContext.addVariableDefinition(vd);
      }
    }
    
    private WConstraints getConstraints(WComponent child, WidgetTemplate template)
    {
      // The parent is looked up in the template on every call, so a child that was moved finds its
      // new parent.
      WContainer parent = template != null ? WidgetUtils.getComponentParent(child, template) : null;
      if (parent == null)
      {
        return null;
      }
      WConstraints cs = parent.getChildConstraints(child);
      // Constraints of the other kind give null. For example, the grid helper on a child whose
      // constraints are absolute returns null, and its getter then sets no value.
      if (cs == null || cs.isAbsolute() != (layout == WContainer.LAYOUT_ABSOLUTE))
      {
        return null;
      }
      return cs;
    }
  }
}
