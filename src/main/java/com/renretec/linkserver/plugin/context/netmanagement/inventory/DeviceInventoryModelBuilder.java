/*
 * Builds a relative model that gives each IP or SNMP device an operatingSystem table. A binding
 * fills that table's single name cell by calling the getOsName rule set. getOsName copies the
 * device's sysDescr value into env/systemDescription when the variable exists and hands it to
 * getOsNameFromSystemDescription for substring matching. It falls back to 'Unknown' when no OS
 * name comes back. build creates the model context first, because the variable, both rule sets and
 * the binding are all attached to that context.
 */
package com.renretec.linkserver.plugin.context.netmanagement.inventory;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.models.Model;
import com.renretec.linkserver.plugin.context.models.ModelContext;
import com.renretec.linkserver.plugin.context.models.ModelManager;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

public class DeviceInventoryModelBuilder extends DefaultResourceBuilder {
    
    static final String NAME = "deviceInventory";
    static final String VARIABLE_OS = "operatingSystem";

    private static final String FIELD_NAME = "name";
    /**
     * One string field, "name", labelled from the plugin resources; the binding target
     * operatingSystem$name addresses this field.
     */
    private static final TableFormat TABLE_FORMAT_OS = new TableFormat(1, 1, FieldFormat.create(FIELD_NAME, FieldFormat.STRING_FIELD, Lres.get().getString("deviceInventoryOsName")));
    private static final String RULESET_GET_OS_NAME = "getOsName";
    private static final String RULESET_GET_OS_NAME_FROM_SYSTEM_DESCRIPTION = "getOsNameFromSystemDescription";
    private static final String VARIABLE_SYSTEM_DESCRIPTION = "systemDescription";
    private static final String VARIABLE_OS_NAME = "osName";

    private static final String DEFAULT_OS_NAME = "Unknown";
    private static final String SYS_DESCR = "sysDescr";
    private static final String FUNCTION_HAS_VARIABLE = "hasVariable";
    private static final String FUNCTION_CELL = "cell";
    private static final String ENV = "env";
    private static final String NULL = "null";

    public DeviceInventoryModelBuilder()
    {
        super(1, ContextUtils.modelsContextPath("%"), NAME, Cres.get().getString("model"), Cres.get().getString("rcNM"), Lres.get().getString("modelDeviceInventory"), true);
    }

    @Override
    public void build(String aUsername) throws ContextException
    {
        ModelManager mm = ModelManager.get();
        Model model = new Model(NAME, Lres.get().getString("modelDeviceInventory"));
        model.setType(Model.TYPE_RELATIVE);
        // Produces "{.:#type} == '<ip type>' || {.:#type} == '<snmp type>'", so the model applies
        // only to contexts whose type equals one of the two DeviceContext types built here.
        model.setValidityExpression("{.:#type} == '" + ContextUtils.createType(DeviceContext.class, "ip") + "'" + " || " + "{.:#type}" + " == '" + ContextUtils.createType(DeviceContext.class, "snmp") + "'");
        ModelContext modelContext = mm.create(aUsername, model);
        final VariableDefinition osVD = new VariableDefinition(VARIABLE_OS, TABLE_FORMAT_OS, true, true, Lres.get().getString("deviceInventoryOs"));
        mm.addVariable(modelContext, osVD);
        mm.addRuleSet(modelContext, rulesetMain());
        mm.addRuleSet(modelContext, rulesetFromSystemDescription());
        
        // Target "operatingSystem$name" is filled from "cell({getOsName()})", a cell of the table
        // that the main rule set returns.
        ExtendedBinding updateExtBinding = new ExtendedBinding(new Binding(VARIABLE_OS + "$" + FIELD_NAME, FUNCTION_CELL + "({" + RULESET_GET_OS_NAME + "()})"), new EvaluationOptions(true, true, 3600L));
        mm.addBinding(modelContext, updateExtBinding);
    }

