/*
 * Generates and opens a form widget for one variable of a server context. processVariable builds a
 * template with a label and an editor for each visible field of the variable's format plus a row
 * with submit and close buttons, exports it to XML, creates the widget for the calling user
 * through WidgetManager and redirects to the widget's launch action in the same context.
 * createValueComponent picks the editor for a field, and createBindingsForComponent wires a
 * binding that fills the editor from the field and a reverse binding, activated by the submit
 * reference, that writes it back.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WCheckBox;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WCheckBoxContext;
import com.renretec.aggregate.common.widget.context.WComboBoxContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;
import com.renretec.linkserver.action.VariableRelatedAction;

import java.util.Collections;

public class WidgetForVariableAction extends VariableRelatedAction
{
  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
  {
    // The base name is the variable name limited by makeName to 48 characters, then passed through
    // generateChildName of the user's widgets context to obtain the name for the new child.
    String name = WidgetManager.get().getWidgetsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
    String description = StringUtils.makeName(vd.toString() + " " + Cres.get().getString("widget"), 100);
    
    Widget widget = new Widget(name, description);
    
    // Restricts the widget to contexts of the same type as this one; a context of type device, for
    // example, yields {.:#type} == 'device'.
    widget.setValidityExpression("{.:#type} == '" + con.getType() + "'");
    widget.setDefaultContext(con.getPath());
    
    WidgetTemplate template = new WidgetTemplate();
    
    WRootPanel root = new WRootPanel();
    template.setRootPanel(root);
    
    // The definition's own format is used when present; otherwise the format of the variable's
    // current value, read from the context with the caller's rights.
    TableFormat format = vd.getFormat() != null ? vd.getFormat() : con.getVariable(vd.getName(), getCallerController()).getFormat();
    
    // Allows 30 per field plus 40, counting hidden fields too: a format with 4 fields gives 4 * 30
    // + 40 = 160.
    root.setHeight(format.getFieldCount() * 30 + 40);
    
    for (int i = 0; i < format.getFieldCount(); i++)
    {
      FieldFormat ff = format.getField(i);
      
      // A hidden field is skipped, but its index i is still used up, so the grid keeps an empty
      // row where it would sit.
      if (ff.isHidden())
      {
        continue;
      }
      
      WLabel label = new WLabel("label_" + ff.getName());
      label.setToolTipText(ff.getHelp());
      label.setText(ff.toString());
      
      // The label goes in column 0 and the editor in column 1 of row i, so each field takes one
      // row.
      WGridConstraints wc = new WGridConstraints(0, i);
      wc.setAnchor(17);
      wc.setInsetsLeft(7);
      root.add(label, wc);
      
      WComponent value = createValueComponent(vd, ff, template);
      
      // A field whose type has no matching editor keeps only its label.
      if (value != null)
      {
        wc = new WGridConstraints(1, i);
        wc.setAnchor(17);
        wc.setInsetsLeft(7);
        root.add(value, wc);
      }
    }
    
    WPanel buttonsPanel = new WPanel("buttonsPanel");
    
    // Row fieldCount lies below every field row, and the panel spans both columns.
    WGridConstraints wc = new WGridConstraints(0, format.getFieldCount());
    wc.setGridwidth(2);
    root.add(buttonsPanel, wc);
    
    WButton submit = new WButton("submitButton");
    submit.setText(Cres.get().getString("submit"));
    submit.setOperations(Collections.singletonList("submit"));
    
    // Inside the panel submit sits at column 0 and close at column 1, each with an inset of 3 on
    // the side facing the other.
    wc = new WGridConstraints(0, 0);
    wc.setAnchor(13);
    wc.setInsetsRight(3);
    buttonsPanel.add(submit, wc);
    
    WButton close = new WButton("closeButton");
    close.setText(Cres.get().getString("close"));
    close.setOperations(Collections.singletonList("close"));
    
    wc = new WGridConstraints(1, 0);
    wc.setAnchor(17);
    wc.setInsetsLeft(3);
    buttonsPanel.add(close, wc);
    
    widget.setTemplate(WidgetExport.exportToXML(template));
    
    // Creation goes through the user's widgets context, and the WidgetContext returned is the
    // child created there.
    WidgetContext widgetContext = WidgetManager.get().create(getCallerController().getUsername(), widget);
    
    String launchActionName = widgetContext.getLaunchActionName();
    
    // The action is found on this same context by the widget's launch action name and the request
    // is redirected to it with the original parameters.
    ActionDefinition ad = con.getActionDefinition(launchActionName);
    redirect(con, ad, parameters);
  }
  
  private WComponent createValueComponent(VariableDefinition vd, FieldFormat ff, WidgetTemplate template) throws ContextException
  {
    // Selection values take precedence over the field type: any field that has them gets a combo
    // box, whatever its type.
    if (ff.hasSelectionValues())
    {
      WComboBox combo = new WComboBox(ff.getName());
      combo.setEnabled(!ff.isReadonly());
      combo.setToolTipText(ff.getHelp());
      combo.setWidth(200);
      
      WComboBoxContext comboCtx = new WComboBoxContext(combo, template);
      
      // Extra binding: the combo's options property is filled from the options property of the
      // same field of the variable in the relative context ".".
      Reference target = WBindingUtils.getReferenceForComponentProperty(combo, "options");
      
      Reference source = new Reference();
      source.setContext(".");
      source.setEntity(vd.getName());
      source.setField(ff.getName());
      source.setProperty("options");
      
      Binding binding = new Binding(target, new Expression(source));
      
      // This options binding is added with different evaluation options from the value bindings
      // and has no reverse counterpart.
      template.addBinding(binding, new EvaluationOptions(true, false, 0));
      
      createBindingsForComponent(vd, template, ff, comboCtx);
      
      return combo;
    }
    
    switch (ff.getType())
    {
      case 'B':
      {
        WCheckBox cb = new WCheckBox(ff.getName());
        cb.setEnabled(!ff.isReadonly());
        cb.setToolTipText(ff.getHelp());
        cb.setText("");
        
        WCheckBoxContext cbc = new WCheckBoxContext(cb, template);
        
        createBindingsForComponent(vd, template, ff, cbc);
        
        return cb;
      }
      case 'E':
      case 'F':
      case 'I':
      case 'S':
      {
        WTextField tf = new WTextField(ff.getName());
        tf.setEnabled(!ff.isReadonly());
        tf.setToolTipText(ff.getHelp());
        tf.setWidth(200);
        
        WTextFieldContext tfc = new WTextFieldContext(tf, template);
        
        createBindingsForComponent(vd, template, ff, tfc);
        
        return tf;
      }
      case 'T':
      {
        WDataTableEditor dte = new WDataTableEditor(ff.getName());
        dte.setEnabled(!ff.isReadonly());
        dte.setToolTipText(ff.getHelp());
        
        WDataTableEditorContext dtec = new WDataTableEditorContext(dte, template);
        
        createBindingsForComponent(vd, template, ff, dtec);
        
        return dte;
      }
      case 'C':
      {
        // The panel only shows the field's value as its background, so it gets a single
        // model-to-form binding and nothing is written back on submit.
        WPanel panel = new WPanel(ff.getName());
        panel.setToolTipText(ff.getHelp());
        panel.setOpaque(true);
        panel.setHeight(25);
        panel.setWidth(50);
        
        Reference target = WBindingUtils.getReferenceForComponentProperty(panel, "background");
        
        Reference source = new Reference();
        source.setContext(".");
        source.setEntity(vd.getName());
        source.setField(ff.getName());
        
        Binding binding = new Binding(target, new Expression(source));
        
        template.addBinding(binding, new EvaluationOptions(true, true, 0));
        
        return panel;
      }
    }
    
    return null;
  }
  
  /**
   * Adds two bindings on the component's default property: one filling it from the field, and one
   * activated by the submit reference that writes the component's value back into the field.
   */
  private void createBindingsForComponent(VariableDefinition vd, WidgetTemplate template, FieldFormat ff, WComponentContext context) throws ContextException
  {
    Binding direct = createModelToFormBinding(vd, ff.getName(), context);
    
    template.addBinding(direct, new EvaluationOptions(true, true, 0));
    
    Binding reverse = createFormToModelBinding(vd, ff.getName(), context);
    
    EvaluationOptions eo = new EvaluationOptions(false, true, 0);
    eo.setActivator(WBindingUtils.getSubmitReference());
    
    template.addBinding(reverse, eo);
  }
  
  private Binding createModelToFormBinding(VariableDefinition vd, String field, WComponentContext context)
  {
    // The target property comes from the component's context class, so each editor type binds
    // through its own default property.
    Reference target = WBindingUtils.getReferenceForComponentProperty(context.getComponent(), context.getDefaultPropertyName());
    
    // The source points at the given field of the variable in the relative context ".".
    Reference source = new Reference();
    source.setContext(".");
    source.setEntity(vd.getName());
    source.setField(field);
    
    return new Binding(target, new Expression(source));
  }
  
  private Binding createFormToModelBinding(VariableDefinition vd, String field, WComponentContext context)
  {
    // Mirrors createModelToFormBinding with source and target swapped.
    Reference target = new Reference();
    target.setContext(".");
    target.setEntity(vd.getName());
    target.setField(field);
    
    Reference source = WBindingUtils.getReferenceForComponentProperty(context.getComponent(), context.getDefaultPropertyName());
    
    return new Binding(target, new Expression(source));
  }
}
