/*
 * Converts widget bindings between objects and rows of the bindings format, and answers which
 * bindings concern a given component, property, event, function or script. The relation queries
 * all start from getReferences, which gathers the target, the activator and the references parsed
 * from the expression and condition. Only form-schema references with a context are kept, grouped
 * by component name with their entities. An expression that fails to parse is logged and
 * contributes nothing, rather than failing the query. bindingSetAsTable and
 * getBindingsFromDataTable mirror each other: nulls written out come back as empty strings or
 * absent options.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.engine.WidgetBinding;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Helpers for the bindings of a widget. Components are referred to with the "form" schema: the
 * context of a reference is the component name (empty for the root panel) and its entity the
 * property, event or script.
 */
public class WBindingUtils
{
  public static final String SCHEMA_FORM = "form";
  
  public static final String FIELD_ID = "id";
  public static final String FIELD_TARGET = "target";
  public static final String FIELD_EXPRESSION = "expression";
  public static final String FIELD_ON_STARTUP = "onStartup";
  public static final String FIELD_ON_EVENT = "onEvent";
  public static final String FIELD_PERIOD = "period";
  public static final String FIELD_ACTIVATOR = "activator";
  public static final String FIELD_CONDITION = "condition";
  
  /**
   * Format of a table of bindings, one record per binding.
   */
  public static TableFormat createBindingsFormat()
  {
    TableFormat format = new TableFormat(true);
    // The id is nullable and hidden, so rows may carry no id; such rows load as bindings with a
    // null id.
    FieldFormat id = FieldFormat.create(FIELD_ID, FieldFormat.LONG_FIELD, Cres.get().getString("id")).setNullable(true);
    id.setHidden(true);
    format.addField(id);
    format.addField(FieldFormat.create(FIELD_TARGET, FieldFormat.STRING_FIELD, Cres.get().getString("target")).setEditor("reference"));
    format.addField(FieldFormat.create(FIELD_EXPRESSION, FieldFormat.STRING_FIELD, Cres.get().getString("expression")).setEditor("expression"));
    // Format defaults are true, true and 0, the same values getBindingsFromDataTable falls back to
    // when a column is missing.
    format.addField(FieldFormat.create(FIELD_ON_STARTUP, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("wOnStartup"), Boolean.TRUE));
    format.addField(FieldFormat.create(FIELD_ON_EVENT, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("wOnEvent"), Boolean.TRUE));
    format.addField(FieldFormat.create(FIELD_PERIOD, FieldFormat.LONG_FIELD, Cres.get().getString("wPeriodically"), 0L).setEditor("period"));
    format.addField(FieldFormat.create(FIELD_ACTIVATOR, FieldFormat.STRING_FIELD, Cres.get().getString("wActivator")).setNullable(true).setEditor("reference"));
    format.addField(FieldFormat.create(FIELD_CONDITION, FieldFormat.STRING_FIELD, Cres.get().getString("condition")).setNullable(true).setEditor("expression"));
    return format;
  }
  
  /**
   * The reference of a property (or event, with an entity ending in "@") of a component.
   */
  public static Reference getReferenceForComponentProperty(WComponent component, String property)
  {
    Reference ref = new Reference(component.getName(), property, Reference.ET_VARIABLE);
    // Without the form schema, the relation queries below, which keep only form references, would
    // ignore this reference.
    ref.setSchema(SCHEMA_FORM);
    return ref;
  }
  
  /**
   * The "submit" event of the widget's root panel.
   */
  public static Reference getSubmitReference()
  {
    return rootEventReference("submit");
  }
  
  /**
   * The "reset" event of the widget's root panel.
   */
  public static Reference getResetReference()
  {
    return rootEventReference("reset");
  }
  
  private static Reference rootEventReference(String event)
  {
    // Built as ET_EVENT, unlike component property references, which use ET_VARIABLE.
    Reference ref = new Reference("", event, Reference.ET_EVENT);
    ref.setSchema(SCHEMA_FORM);
    return ref;
  }
  
