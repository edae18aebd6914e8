/*
 * Builds a per-user dashboard widget for types of service, holding a combined speed and traffic
 * chart, a button panel and a data table. The chart uses the "tosName" key. The table is bound to
 * getSubTopToS, and the two sub-charts are bound to getSubTopToSData on the NetFlow configuration
 * context, differing only in asSpeed. Once the template is attached, WidgetManager creates the
 * widget for the user, and the created path is registered in the attached group.
 */
package com.renretec.linkserver.plugin.context.netflow.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.mixed.WCombinedDomainXYChart;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowConfigurations;
import com.renretec.linkserver.plugin.context.netflow.builders.NetFlowWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

public class WidgetSubTop5ToS extends NetFlowWidgetBuilder {
  
  public static String NAME = "top5ToS";
  
  /**
   * Loaded from Lres under the widgetTop5TypesOfService key at class initialisation;
   * getWidgetDescription and the constructor both use it.
   */
  public static String DESCRIPTION = Lres.get().getString("widgetTop5TypesOfService");
  
  public WidgetSubTop5ToS(Group attachedGroup) {
    super(1, NAME, DESCRIPTION, attachedGroup);
  }
  
  @Override
  public String getWidgetName() {
    return NAME;
  }
  
  @Override
  public String getWidgetDescription() {
    return DESCRIPTION;
  }
  
  @Override
  public void build(String user) throws ContextException {
    // Binding targets are assembled from these strings ("form/speedChart:sourceData",
    // "form/trafficChart:sourceData", "form/editor:dataTable"), so each must equal the name its
    // component was created with.
    final String combinedChartName = "combinedChart";
    final String speedChartName = "speedChart";
    final String trafficChartName = "trafficChart";
    final String editorName = "editor";
      
    Widget newWidget = new Widget(getName(), getDescription());
    WidgetManager widgetManager = WidgetManager.get();

    WidgetTemplate template = new WidgetTemplate();
    
    // "tosName" is the key given to the base-class chart builder, along with the two sub-chart
    // names that the bindings later target.
    WCombinedDomainXYChart combinedChart = createCombinedChart(combinedChartName, speedChartName, trafficChartName, "tosName");
    
    template.getRootPanel().add(combinedChart, new WGridConstraints(0, 0, true, true));
    
    // Placed in cell (0, 1), between the chart at (0, 0) and the table at (0, 2).
    addSubTopButtonsPanelAndBindings(template, new WGridConstraints(0, 1, true, true));  
        
    WDataTableEditor dtEditor = new WDataTableEditor(editorName);
    // No table format is set, and the format is not fixed.
    dtEditor.setFixedFormat(false);
    
    
    template.getRootPanel().add(dtEditor, new WGridConstraints(0, 2, true, true));
    
    Binding b;
      
    b =  new Binding("form/" + editorName + ":dataTable", makeFunc1Name());
    template.addBinding(b, new EvaluationOptions(true, true));
    
    // Speed and traffic bindings call getSubTopToSData through makeFunc2Name, with asSpeed true
    // for the speed chart and false for the traffic chart.
    b =  new Binding("form/" + speedChartName + ":sourceData", makeFunc2Name(true));
    EvaluationOptions ev = new EvaluationOptions(true, true);
    
    template.addBinding(b, ev);
    
    b =  new Binding("form/" + trafficChartName + ":sourceData", makeFunc2Name(false));
    ev = new EvaluationOptions(true, true);
    
    template.addBinding(b, ev);
    newWidget.setTemplate(template);
    
    // Requires the template set just above; the returned context's path is passed to addToGroup
    // next.
    WidgetContext widgetContext = widgetManager.create(user, newWidget);
    
    addToGroup(widgetManager.getWidgetsContext(user), widgetContext.getPath());
  }  
  
  // Binding expression for the table data of the configuration context function
  private String makeFunc1Name() {
    StringBuilder st = new StringBuilder();
    st.append("{").append(NetFlowConfigurations.getConfigContext().getPath()).append(":").append("getSubTopToS");
    st.append(getDefault1ParametersForSubTopFunctionsString(5, false));
    st.append("}");      
    return st.toString();
  }
  
  // Binding expression for the chart data, as speed or as traffic
  private String makeFunc2Name(boolean asSpeed) {
    StringBuilder st = new StringBuilder();
    // With configuration context path P and asSpeed false this yields "{P:getSubTopToSData" plus
    // the helper's string for (5, false) plus "}".
    st.append("{").append(NetFlowConfigurations.getConfigContext().getPath()).append(":").append("getSubTopToSData");
    st.append(getDefault2ParametersForSubTopFunctionsString(5, asSpeed));
    st.append("}");      
    return st.toString();
  }
}
