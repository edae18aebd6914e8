/*
 * Builds a relative model that counts phones by registration state from each device's
 * ccmeEphoneActTable and shows the counts and percentages. build creates the model with a validity
 * expression and an infoChanged listener, then adds the variables, the rule set and the bindings,
 * and finally, when a group was given, adds the model to that group, creating the group if needed.
 * The rule set builds a three-row table with one row for each state. One binding stores that
 * table, and two more copy out the percent for states 2 and 3.
 */
package com.renretec.linkserver.plugin.context.voip.models;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.models.Model;
import com.renretec.linkserver.plugin.context.models.ModelContext;
import com.renretec.linkserver.plugin.context.models.ModelManager;
import com.renretec.linkserver.plugin.context.models.ModelsContext;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;
import com.renretec.linkserver.plugin.context.voip.Lres;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;
import com.renretec.linkserver.plugin.context.voip.builders.VoipDefaultResourceBuilder;
import com.renretec.linkserver.util.ValidityListenerInfo;

public class ModelVoipCallManagerStats extends VoipDefaultResourceBuilder
{
  private static final String contextPattern = ContextUtils.modelsContextPath("%");
  private static final String typeDescription = Cres.get().getString("model");

  /**
   * May be null, in which case build skips all group handling.
   */
  private final Group group;
  /**
   * Must match the RuleSet name used in addModelsRules, because the first binding calls the rule
   * set as the function voipStateCalculator().
   */
  private final String ruleName = "voipStateCalculator";

  public ModelVoipCallManagerStats(Group group)
  {
    super(contextPattern, "voipCallManagerStatistics", typeDescription, Lres.get().getString("modelCallManagerStats"));
    this.group = group;
  }

