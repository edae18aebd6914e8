/*
 * JUnit tests that check which tab TargetBuilder selects for references written in several string
 * forms. setUp builds a builder with an empty Reference and null owner, context manager, defaults
 * and resolvers, after ComponentHelper.initialStartup. Each test sets a reference, calls init
 * again so that new editors and a new tabbedPane are built from it, and compares the selected
 * component with the expected editor field. These editor fields are package-private, so the tests
 * read them from the same package.
 */
package com.renretec.aggregate.component.expressionbuilder;

import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

public class TestTargetBuilder {
    
  private TargetBuilder builder;
  
    @Before
    public void setUp() throws Exception {
        ComponentHelper.initialStartup();
        // The null resolver map also reaches ExpressionBuilder.getFormContextManager, through the
        // property and script tabs.
        builder = new TargetBuilder(null, new Reference(), null, null, null, new UserSettings(), null);
    }

    
    @Test
    public void componentVariableField(){
        // Each "form/..." reference here expects the property tab, because selectProperTab sends
        // form references to the property tab unless the entity type is a function.
        builder.setReference(new Reference("form/component:variable$field"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.propertyDTE));
    }
    
    @Test
    public void componentVariable(){
        builder.setReference(new Reference("form/component:variable"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.propertyDTE));
    }
    
    @Test
    public void variableField(){
        builder.setReference(new Reference("form/variable@field"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.propertyDTE));
    }
    
    @Test
    public void formField(){
        builder.setReference(new Reference("form/field"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.propertyDTE));
    }
    
    @Test
    public void formVariable(){
        builder.setReference(new Reference("form/variable$"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.propertyDTE));
    }
    
    @Test
    public void field(){
        // With no schema, "field" is expected to give a variable entity type with the field set,
        // which leads selectProperTab to the field tab.
        builder.setReference(new Reference("field"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.fieldDTE));
    }
    
    @Test
    public void variable(){
        // A trailing "$" with no field name leaves the field empty, so the variable tab is chosen
        // over the field tab.
        builder.setReference(new Reference("variable$"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.variableDTE));
    }
    
    @Test
    public void action(){
        // The "action" schema is checked before any entity-type rule, so the action tab is
        // expected.
        builder.setReference(new Reference("action/variable"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.actionDTE));
    }
    
    @Test
    public void function(){
        // Context, entity and a function entity type are set but no field, so the function tab is
        // chosen.
        builder.setReference(new Reference("context:function()"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.functionDTE));
    }
    
    @Test
    public void functionInputField(){
        // Adding "$field" fills the fourth field, so the function input tab is chosen instead.
        builder.setReference(new Reference("context:function()$field"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.functionInputDTE));
    }
    
    @Test
    public void contextEntityField(){
        // A context with an entity and a field leads to the field tab; without "$field", as in the
        // next test, it leads to the variable tab.
        builder.setReference(new Reference("context:entity$field"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.fieldDTE));
    }
    
    @Test
    public void contextEntity(){
        builder.setReference(new Reference("context:entity"));
        builder.init();
        MatcherAssert.assertThat((DataTableEditor) builder.tabbedPane.getSelectedComponent(), Matchers.is(builder.variableDTE));
    }
}
