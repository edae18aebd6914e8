/*
 * Generates an edit form widget for one variable of a server context and then redirects the user
 * to launch it. processVariable builds a WidgetTemplate whose root panel holds a label and an
 * editor for each visible field in a two-column grid, followed by a panel with submit and close
 * buttons. createValueComponent picks each editor from the field's selection values and type code.
 * createBindingsForComponent wires it both ways: variable to component when the form loads, and
 * component back to variable when submitted. The template is exported to XML and stored in a
 * Widget created through WidgetManager for the calling user. The new widget's launch action is
 * then looked up on the context by name and passed to redirect.
 */
package com.renretec.linkserver.plugin.context.widgets;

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
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WCheckBox;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.context.WCheckBoxContext;
import com.renretec.aggregate.common.widget.context.WComboBoxContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;
import com.renretec.linkserver.action.VariableRelatedAction;

import java.util.Collections;

public class WidgetForVariableAction extends VariableRelatedAction
{
    
    protected void processVariable (ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
    {
        // The variable name, cut to at most 48 characters by makeName, is passed to
        // generateChildName on the caller's widgets context to give the child name.
        String                                          name                =   WidgetManager.get ().getWidgetsContext (getCallerController ().getUsername ()).generateChildName (StringUtils.makeName (vd.getName (), 48));
        // Description is the variable's text plus the localized word "widget", capped at 100
        // characters.
        String                                          description         =   StringUtils.makeName (vd.toString () + " " + Cres.get ().getString ("widget"), 100);
        Widget                                          widget              =   new Widget (name, description);
        
        // Ties validity to the source context's type; for a context of type "device" this yields
        // {.:#type} == 'device'. The default context is the source context's own path.
        widget.setValidityExpression ("{.:#type} == '" + con.getType () + "'");
        widget.setDefaultContext (con.getPath ());
        
        WidgetTemplate                                  template            =   new WidgetTemplate ();
        
        WRootPanel                                      root                =   new WRootPanel ();
        
        template.setRootPanel (root);
        
        // Falls back to the format of the variable's current value when the definition carries
        // none.
        TableFormat                                     format              =   vd.getFormat () != null ? vd.getFormat () : con.getVariable (vd.getName (), getCallerController ()).getFormat ();
        
        // 30 per field plus 40, counting hidden fields too; five fields give 190.
        root.setHeight (format.getFieldCount () * 30 + 40);
        
        // The grid row is the field index even when hidden fields are skipped, so with field 2
        // hidden the rows used are 0, 1, 3 and later rows never shift up.
        for (int i = 0; i < format.getFieldCount (); i++)
        {
            FieldFormat ff  =   format.getField (i);
            if (ff.isHidden ())
            {
                continue;
            }
            
            WLabel      label           =   new WLabel ("label_" + ff.getName ());
            label.setToolTipText (ff.getHelp ());
            label.setText (ff.toString ());
            WGridConstraints            wc  =   new WGridConstraints (0, i);
            wc.setAnchor (17);
            wc.setInsetsLeft (7);
            root.add (label, wc);
            
            WComponent                  value   =   createValueComponent (vd, ff, template);
            // Fields of an unsupported type get a label but no editor in column 1.
            if (value != null)
            {
                wc  =   new WGridConstraints (1, i);
                wc.setAnchor (17);
                wc.setInsetsLeft (7);
                root.add (value, wc);
            }
        }
        
        WPanel      buttonsPanel            =   new WPanel ("buttonsPanel");
        
        // Row equals the field count, so the buttons sit below every field row, spanning both
        // columns.
        WGridConstraints            wc      =   new WGridConstraints (0, format.getFieldCount ());
        wc.setGridwidth (2);
        root.add (buttonsPanel, wc);
        
        WButton     submit          =   new WButton ("submitButton");
        submit.setText (Cres.get ().getString ("submit"));
        // Each button carries a single operation name: "submit" here, "close" below.
        submit.setOperations (Collections.singletonList ("submit"));
        wc  =   new WGridConstraints (0, 0);
        wc.setAnchor (13);
        wc.setInsetsRight (3);
        buttonsPanel.add (submit, wc);
        
        WButton     close           =   new WButton ("closeButton");
        close.setText (Cres.get ().getString ("close"));
        close.setOperations (Collections.singletonList ("close"));
        wc  =   new WGridConstraints (1, 0);
        wc.setAnchor (17);
        wc.setInsetsLeft (3);
        buttonsPanel.add (close, wc);
        
        // The template is stored on the widget as exported XML, not as an object.
        widget.setTemplate (WidgetExport.exportToXML (template));
        
        WidgetContext                   widgetContext   =   WidgetManager.get ().create (getCallerController ().getUsername (), widget);
        
        String                          launchActionName    =   widgetContext.getLaunchActionName ();
        
        // The launch action is looked up on the source context under the name WidgetContext
        // derives from owner and widget name.
        ActionDefinition                ad                  =   con.getActionDefinition (launchActionName);
        
        redirect (con, ad, parameters);
    }
    
    private WComponent createValueComponent (VariableDefinition vd, FieldFormat ff, WidgetTemplate template) throws ContextException
    {
        // Selection values take precedence over the type code, so any field with them gets a combo
        // box whatever its type.
        if (ff.hasSelectionValues ())
        {
            WComboBox   combo   =   new WComboBox (ff.getName ());
            combo.setEnabled (!ff.isReadonly ());
            combo.setToolTipText (ff.getHelp ());
            combo.setWidth (200);
            
            WComboBoxContext            comboCtx    =   new WComboBoxContext (combo, template);
            
            // Besides the two value bindings, the combo's "options" property is bound from the
            // field's "options" property, with different evaluation options than the value
            // bindings.
            Reference                   target      =   WBindingUtils.getReferenceForComponentProperty (combo, "options");
            
            Reference                   source      =   new Reference ();
            source.setContext (".");
            source.setEntity (vd.getName ());
            source.setField (ff.getName ());
            source.setProperty ("options");
            
            Binding                     binding     =   new Binding (target, new Expression (source));
            template.addBinding (binding, new EvaluationOptions (true, false, 0));
            
            createBindingsForComponent (vd, template, ff, comboCtx);
            
            return combo;
        }
        
        // Type codes 'S', 'I', 'F' and 'E' share a text field; 'B' gets a checkbox and 'T' a table
        // editor.
        switch (ff.getType ())
        {
            case 'B':
                WCheckBox           cb      =   new WCheckBox (ff.getName ());
                cb.setEnabled (!ff.isReadonly ());
                cb.setToolTipText (ff.getHelp ());
                cb.setText ("");
                
                WCheckBoxContext    cbc     =   new WCheckBoxContext (cb, template);
                
                createBindingsForComponent (vd, template, ff, cbc);
                
                return cb;
            case 'S':
            case 'I':
            case 'F':
            case 'E':
                WTextField  tf  =   new WTextField (ff.getName ());
                tf.setEnabled (!ff.isReadonly ());
                tf.setToolTipText (ff.getHelp ());
                tf.setWidth (200);
                
                WTextFieldContext   tfc     =   new WTextFieldContext (tf, template);
                
                createBindingsForComponent (vd, template, ff, tfc);
                
                return tf;
            // Gets a fixed 50 by 25 opaque panel whose background is bound one way from the field,
            // with no form-to-model binding, so the form only shows this field.
            case 'C':
                WPanel              panel               =   new WPanel (ff.getName ());
                panel.setToolTipText (ff.getHelp ());
                panel.setOpaque (true);
                panel.setHeight (25);
                panel.setWidth (50);
                
                Reference           target              =   WBindingUtils.getReferenceForComponentProperty (panel, "background");
                
                Reference           source              =   new Reference ();
                source.setContext (".");
                source.setEntity (vd.getName ());
                source.setField (ff.getName ());
                
                Binding             binding             =   new Binding (target, new Expression (source));
                template.addBinding (binding, new EvaluationOptions (true, true, 0));
                
                return panel;
            case 'T':
                WDataTableEditor    dte     =   new WDataTableEditor (ff.getName ());
                dte.setEnabled (!ff.isReadonly ());
                dte.setToolTipText (ff.getHelp ());
                
                WDataTableEditorContext             dtec    =   new WDataTableEditorContext (dte, template);
                
                createBindingsForComponent (vd, template, ff, dtec);
                
                return dte;
        }
        
        // Any other type code yields null, which processVariable treats as label-only.
        return null;
    }
    
    /**
     * Adds the pair used by every editable component: variable to component with options (true,
     * true, 0), then component to variable with options (false, true, 0) activated by the submit
     * reference from WBindingUtils.
     */
    private void createBindingsForComponent (VariableDefinition vd, WidgetTemplate template, FieldFormat ff, WComponentContext context) throws ContextException
    {
        Binding             direct  =   createModelToFormBinding (vd, ff.getName (), context);
        EvaluationOptions   eo      =   new EvaluationOptions (true, true, 0);
        template.addBinding (direct, eo);
        
        Binding             reverse =   createFormToModelBinding (vd, ff.getName (), context);
        
        eo  =   new EvaluationOptions (false, true, 0);
        eo.setActivator (WBindingUtils.getSubmitReference ());
        
        template.addBinding (reverse, eo);
    }
    
    private Binding createModelToFormBinding (VariableDefinition vd, String field, WComponentContext context)
    {
        // The component side is the default property its context class names, so each component
        // kind binds its own value property.
        Reference   target  =   WBindingUtils.getReferenceForComponentProperty (context.getComponent (), context.getDefaultPropertyName ());
        
        Reference   source  =   new Reference ();
        source.setContext (".");
        source.setEntity (vd.getName ());
        source.setField (field);
        
        return new Binding (target, new Expression (source));
    }
    
    private Binding createFormToModelBinding (VariableDefinition vd, String field, WComponentContext context)
    {
        // Mirror of createModelToFormBinding with source and target swapped; both address field
        // "field" of the variable in the "." context.
        Reference   target  =   new Reference ();
        target.setContext (".");
        target.setEntity (vd.getName ());
        target.setField (field);
        
        Reference   source  =   WBindingUtils.getReferenceForComponentProperty (context.getComponent (), context.getDefaultPropertyName ());
        
        return new Binding (target, new Expression (source));
    }
    
}
