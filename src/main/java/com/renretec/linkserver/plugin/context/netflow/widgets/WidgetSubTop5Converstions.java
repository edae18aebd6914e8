/*
 * Builds a per-user dashboard widget with a single data table, filled by a binding that calls
 * getSubTopConversations on the NetFlow configuration context. build creates the table editor,
 * puts it in a template with its binding, and stores the widget through WidgetManager for the
 * given user. It then adds the new widget's path to the attached group through addToGroup. The
 * binding expression is rebuilt on each build call from the configuration context's current path.
 */
package com.renretec.linkserver.plugin.context.netflow.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowConfigurations;
import com.renretec.linkserver.plugin.context.netflow.builders.NetFlowWidgetBuilder;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopConversations;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

public class WidgetSubTop5Converstions extends NetFlowWidgetBuilder {
  
  public static String NAME = "top5Conversations";
  
  /**
   * Read from the Lres resource bundle once, when the class is initialised; the constructor and
   * getWidgetDescription both hand out this same value.
   */
  public static String DESCRIPTION = Lres.get().getString("widgetTop5Conversations");
  
  public WidgetSubTop5Converstions(Group attachedGroup) {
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

    // The editor is registered under this name, and the binding below targets it as
    // "form/editor:dataTable", so the two must change together.
    final String editorName = "editor";
    
    Widget newWidget = new Widget(getName(), getDescription());
    WidgetManager widgetManager = WidgetManager.get();

    WidgetTemplate template = new WidgetTemplate();
      
    WDataTableEditor dtEditor = new WDataTableEditor(editorName);
    // The format is fixed to the output format that FunctionGetSubTopConversations declares, so
    // the editor's format matches that function's result.
    dtEditor.setFixedFormat(true);
    dtEditor.setTableFormat(FunctionGetSubTopConversations.makeOutputDataFormat());
    
    template.getRootPanel().add(dtEditor, new WGridConstraints(0, 0, true, true));
    
    Binding b;
    
    b =  new Binding("form/" + editorName + ":dataTable", makeFuncName());
    template.addBinding(b, new EvaluationOptions(true, true));
    
    newWidget.setTemplate(template);
    // Set before create so that the widget handed to WidgetManager already carries this type.
    newWidget.setType(Widget.TYPE_RELATIVE);
    
    // The returned context supplies the path that addToGroup records, so creation has to come
    // before the group update.
    WidgetContext widgetContext = widgetManager.create(user, newWidget);
    
    addToGroup(widgetManager.getWidgetsContext(user), widgetContext.getPath());
  }
  
  // Binding expression calling the top-5 conversations function of the configuration context
  private String makeFuncName() {
    StringBuilder st = new StringBuilder();
    // For a configuration context path P this yields "{P:getSubTopConversations", then the
    // helper's parameter string, then "}"; the total-bytes widget passes null where this passes 5.
    st.append("{").append(NetFlowConfigurations.getConfigContext().getPath()).append(":").append("getSubTopConversations");
    st.append(getDefault1ParametersForSubTopFunctionsString(5, false));
    st.append("}");      
    return st.toString();
  }
}
