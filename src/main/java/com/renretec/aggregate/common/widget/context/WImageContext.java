/*
 * Declares an image widget's properties: a map-shaped table from identifiers to images, an
 * expression, and the text alignment definitions reused from WTextComponentContext.
 * createVariableDefinitions chains to the base definitions first and then adds these.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WImage;

/**
 * Context of an image: the table of named images, the expression choosing the image shown and its
 * alignment.
 */
public class WImageContext extends WAbstractContext<WComponentContext, WImage>
{
  /**
   * Resolved once at class initialization, not at each use.
   */
  public static final String NO_IMAGE = Res.get().getString("wNoImage");
  
  public static final String V_IMAGE_TABLE = "imageTable";
  public static final String V_EXPRESSION = "expression";
  
  public static final String VF_IMAGE_TABLE_ID = "id";
  public static final String VF_IMAGE_TABLE_IMAGE = "image";
  
  /**
   * createMapFormat receives the id field and the image field; only the image field is given the
   * "image" editor.
   */
  public static final TableFormat VFT_IMAGE_TABLE = createMapFormat(FieldFormat.create("<" + VF_IMAGE_TABLE_ID + "><S><D=" + Cres.get().getString("id") + ">"),
      FieldFormat.create("<" + VF_IMAGE_TABLE_IMAGE + "><A><F=N><D=" + Cres.get().getString("wImage") + ">").setEditor("image"));
  
  public static final TableFormat VFT_EXPRESSION = new TableFormat(1, 1, "<" + V_EXPRESSION + "><S><F=N><D=" + Cres.get().getString("expression") + "><E=expression>");
  
  public WImageContext(WImage component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition(V_IMAGE_TABLE, Res.get().getString("wImages"), VFT_IMAGE_TABLE);
    // Unlike the image table, the expression is registered through the longer overload with null
    // and true.
    addComponentPropertyDefinition(V_EXPRESSION, Cres.get().getString("expression"), VFT_EXPRESSION, null, true);
    // The same alignment definition objects are shared with text component contexts, not copied.
    addVariableDefinition(WTextComponentContext.HORIZONTAL_ALIGNMENT_VD);
    addVariableDefinition(WTextComponentContext.VERTICAL_ALIGNMENT_VD);
  }
}