  @Override
  public void build(String username) throws ContextException
  {
    ModelManager modelManager = ModelManager.get();

    Model model = new Model(getName(), getDescription());
    model.setType(Model.TYPE_RELATIVE);
    model.setValidityExpression(VoipHelper.getValidityExpression());
    // Watches infoChanged events on device paths matching the two "*" wildcards, so the validity
    // expression is checked again when device info changes.
    model.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "infoChanged"));
    ModelContext modelContext = modelManager.create(username, model);
    // Variables are added before the bindings because the bindings name these variables as their
    // targets.
    addModelVariable(modelManager, modelContext);
    addModelsRules(modelManager, modelContext);
    addModelsBindings(modelManager, modelContext);

    if (group != null)
    {
      GroupManager groupManager = GroupManager.get();
      ModelsContext modelsContext = modelManager.getModelsContext(username);
      GroupsContext modelGroupsContext = groupManager.getGroupsContext(modelsContext);
      // An existing group with the same name is reused, and a new one is created from group only
      // when the lookup returns null.
      DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(modelGroupsContext, group.getName());
      if (defaultGroupContext == null)
        defaultGroupContext = groupManager.create(modelGroupsContext, group);
      groupManager.addMember(defaultGroupContext, modelContext.getPath());
    }
  }

  private void addModelsBindings(ModelManager modelManager, ModelContext modelContext) throws ContextException
  {
    Binding binding = new Binding("voipCallManagerStatisticsPhones" + "$", "{" + ruleName + "()}");
    // All three bindings share the same options: true, false and 60000.
    ExtendedBinding extBinding = new ExtendedBinding(binding, new EvaluationOptions(true, false, 60000));
    modelManager.addBinding(modelContext, extBinding);
    // select returns state_percent from the row whose state is 2. For rows (1,8,80), (2,1,10) and
    // (3,1,10) it yields 10. The next binding does the same for state 3.
    binding = new Binding("voipUnregisteredPhonesPercent" + "$", "select({.:" + "voipCallManagerStatisticsPhones" + "}, \"state_percent\", \"state\", 2)");
    extBinding = new ExtendedBinding(binding, new EvaluationOptions(true, false, 60000));
    modelManager.addBinding(modelContext, extBinding);
    binding = new Binding("voipDeceasedPhonesPercent" + "$", "select({.:" + "voipCallManagerStatisticsPhones" + "}, \"state_percent\", \"state\", 3)");
    extBinding = new ExtendedBinding(binding, new EvaluationOptions(true, false, 60000));
    modelManager.addBinding(modelContext, extBinding);
  }

  private void addModelsRules(ModelManager modelManager, ModelContext modelContext) throws ContextException
  {
    RuleSet ruleSet = new RuleSet("voipStateCalculator", "voipStateCalculator", 0);
    // Every later rule reads this table through env/allRecords instead of fetching it again.
    ruleSet.addRule(new Rule("allRecords", "getVariable(dc(),\"" + "ccmeEphoneActTable" + "\")", ""));
    // Counts rows whose ccmeEphoneRegState is 1. The next two rules count states 2 and 3 the same
    // way.
    ruleSet.addRule(new Rule("registered", "records(filter({env/allRecords}, \"{.:" + "ccmeEphoneActTable" + "$ccmeEphoneRegState} == " + 1 + "\"))", ""));
    ruleSet.addRule(new Rule("unregistered", "records(filter({env/allRecords}, \"{.:" + "ccmeEphoneActTable" + "$ccmeEphoneRegState} == " + 2 + "\"))", ""));
    ruleSet.addRule(new Rule("deceased", "records(filter({env/allRecords}, \"{.:" + "ccmeEphoneActTable" + "$ccmeEphoneRegState} == " + 3 + "\"))", ""));
    ruleSet.addRule(new Rule("all", "records({env/allRecords})", ""));

    String format = getStateVoipFormat().toString();
    // Creates the table with the state 1 row: state, count and percent, in the field order of
    // getStateVoipFormat. The percent is 0 when all is 0, so there is no division by zero. For
    // example, 8 registered of 10 gives 80.
    ruleSet.addRule(new Rule("res", "table(\"" + format + "\", " +
                                    "" + 1 + ", " +
                                    "{env/registered}, " +
                                    "({env/all} > 0) ? ({env/registered} * 100 / {env/all}) : 0" +
                                    ")", ""));
    // Reuses the name res, so each rule appends a row to the table built by the rule before it.
    // Their order sets the row order: 1, 2, 3.
    ruleSet.addRule(new Rule("res", "addRecords({env/res}, " +
                                        "" + 2 + ", " +
                                        "{env/unregistered}, " +
                                        "({env/all} > 0) ? ({env/unregistered} * 100 / {env/all}) : 0" +
                                        ")", ""));

    ruleSet.addRule(new Rule("res", "addRecords({env/res}, " +
                                        "" + 3 + ", " +
                                        "{env/deceased}, " +
                                        "({env/all} > 0) ? ({env/deceased} * 100 / {env/all}) : 0" +
                                        ")", ""));
    // The final three-row res becomes the rule set's result, which the first binding writes into
    // voipCallManagerStatisticsPhones.
    ruleSet.addRule(new Rule(Rule.TARGET_RESULT, "{env/res}", ""));
    modelManager.addRuleSet(modelContext, ruleSet);
  }

  private void addModelVariable(ModelManager modelManager, ModelContext modelContext) throws ContextException
  {
    TableFormat voipFormat = getStateVoipFormat();

    VariableDefinition vd = new VariableDefinition("voipCallManagerStatisticsPhones", voipFormat, true, true, Lres.get().getString("voipCallManagerStatsPhones"));
    // 1000*60*60*24 = 86,400,000, which is one day if the period is counted in milliseconds.
    vd.setChangeEventsExpirationPeriod(1000 * 60 * 60 * 24);
    modelManager.addVariable(modelContext, vd);

    TableFormat voipFormat2 = getStateVoipFormat2();
    // Both percent variables share the one-field format from getStateVoipFormat2.
    vd = new VariableDefinition("voipUnregisteredPhonesPercent", voipFormat2, true, true, Lres.get().getString("voipUnregisteredPhonesPercent"));
    vd.setChangeEventsExpirationPeriod(1000 * 60 * 60 * 24);
    modelManager.addVariable(modelContext, vd);

    vd = new VariableDefinition("voipDeceasedPhonesPercent", voipFormat2, true, true, Lres.get().getString("voipDeceasedPhonesPercent"));
    vd.setChangeEventsExpirationPeriod(1000 * 60 * 60 * 24);
    modelManager.addVariable(modelContext, vd);
  }

  private TableFormat getStateVoipFormat2()
  {
    // Holds only state_percent, the single value the bindings select from the stats table.
    TableFormat voipFormat = new TableFormat(1, 1);

    FieldFormat format = FieldFormat.create("state_percent", 'I', Lres.get().getString("statePercent"), null, true);
    format.setReadonly(true);
    voipFormat.addField(format);
    return voipFormat;
  }

  private static TableFormat getStateVoipFormat()
  {
    TableFormat voipFormat = new TableFormat();

    // Marks state values with the selection values from VoipHelper. The rules fill this field with
    // 1, 2 or 3.
    FieldFormat format = FieldFormat.create("state", 'I', Lres.get().getString("state"), null, true).setSelectionValues(VoipHelper.getPhonesStatsValues());
    format.setReadonly(true);
    voipFormat.addField(format);

    // The rule expressions fill fields by position, so they depend on the order state,
    // state_count, state_percent.
    format = FieldFormat.create("state_count", 'I', Lres.get().getString("stateCount"), null, true);
    format.setReadonly(true);
    voipFormat.addField(format);

    format = FieldFormat.create("state_percent", 'I', Lres.get().getString("statePercent"), null, true);
    format.setReadonly(true);
    voipFormat.addField(format);
    return voipFormat;
  }

}