    private RuleSet rulesetMain()
    {
        RuleSet rulset = new RuleSet(RULESET_GET_OS_NAME, Lres.get().getString("rulesetDeviceInventoryGetOsName"), 0);
        
        // Gives "hasVariable({.:}, 'sysDescr')"; the second rule negates it with "! ", so exactly
        // one of the two systemDescription conditions is true for any device.
        String hasSysDescr = FUNCTION_HAS_VARIABLE + "({.:}, '" + SYS_DESCR + "')";
        // Reads field sysDescr of variable sysDescr; a device without that variable gets the null
        // literal from the next rule instead.
        rulset.addRule(new Rule(VARIABLE_SYSTEM_DESCRIPTION, "{" + SYS_DESCR + "$" + SYS_DESCR + "}", hasSysDescr));
        rulset.addRule(new Rule(VARIABLE_SYSTEM_DESCRIPTION, NULL, "! " + hasSysDescr));

        String envSystemDescription = "{" + ENV + "/" + VARIABLE_SYSTEM_DESCRIPTION + "}";
        String envOsName = "{" + ENV + "/" + VARIABLE_OS_NAME + "}";
        // Gives "cell({.:getOsNameFromSystemDescription({env/systemDescription})})", passing the
        // stored description to the matching rule set as its argument.
        String osNameForSystemDescription = FUNCTION_CELL + "({.:" + RULESET_GET_OS_NAME_FROM_SYSTEM_DESCRIPTION + "(" + envSystemDescription + ")})";
        rulset.addRule(new Rule(VARIABLE_OS_NAME, osNameForSystemDescription, envSystemDescription + " != " + NULL));
        // With no description, osName is null and skips the matcher entirely.
        rulset.addRule(new Rule(VARIABLE_OS_NAME, NULL, envSystemDescription + " == " + NULL));
        
        // A non-null osName becomes the result; otherwise the next rule, whose condition is empty,
        // supplies 'Unknown'.
        rulset.addRule(new Rule(Rule.TARGET_RESULT, envOsName, envOsName + " != " + NULL));
        rulset.addRule(new Rule(Rule.TARGET_RESULT, "'" + DEFAULT_OS_NAME + "'", ""));
        
        return rulset;
    }

    private RuleSet rulesetFromSystemDescription()
    {
        RuleSet ruleset = new RuleSet(RULESET_GET_OS_NAME_FROM_SYSTEM_DESCRIPTION, Lres.get().getString("rulesetDeviceInventoryGetOsNameFromSystemDescription"), 0);
        
        // the description is lower-cased before matching, so substrings must be lower case
        ruleset.addRule(new Rule(Rule.TARGET_RESULT, "'Cisco IOS'", contains("{}", "cisco") + " && " + contains("{}", "ios")));
        ruleset.addRule(new Rule(Rule.TARGET_RESULT, "'Linux'", contains("{}", "linux")));
        ruleset.addRule(new Rule(Rule.TARGET_RESULT, "'Windows'", contains("{}", "windows")));
        ruleset.addRule(new Rule(Rule.TARGET_RESULT, "'AIX'", contains("{}", "aix")));
        ruleset.addRule(new Rule(Rule.TARGET_RESULT, "'Solaris OS'", contains("{}", "sunos")));
        ruleset.addRule(new Rule(Rule.TARGET_RESULT, "'HP-UX OS'", contains("{}", "hp-ux")));
        // No substring matched, so this returns null, which the osName != null check in getOsName
        // turns into 'Unknown'.
        ruleset.addRule(new Rule(Rule.TARGET_RESULT, NULL, ""));
        
        return ruleset;
    }

    /**
     * Wraps the value in cell and lower, so the literal must be lower case: contains("{}",
     * "linux") returns "contains(lower(cell({})), 'linux')".
     */
    protected String contains(String value, String subString)
    {
        return "contains(lower(" + FUNCTION_CELL + "(" + value + ")), '" + subString + "')";
    }    
}
