/*
 * Converts JFreeChart XY bar painters to and from a one-record table that holds a painter type and
 * three gradient factors. convertToTable separates gradient painters from all others and reads
 * their factors by reflection. convertToBean rebuilds a standard or a gradient painter according
 * to the type field. The static block builds the format, hides the factors while the standard type
 * is selected, and registers one converter instance.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.chart.renderer.xy.GradientXYBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarPainter;

public class FCXYBarPainter extends AbstractFormatConverter<XYBarPainter> {
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  public static final String VF_G1 = "g1";
  public static final String VF_G2 = "g2";
  public static final String VF_G3 = "g3";
  public static final String VF_TYPE = "type";
  
  /**
   * These are the stored values of the type field; convertToBean reads any value other than
   * STANDARD as a gradient painter.
   */
  public static final int STANDARD = 0;
  public static final int GRADIENT = 1;
  
  static {
    FieldFormat<Integer> ffType = FieldFormat.create(VF_TYPE, 'I', Res.get().getString("chType"));
    ffType.addSelectionValue(GRADIENT, Res.get().getString("chGradient"));
    ffType.addSelectionValue(STANDARD, Res.get().getString("chStandard"));
    FORMAT.addField(ffType);
    
    // The defaults 0.1, 0.2 and 0.8 fill the factors whenever a standard painter is written,
    // because that record sets only the type.
    FORMAT.addField("<" + VF_G1 + "><F><A=0.1>");
    FORMAT.addField("<" + VF_G2 + "><F><A=0.2>");
    FORMAT.addField("<" + VF_G3 + "><F><A=0.8>");
    
    // Each binding hides one factor field while the type equals STANDARD, so type 0 hides all
    // three.
    FORMAT.addBinding(VF_G1 + "#hidden", "{" + VF_TYPE + "} == " + STANDARD);
    FORMAT.addBinding(VF_G2 + "#hidden", "{" + VF_TYPE + "} == " + STANDARD);
    FORMAT.addBinding(VF_G3 + "#hidden", "{" + VF_TYPE + "} == " + STANDARD);
    
    DataTableConversion.registerFormatConverter(new FCXYBarPainter());
  }

  public FCXYBarPainter() {
    super(XYBarPainter.class, FORMAT);
  }

  public Object convertToTable(final XYBarPainter value, final TableFormat format) {
    if (value instanceof GradientXYBarPainter) {
      // The painter's private fields g1 to g3 are read by name as doubles and then narrowed to
      // Float for the F fields.
      Float g1 = new Float((double) ReflectUtils.getPrivateField(value, VF_G1));
      Float g2 = new Float((double) ReflectUtils.getPrivateField(value, VF_G2));
      Float g3 = new Float((double) ReflectUtils.getPrivateField(value, VF_G3));
      
      return new DataRecord(FORMAT, new Object[]{GRADIENT, g1, g2, g3}).wrap();
    }
    
    // Every painter that is not a GradientXYBarPainter, including a custom one, is stored as the
    // standard type.
    return new DataRecord(FORMAT, new Object[]{STANDARD}).wrap();
  }

  public XYBarPainter convertToBean(final Object value, XYBarPainter originalValue) {
    DataTable dt = (DataTable) value;
    DataRecord rec = dt.rec();
    int type = rec.getInt(VF_TYPE);
    
    // Type 0 returns a new standard painter and ignores the factor fields; type 1, or any other
    // value, falls through to the gradient constructor.
    if (type == STANDARD)
      return new StandardXYBarPainter();
    
    Float g1 = rec.getFloat(VF_G1);
    Float g2 = rec.getFloat(VF_G2);
    Float g3 = rec.getFloat(VF_G3);
    
    return new GradientXYBarPainter(g1, g2, g3);
  }

}
