/*
 * Exposes a WArrow's tip and shaft sizes and its direction signs as context variables, and keeps
 * the arrow's direction consistent when it is resized. resizeTo compares the requested rectangle
 * with the current one. It flips a factor when the arrow moves wholly to the other side on that
 * axis, then lets the base class apply the new bounds.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.awt.Rectangle;

/**
 * Context object for the arrow widget components
 */
public class WArrowContext extends WDrawingContext<WArrowContext, WArrow>
{
  /**
   * Each format has a single field named after its property, typed 'F' to match the float fields
   * of WArrow.
   */
  public static final TableFormat VFT_ARROW_WIDTH = new TableFormat(1, 1, FieldFormat.create(WArrow.V_ARROW_WIDTH, 'F'));
  public static final TableFormat VFT_TIP_LENGTH = new TableFormat(1, 1, FieldFormat.create(WArrow.V_TIP_LENGTH, 'F'));
  public static final TableFormat VFT_TIP_WIDTH = new TableFormat(1, 1, FieldFormat.create(WArrow.V_TIP_WIDTH, 'F'));

  /**
   * Shared by factorX and factorY, which both go into the system group with no description.
   */
  public static final TableFormat VFT_INT_VALUE = new TableFormat(1, 1, FieldFormat.create("value", 'I'));

  public WArrowContext(WArrow component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();

    addComponentPropertyDefinition(WArrow.V_ARROW_WIDTH, Res.get().getString("chArrowWidth"), VFT_ARROW_WIDTH);
    addComponentPropertyDefinition(WArrow.V_TIP_LENGTH, Res.get().getString("wTipLength"), VFT_TIP_LENGTH);
    addComponentPropertyDefinition(WArrow.V_TIP_WIDTH, Res.get().getString("wTipWidth"), VFT_TIP_WIDTH);

    addComponentPropertyDefinition(WArrow.V_FACTOR_X, null, VFT_INT_VALUE).setGroup("system");
    addComponentPropertyDefinition(WArrow.V_FACTOR_Y, null, VFT_INT_VALUE).setGroup("system");
  }

  @Override
  public String resizeTo(Rectangle resizeRectangle) throws ContextException {
    // Direction is only adjusted when both position variables exist; otherwise the resize passes
    // straight to the base class.
    if (getVariableDefinition("xCoordinate") != null && getVariableDefinition("yCoordinate") != null) {
      Integer x = (Integer) getVariable("xCoordinate").get();
      Integer y = (Integer) getVariable("yCoordinate").get();
      int width = getComponent().getWidth();
      int height = getComponent().getHeight();


      Rectangle oldRectangle = new Rectangle(x, y, width, height);
      //flip the arrow direction when the new rectangle lies entirely on the other side
      if (!oldRectangle.intersects(resizeRectangle)) {
        // Example: old box (10,10,30,20) and new box (50,10,30,20). New minX 50 is at least old
        // maxX 40, so factorX flips; the y ranges overlap, so factorY stays.
        if (resizeRectangle.getMaxX() <= oldRectangle.getMinX() || resizeRectangle.getMinX() >= oldRectangle.getMaxX()) {
          getComponent().negateXFactor();
        }
        if (resizeRectangle.getMaxY() <= oldRectangle.getMinY() || resizeRectangle.getMinY() >= oldRectangle.getMaxY()) {
          getComponent().negateYFactor();
        }
      }
      oldRectangle.intersects(resizeRectangle);
    }

    return super.resizeTo(resizeRectangle);
  }
}