  /**
   * The bindings as a table of the given format.
   */
  public static DataTable bindingSetAsTable(Collection<? extends ExtendedBinding> bindings, TableFormat format)
  {
    DataTable table = new DataTable(format);
    for (ExtendedBinding eb : bindings)
    {
      DataRecord rec = table.addRecord();
      Binding b = eb.getBinding();
      // Bindings without options are written with the defaults of a new EvaluationOptions instead
      // of failing on null.
      EvaluationOptions eo = eb.getEvaluationOptions() != null ? eb.getEvaluationOptions() : new EvaluationOptions();
      rec.setValue(FIELD_ID, b.getId());
      // A missing target, expression, activator or condition is stored as null; reading back turns
      // target and expression into empty strings and drops the others.
      rec.setValue(FIELD_TARGET, b.getReference() != null ? b.getReference().getImage() : null);
      rec.setValue(FIELD_EXPRESSION, b.getExpression() != null ? b.getExpression().getText() : null);
      rec.setValue(FIELD_ON_STARTUP, eo.isProcessOnStartup());
      rec.setValue(FIELD_ON_EVENT, eo.isProcessOnEvent());
      // Period is written only for periodic bindings: periodic with 5000 gives 5000, and
      // non-periodic gives 0 whatever period is kept.
      rec.setValue(FIELD_PERIOD, eo.isProcessPeriodically() ? eo.getPeriod() : 0L);
      rec.setValue(FIELD_ACTIVATOR, eo.getActivator() != null ? eo.getActivator().getImage() : null);
      rec.setValue(FIELD_CONDITION, eo.getCondition() != null ? eo.getCondition().getText() : null);
    }
    return table;
  }
  
  /**
   * The bindings of a table of the bindings format.
   */
  public static List<WidgetBinding> getBindingsFromDataTable(DataTable table)
  {
    List<WidgetBinding> res = new LinkedList<WidgetBinding>();
    for (DataRecord rec : table)
    {
      String target = rec.getString(FIELD_TARGET);
      String expression = rec.getString(FIELD_EXPRESSION);
      
      // Null cells become empty strings, so every row still yields a Binding, even one with no
      // target or expression.
      Binding binding = new Binding(new Reference(target != null ? target : ""), new Expression(expression != null ? expression : ""));
      // Each field past target and expression is read only if the record's format has it, so
      // tables of narrower formats still load.
      if (rec.getFormat().hasField(FIELD_ID))
      {
        Object id = rec.getValue(FIELD_ID);
        // Any value that is not a Number, null included, leaves the id null.
        binding.setId(id instanceof Number ? ((Number) id).longValue() : null);
      }
      
      // Missing onStartup or onEvent columns count as true, and a missing or null period as 0,
      // matching the format defaults.
      boolean onStartup = !rec.getFormat().hasField(FIELD_ON_STARTUP) || rec.getBoolean(FIELD_ON_STARTUP);
      boolean onEvent = !rec.getFormat().hasField(FIELD_ON_EVENT) || rec.getBoolean(FIELD_ON_EVENT);
      long period = rec.getFormat().hasField(FIELD_PERIOD) && rec.getValue(FIELD_PERIOD) != null ? ((Number) rec.getValue(FIELD_PERIOD)).longValue() : 0L;
      
      // The period goes into the constructor as read; 0 is what a non-periodic binding was written
      // with.
      EvaluationOptions eo = new EvaluationOptions(onStartup, onEvent, period);
      
      String activator = rec.getFormat().hasField(FIELD_ACTIVATOR) ? rec.getString(FIELD_ACTIVATOR) : null;
      // Empty strings count as absent, so the null written for a missing activator or condition
      // reads back as no activator or condition.
      if (activator != null && activator.length() > 0)
      {
        eo.setActivator(new Reference(activator));
      }
      
      String condition = rec.getFormat().hasField(FIELD_CONDITION) ? rec.getString(FIELD_CONDITION) : null;
      if (condition != null && condition.length() > 0)
      {
        eo.setCondition(new Expression(condition));
      }
      
      res.add(new WidgetBinding(binding, eo));
    }
    return res;
  }
  
