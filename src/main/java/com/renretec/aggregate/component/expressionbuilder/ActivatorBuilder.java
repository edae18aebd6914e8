/*
 * Expression-builder dialog for activator references with four editing tabs: widget property,
 * variable, widget (form) event and context event. The property and variable editors live in
 * inherited fields, and this class adds two event editors built from trimmed reference formats. It
 * picks which tab opens first from the reference being edited. Form events are edited against a
 * form context manager obtained from the reference resolvers, context events against the builder's
 * own context manager.
 */
package com.renretec.aggregate.component.expressionbuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Window;
import java.util.Map;

import javax.swing.JTabbedPane;

public class ActivatorBuilder extends TargetBuilder
{
  /**
   * Reference fields kept in the form-event editor. Schema is what separates form references from
   * context ones; the context-event list below omits it.
   */
  public static final String[] FORM_EVENT_FIELDS = new String[] { "schema", "context", "entity", "entityType" };
  public static final String[] CONTEXT_EVENT_FIELDS = new String[] { "context", "entity", "entityType" };
  
  private DataTableEditor formEventDTE;
  private DataTableEditor contextEventDTE;
  
  public ActivatorBuilder(Window owner, Reference reference, ContextManager contextManager, Context defaultContext, DataTable defaultTable, UserSettings settings, Map<String, ReferenceResolver> referenceResolvers)
  {
    super(owner, reference, contextManager, defaultContext, defaultTable, settings, referenceResolvers);
  }
  
  @Override
  protected void initDTEs()
  {
    propertyDTE = createPropertyDTE(Pres.get().getString("tabHelpWidgetProperty"));
    variableDTE = createVariableDTE(Pres.get().getString("tabHelpVariable"));
    // Both event editors are kept in fields because addTabs and selectProperTab refer to them.
    formEventDTE = createFormEventDTE(Pres.get().getString("tabHelpWidgetEvent"));
    contextEventDTE = createContextEventDTE(Pres.get().getString("tabHelpContextEvent"));
  }
  
  @Override
  protected void addTabs(JTabbedPane tabbedPane)
  {
    addTab(tabbedPane, Cres.get().getString("property"), "var_properties", propertyDTE);
    addTab(tabbedPane, Cres.get().getString("variable"), "es_variable", variableDTE);
    addTab(tabbedPane, Pres.get().getString("tabWidgetEvent"), "es_event", formEventDTE);
    // Both event tabs use the es_event icon and differ only by title.
    addTab(tabbedPane, Pres.get().getString("tabContextEvent"), "es_event", contextEventDTE);
  }
  
  @Override
  protected void selectProperTab(JTabbedPane tabbedPane)
  {
    // Example: schema "form" with entityType ET_EVENT opens the widget-event tab, and schema
    // "form" with any other type opens the property tab. Any other schema opens the context-event
    // tab only when the reference has context, entity and entityType fields; otherwise it opens
    // the property tab.
    if ("form".equals(recReference.getString("schema")))
    {
      if (recReference.getInt("entityType") == Reference.ET_EVENT)
      {
        tabbedPane.setSelectedComponent(formEventDTE);
      }
      else
      {
        tabbedPane.setSelectedComponent(propertyDTE);
      }
    }
    else
    {
      if (referenceHasFields(CONTEXT_EVENT_FIELDS))
      {
        tabbedPane.setSelectedComponent(contextEventDTE);
      }
      else
      {
        tabbedPane.setSelectedComponent(propertyDTE);
      }
    }
  }
  
  protected DataTableEditor createFormEventDTE(String help)
  {
    TableFormat format = ReferenceFormat.trimReferenceFormatTo(FORM_EVENT_FIELDS);
    
    // Schema is fixed to "form" and entity type to event, both read-only, which leaves context and
    // entity editable. The entity column is relabelled as the event.
    format.getField("schema").setReadonly(true).setDefault("form");
    format.getField("entityType").setReadonly(true).setDefault(Reference.ET_EVENT);
    format.getField("entity").setDescription(Cres.get().getString("event"));
    
    return createDataTableEditor(help, ExpressionBuilder.getFormContextManager(referenceResolvers), format);
  }
  
  protected DataTableEditor createContextEventDTE(String help)
  {
    TableFormat format = ReferenceFormat.trimReferenceFormatTo(CONTEXT_EVENT_FIELDS);
    
    // The format has no schema field here, and entity type is fixed to event as in the form
    // editor.
    format.getField("entityType").setReadonly(true).setDefault(Reference.ET_EVENT);
    format.getField("entity").setDescription(Cres.get().getString("event"));
    
    // Unlike the form-event editor, contexts here are looked up in the builder's own context
    // manager.
    return createDataTableEditor(help, contextManager, format);
  }
}
