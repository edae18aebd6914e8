package com.renretec.linkserver.plugin.context.models;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * A model's binding into a field of a model variable that has no record yet fills that field.
 */
public class TestModelBindings extends ServerTestCase
{
  public TestModelBindings()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.models");
  }
  
  public void testBindingFillsTargetField() throws Exception
  {
    ModelsContext models = (ModelsContext) getServerContext(ContextUtils.modelsContextPath(DEFAULT_OWNER));
    DataTable info = new DataTable(Model.FORMAT, true);
    info.rec().setValue("name", "counter").setValue("type", Model.TYPE_ABSOLUTE);
    final ModelContext model = (ModelContext) models.createChild(getCaller(), "counter", false, info);
    
    DataTable variables = new DataTable(ModelContext.VFT_MODEL_VARIABLES);
    variables.addRecord().setValue(ModelContext.VF_VARIABLE_NAME, "total").setValue(ModelContext.VF_VARIABLE_FORMAT, "<<value><I>>");
    model.setVariable(ModelContext.V_MODEL_VARIABLES, getCaller(), variables);
    DataTable bindings = new DataTable(ModelContext.VFT_BINDINGS);
    bindings.addRecord().setValue("target", "total$value").setValue("expression", "20 + 22");
    model.setVariable(ModelContext.V_BINDINGS, getCaller(), bindings);
    
    TestUtils.wait(10000, 50, "The binding filled no field", new Condition()
    {
      @Override
      public boolean check()
      {
        try
        {
          DataTable total = model.getVariable("total", getCaller());
          return total.getRecordCount() == 1 && Integer.valueOf(42).equals(total.rec().getInt("value"));
        }
        catch (Exception ex)
        {
          return false;
        }
      }
    });
  }
}