  /**
   * Names of the components a binding concerns: those of the "form" references in its target,
   * expression, activator and condition.
   */
  public static Set<String> getComponentsRelatedToBinding(ExtendedBinding binding)
  {
    // A component appears here even when its references carry no entity.
    return getPropertiesRelatedToBinding(binding).keySet();
  }
  
  /**
   * The component properties (and events) a binding concerns, by component name.
   */
  public static HashMap<String, Set<String>> getPropertiesRelatedToBinding(ExtendedBinding binding)
  {
    HashMap<String, Set<String>> res = new HashMap<String, Set<String>>();
    for (Reference ref : getReferences(binding))
    {
      // References of other schemas, or with a null context, are skipped; one with a context but a
      // null entity still adds the component key with an empty set.
      if (SCHEMA_FORM.equals(ref.getSchema()) && ref.getContext() != null)
      {
        Set<String> props = res.get(ref.getContext());
        if (props == null)
        {
          // LinkedHashSet keeps entities in first-seen order and collapses repeats.
          props = new LinkedHashSet<String>();
          res.put(ref.getContext(), props);
        }
        if (ref.getEntity() != null)
        {
          props.add(ref.getEntity());
        }
      }
    }
    return res;
  }
  
  private static List<Reference> getReferences(ExtendedBinding eb)
  {
    List<Reference> res = new LinkedList<Reference>();
    Binding b = eb.getBinding();
    // Collected in a fixed order: target, expression references, activator, condition references;
    // without evaluation options only the first two are looked at.
    if (b.getReference() != null)
    {
      res.add(b.getReference());
    }
    addExpressionReferences(b.getExpression(), res);
    EvaluationOptions eo = eb.getEvaluationOptions();
    if (eo != null)
    {
      if (eo.getActivator() != null)
      {
        res.add(eo.getActivator());
      }
      addExpressionReferences(eo.getCondition(), res);
    }
    return res;
  }
  
  private static void addExpressionReferences(Expression expression, List<Reference> res)
  {
    // Null, textless or blank expressions return before parsing, so they cost nothing and log
    // nothing.
    if (expression == null || expression.getText() == null || expression.getText().trim().length() == 0)
    {
      return;
    }
    try
    {
      res.addAll(ExpressionUtils.findReferences(expression));
    }
    catch (SyntaxErrorException ex)
    {
      // Logged at debug only, and the binding's other references are still kept.
      Log.BINDINGS.debug("Cannot parse expression '" + expression.getText() + "': " + ex.getMessage(), ex);
    }
  }
  
  /**
   * The bindings that concern the component.
   */
  public static <T extends ExtendedBinding> List<T> getBindingsRelatedToComponent(Collection<T> bindings, String component) throws SyntaxErrorException
  {
    List<T> res = new LinkedList<T>();
    for (T b : bindings)
    {
      // References are recomputed, and expressions parsed again, for every binding on every call.
      if (getComponentsRelatedToBinding(b).contains(component))
      {
        res.add(b);
      }
    }
    return res;
  }
  
  /**
   * The bindings that concern the given property (or event) of the component.
   */
  public static <T extends ExtendedBinding> List<T> getBindingsRelatedToEntity(Collection<T> bindings, String component, String entity)
  {
    List<T> res = new LinkedList<T>();
    for (T b : bindings)
    {
      // The entity must match exactly: a binding whose expression reads text of btn matches (btn,
      // text) but not (btn, enabled).
      Set<String> props = getPropertiesRelatedToBinding(b).get(component);
      if (props != null && props.contains(entity))
      {
        res.add(b);
      }
    }
    return res;
  }
  
