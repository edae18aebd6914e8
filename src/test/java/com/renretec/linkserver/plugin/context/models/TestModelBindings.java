/*
 * Tests bindings and rule sets on an absolute model named counter, made under admin's models
 * context. createModel sets the model variables before the bindings so that their targets exist,
 * and waitForValue polls a variable until its single record holds the expected value. Binding
 * targets are written as variable$field, and the activator test changes its source three times,
 * waiting after each change.
 */
package com.renretec.linkserver.plugin.context.models;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * A model's binding into a field of a model variable that has no record yet fills that field, and
 * is evaluated again when its activator changes. A renamed rule set replaces the old function.
 */
public class TestModelBindings extends ServerTestCase
{
  public TestModelBindings()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.models");
  }
  
  /**
   * variables is a comma-separated list; each name becomes a model variable with one integer field
   * named value.
   */
  private ModelContext createModel(String variables, DataTable bindings) throws Exception
  {
    ModelsContext models = (ModelsContext) getServerContext(ContextUtils.modelsContextPath(DEFAULT_OWNER));
    DataTable info = new DataTable(Model.FORMAT, true);
    info.rec().setValue("name", "counter").setValue("type", Model.TYPE_ABSOLUTE);
    ModelContext model = (ModelContext) models.createChild(getCaller(), "counter", false, info);
    
    DataTable table = new DataTable(ModelContext.VFT_MODEL_VARIABLES);
    for (String name : variables.split(","))
    {
      table.addRecord().setValue(ModelContext.VF_VARIABLE_NAME, name).setValue(ModelContext.VF_VARIABLE_FORMAT, "<<value><I>>");
    }
    model.setVariable(ModelContext.V_MODEL_VARIABLES, getCaller(), table);
    model.setVariable(ModelContext.V_BINDINGS, getCaller(), bindings);
    return model;
  }
  
  private void waitForValue(final ModelContext model, final String variable, final int expected)
  {
    // Polls every 50 ms for up to 10 seconds, then fails with the message.
    TestUtils.wait(10000, 50, "'" + variable + "' is not " + expected, new Condition()
    {
      @Override
      public boolean check()
      {
        try
        {
          DataTable value = model.getVariable(variable, getCaller());
          // False while the variable has no record, more than one, or the wrong value.
          return value.getRecordCount() == 1 && Integer.valueOf(expected).equals(value.rec().getInt("value"));
        }
        catch (Exception ex)
        {
          // A variable not yet defined, or a read that throws, counts as not ready instead of
          // failing the test.
          return false;
        }
      }
    });
  }
  
  public void testBindingFillsTargetField() throws Exception
  {
    DataTable bindings = new DataTable(ModelContext.VFT_BINDINGS);
    bindings.addRecord().setValue("target", "total$value").setValue("expression", "20 + 22");
    waitForValue(createModel("total", bindings), "total", 42);
  }
  
  public void testBindingFollowsActivator() throws Exception
  {
    DataTable bindings = new DataTable(ModelContext.VFT_BINDINGS);
    bindings.addRecord().setValue("target", "doubled$value").setValue("expression", "{.:setpoint$value} * 2").setValue("activator", ".:setpoint");
    ModelContext model = createModel("setpoint,doubled", bindings);
    
    // The second value is lower than the first, so the binding must follow every change, not only
    // a rise; for example, 5 must give 10.
    for (int setpoint : new int[] { 21, 5, 30 })
    {
      model.setVariableField("setpoint", "value", setpoint, getCaller());
      waitForValue(model, "doubled", setpoint * 2);
    }
  }
  
  public void testRenamedRuleSetLeavesNoOldFunction() throws Exception
  {
    ModelContext model = createModel("total", new DataTable(ModelContext.VFT_BINDINGS));
    DataTable ruleSets = new DataTable(RuleSet.FORMAT);
    ruleSets.addRecord().setValue(RuleSet.FIELD_NAME, "first");
    model.setVariable(ModelContext.V_RULE_SETS, getCaller(), ruleSets);
    assertNotNull(model.getFunctionDefinition("first"));
    
    ruleSets = new DataTable(RuleSet.FORMAT);
    ruleSets.addRecord().setValue(RuleSet.FIELD_NAME, "second");
    // Setting the table replaces the whole set of rule sets, so first's function must go and
    // second's must appear.
    model.setVariable(ModelContext.V_RULE_SETS, getCaller(), ruleSets);
    assertNull(model.getFunctionDefinition("first"));
    assertNotNull(model.getFunctionDefinition("second"));
  }
}
