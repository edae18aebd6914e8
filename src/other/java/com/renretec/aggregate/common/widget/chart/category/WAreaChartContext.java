/*
 * Supplies the property-editor descriptors for WAreaChart and builds its dataset with the routine
 * WLineChartContext uses. A static block runs once when the class loads. It builds an integer
 * choice field for the renderer type, binds which other fields are enabled to that choice, and
 * registers a choices converter for AreaRendererEndType. addRendererProperties lists the renderer
 * type first, then the parent's renderer properties, then end type and render-as-percentages.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;

import org.jfree.chart.renderer.AreaRendererEndType;
import org.jfree.data.general.Dataset;

public class WAreaChartContext extends WCategoryItemRendererContext {
  public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
  public static final ChoicesConverter CC_END_TYPE = new ChoicesConverter(AreaRendererEndType.class);
  public static final TableFormat VFT_RENDER_AS_PERCENTAGES = new TableFormat(1, 1, "<renderAsPercentages><B>");
  
  static {
    FieldFormat ff = FieldFormat.create(WAreaChart.V_RENDERER_TYPE, 'I');
    ff.addSelectionValue(WAreaChart.AREA, Res.get().getString("chAreaRenderer"));
    ff.addSelectionValue(WAreaChart.STACKED_AREA, Res.get().getString("chStackedRenderer"));
    VFT_RENDERER_TYPE.addField(ff);
    
    // Worked case: with rendererType 1 (STACKED_AREA), "{rendererType} == 1" is true, so
    // renderAsPercentages is enabled. "{rendererType} == 0" is false, so endType is disabled. The
    // reverse holds for AREA.
    VFT_RENDERER_TYPE.addBinding(WAreaChart.V_RENDER_AS_PERCENTAGES + "$#enabled", "{" + WAreaChart.V_RENDERER_TYPE + "} == " + WAreaChart.STACKED_AREA);
    VFT_RENDERER_TYPE.addBinding(WAreaChart.V_END_TYPE + "$#enabled", "{" + WAreaChart.V_RENDERER_TYPE + "} == " + WAreaChart.AREA);
    
    CC_END_TYPE.add("TAPER", Res.get().getString("chTaper"), AreaRendererEndType.TAPER);
    CC_END_TYPE.add("TRUNCATE", Res.get().getString("chTruncate"), AreaRendererEndType.TRUNCATE);
    // Registered globally with DataTableConversion, once per class load.
    DataTableConversion.registerFormatConverter((FormatConverter) CC_END_TYPE);
  }
  
  public WAreaChartContext(WAreaChart component, WidgetTemplate widget) {
    super(component, widget);
  }
  
  @Override
  public Dataset buildDataset (WBaseChartContext.ExpressionsList expressionsList)
  {
    // Shares dataset building with the line chart, in line with WAreaChart taking its default
    // source data from WLineChart.
    return WLineChartContext.buildDataset(getComponent(), expressionsList);
  }
  
  @Override
  public void addRendererProperties() {
    addRendererPD(WAreaChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);

    super.addRendererProperties();
    
    // A new end-type format is built on every call from CC_END_TYPE's field format named endType.
    addRendererPD(WAreaChart.V_END_TYPE, Res.get().getString("chEndType"), new TableFormat(1, 1, CC_END_TYPE.createFieldFormat(WAreaChart.V_END_TYPE)));
    addRendererPD(WAreaChart.V_RENDER_AS_PERCENTAGES, Res.get().getString("chRenderAsPercentages"), VFT_RENDER_AS_PERCENTAGES);
  }
}