  /**
   * The bindings whose target is the given property of the component.
   */
  public static <T extends ExtendedBinding> Set<T> getBindingsWithComponent(Collection<T> bindings, String component, String property)
  {
    // Keeps input order and drops bindings that are equal by equals.
    Set<T> res = new LinkedHashSet<T>();
    for (T b : bindings)
    {
      Reference target = b.getBinding().getReference();
      // Only the target counts here, unlike the related-to queries; a null property matches any
      // entity of the component, and component must not be null.
      if (target != null && SCHEMA_FORM.equals(target.getSchema()) && component.equals(target.getContext()) && (property == null || property.equals(target.getEntity())))
      {
        res.add(b);
      }
    }
    return res;
  }
  
  /**
   * The binding of the list that has the id of the given binding, other than that binding itself.
   */
  public static <T extends ExtendedBinding> T getDuplicateIDBinding(Collection<T> bindings, Binding binding)
  {
    // A binding without an id has no duplicates.
    if (binding.getId() == null)
    {
      return null;
    }
    for (T b : bindings)
    {
      // Compared by identity, so only the very same binding object is excluded; a distinct copy
      // with the same id counts as a duplicate.
      if (b.getBinding() != binding && binding.getId().equals(b.getBinding().getId()))
      {
        return b;
      }
    }
    return null;
  }
  
  public static <T extends ExtendedBinding> T findBindingById(Long id, Collection<T> bindings)
  {
    // Returns the first binding with that id in iteration order; a null id finds nothing.
    if (id == null)
    {
      return null;
    }
    for (T b : bindings)
    {
      if (id.equals(b.getBinding().getId()))
      {
        return b;
      }
    }
    return null;
  }
  
  /**
   * The bindings that write to the same function as the given function reference.
   */
  public static <T extends ExtendedBinding> List<T> getFunctionBindings(Reference function, Collection<T> bindings) throws SyntaxErrorException
  {
    List<T> res = new LinkedList<T>();
    for (T b : bindings)
    {
      Reference target = b.getBinding().getReference();
      // Only function targets qualify, and parameters are ignored, so two calls of the same
      // function with different arguments match.
      if (target != null && target.getEntityType() == Reference.ET_FUNCTION && equalsIgnoringParameters(target, function))
      {
        res.add(b);
      }
    }
    return res;
  }
  
  private static boolean equalsIgnoringParameters(Reference first, Reference second)
  {
    // Schema, server, context and entity must all agree, with null matching only null.
    return eq(first.getSchema(), second.getSchema()) && eq(first.getServer(), second.getServer()) && eq(first.getContext(), second.getContext()) && eq(first.getEntity(), second.getEntity());
  }
  
  private static boolean eq(Object first, Object second)
  {
    return first == null ? second == null : first.equals(second);
  }
  
  /**
   * The bindings that run the given script of the widget: their target is the script's function
   * of the "form" schema or their expression calls it.
   */
  public static <T extends ExtendedBinding> List<T> findScriptExecuteBindings(String script, Collection<T> bindings)
  {
    List<T> res = new LinkedList<T>();
    for (T b : bindings)
    {
      Reference target = b.getBinding().getReference();
      // A target counts only as a form-schema function whose entity is exactly the script name.
      boolean targetIsScript = target != null && SCHEMA_FORM.equals(target.getSchema()) && target.getEntityType() == Reference.ET_FUNCTION && script.equals(target.getEntity());
      Expression exp = b.getBinding().getExpression();
      // A plain text search for script("name" or script('name': the closing quote keeps run from
      // matching script("runAll"), but spaced forms such as script( "run") are not found.
      boolean calledInExpression = exp != null && exp.getText() != null && (exp.getText().contains("script(\"" + script + "\"") || exp.getText().contains("script('" + script + "'"));
      if (targetIsScript || calledInExpression)
      {
        res.add(b);
      }
    }
    return res;
  }
}
