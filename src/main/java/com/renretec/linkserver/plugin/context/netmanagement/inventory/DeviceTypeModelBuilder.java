/*
 * Builds an absolute model whose getType rule set labels a device as router, switch, printer, ups
 * or wireless. For each label it calls a boolean rule set, and it falls back to "server" through
 * an empty-condition rule. Each boolean rule set holds two rules. The first applies only when the
 * input has a "context" field and inspects variables of the context whose path that field holds.
 * The second has no condition and issues SNMP get expressions built by SnmpGetFunction. The
 * helpers are public and static and only build expression strings, so the rule sets can be created
 * without calling build.
 */
package com.renretec.linkserver.plugin.context.netmanagement.inventory;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.models.Model;
import com.renretec.linkserver.plugin.context.models.ModelContext;
import com.renretec.linkserver.plugin.context.models.ModelManager;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.device.snmp.SnmpGetFunction;

public class DeviceTypeModelBuilder extends DefaultResourceBuilder {
    
    static final String NAME = "deviceTypeDetector";
    
    static final String RULESET_GETTYPE = "getType";
    static final String RULESET_IS_ROUTER = "isRouter";
    static final String RULESET_IS_SWITCH = "isSwitch";
    static final String RULESET_IS_PRINTER = "isPrinter";
    static final String RULESET_IS_UPS = "isUPS";
    static final String RULESET_IS_WIRELESS = "isWireless";
    
    private static final String F_CONTEXT = "context";

    public DeviceTypeModelBuilder()
    {
        super(1, ContextUtils.modelsContextPath("%"), NAME, Cres.get().getString("model"), Cres.get().getString("rcNM"), Lres.get().getString("deviceTypeDetectorModel"), true);
    }

    @Override
    public void build(String aUsername) throws ContextException
    {
        ModelManager mm = ModelManager.get();
        
        Model model = new Model(NAME, Lres.get().getString("deviceTypeDetectorModel"));        
        model.setType(Model.TYPE_ABSOLUTE);
        ModelContext modelContext = mm.create(aUsername, model);

        // Rules are added as router, switch, printer, ups, wireless, then "server" with an empty
        // condition. A condition such as "cell({.:isRouter({})})" runs that rule set of this model
        // on the same input table {} and takes its cell.
        final RuleSet getTypeRuleSet = new RuleSet(RULESET_GETTYPE, Lres.get().getString("deviceTypeDetectorRulesetGetType"), 0);
        getTypeRuleSet.addRule(new Rule(Rule.TARGET_RESULT, "\"router\"", "cell({.:" + RULESET_IS_ROUTER + "({})})"));
        getTypeRuleSet.addRule(new Rule(Rule.TARGET_RESULT, "\"switch\"", "cell({.:" + RULESET_IS_SWITCH + "({})})"));
        getTypeRuleSet.addRule(new Rule(Rule.TARGET_RESULT, "\"printer\"", "cell({.:" + RULESET_IS_PRINTER + "({})})"));
        getTypeRuleSet.addRule(new Rule(Rule.TARGET_RESULT, "\"ups\"", "cell({.:" + RULESET_IS_UPS + "({})})"));
        getTypeRuleSet.addRule(new Rule(Rule.TARGET_RESULT, "\"wireless\"", "cell({.:" + RULESET_IS_WIRELESS + "({})})"));
        getTypeRuleSet.addRule(new Rule(Rule.TARGET_RESULT, "\"server\"", ""));
        mm.addRuleSet(modelContext, getTypeRuleSet);
        
        mm.addRuleSet(modelContext, createIsRouterRuleSet());
        mm.addRuleSet(modelContext, createIsSwitchRuleSet());
        mm.addRuleSet(modelContext, createIsPrinterRuleSet());
        mm.addRuleSet(modelContext, createIsUpsRuleSet());
        mm.addRuleSet(modelContext, createIsWirelessRuleSet());
    }
    
    // evaluates exp in the context whose path is held in the "context" field
    public static String evaluateInContext(final String exp)
    {
        // The target string is assembled at evaluation time: with the context field holding "dev1"
        // and exp "ifTable#records", evaluate receives "{dev1:ifTable#records}".
        return evaluate("\"{\" + {" + F_CONTEXT + "} + \":" + exp + "}" + "\"");
    }

    public static String contextHasVariable(final String exp)
    {        
        // For "ipForwarding" this yields "hasVariable({context}, 'ipForwarding')", checked against
        // the path stored in the input's context field.
        return "hasVariable({" + F_CONTEXT + "}, '" + exp + "'" + ")";
    }

    public static String evaluate(final String s)
    {
        return "evaluate(" + s + ")";
    }

    public static RuleSet createIsSwitchRuleSet()
    {
        final RuleSet isSwitchRuleSet = new RuleSet(RULESET_IS_SWITCH, Lres.get().getString("deviceTypeDetectorRulesetIsSwitch"), 0);
        
        // True when the referenced context has dot1dBaseType and its ipForwarding value is 2;
        // hasField({}, "context") keeps this rule to inputs that carry a context path.
        isSwitchRuleSet.addRule(new Rule(Rule.TARGET_RESULT, "( " + contextHasVariable("dot1dBaseType") + ")" + " && " +
                "( " + contextHasVariable("ipForwarding") + " && " + evaluateInContext("ipForwarding$ipForwarding") + " == 2" + " )",
                "hasField({}, \"" + F_CONTEXT + "\")"));
        // The unconditional rule needs a successful get on the first OID and a value of 2 from the
        // second.
        isSwitchRuleSet.addRule(new Rule(Rule.TARGET_RESULT, SnmpGetFunction.callIsSuccessfulExpression("1.3.6.1.2.1.17.1.2") + " && " +                                                                
                                SnmpGetFunction.callAndGetValueExpression("1.3.6.1.2.1.4.1") + " == 2",
                                ""));
        
        return isSwitchRuleSet;
    }

    public static RuleSet createIsRouterRuleSet()
    {
        final RuleSet isRouterRuleSet = new RuleSet(RULESET_IS_ROUTER, Lres.get().getString("deviceTypeDetectorRulesetIsRouter"), 0);
        
        // True when ifTable has more than 2 records and ipForwarding is 1; the value 1 here versus
        // 2 in isSwitch separates routers from switches.
        isRouterRuleSet.addRule(new Rule(Rule.TARGET_RESULT, "( " + contextHasVariable("ifTable") + " && " + evaluateInContext("ifTable#records") + " > 2" + " )" + " && " +
                                                            "( " + contextHasVariable("ipForwarding") + " && " + evaluateInContext("ipForwarding$ipForwarding") + " == 1" + " )",
                "hasField({}, \"" + F_CONTEXT + "\")"));
        // Without a context field, only the value of this OID is compared with 1.
        isRouterRuleSet.addRule(new Rule(Rule.TARGET_RESULT, SnmpGetFunction.callAndGetValueExpression("1.3.6.1.2.1.4.1") + " == 1", ""));
        
        return isRouterRuleSet;
    }
    
    public static RuleSet createIsPrinterRuleSet()
    {
        final RuleSet isPrinterRuleSet = new RuleSet(RULESET_IS_PRINTER, Lres.get().getString("deviceTypeDetectorRulesetIsPrinter"), 0);
        
        // Presence of prtGeneralConfigChanges alone marks a printer; no value is read.
        isPrinterRuleSet.addRule(new Rule(Rule.TARGET_RESULT, "( " + contextHasVariable("prtGeneralConfigChanges") + ")",
                                                                "hasField({}, \"" + F_CONTEXT + "\")"));
        // Succeeds when a get on this OID succeeds, whatever value it returns.
        isPrinterRuleSet.addRule(new Rule(Rule.TARGET_RESULT, SnmpGetFunction.callIsSuccessfulExpression("1.3.6.1.2.1.43.5.1.1.1.0"), ""));
        
        return isPrinterRuleSet;
    }

    public static RuleSet createIsUpsRuleSet()
    {
        final RuleSet ruleSet = new RuleSet(RULESET_IS_UPS, Lres.get().getString("deviceTypeDetectorRulesetIsUps"), 0);

        // Only the presence of upsBasicIdentModel is tested.
        ruleSet.addRule(new Rule(Rule.TARGET_RESULT, "( " + contextHasVariable("upsBasicIdentModel") + ")",
                "hasField({}, \"" + F_CONTEXT + "\")"));
        ruleSet.addRule(new Rule(Rule.TARGET_RESULT, SnmpGetFunction.callIsSuccessfulExpression("1.3.6.1.4.1.318.1.1.1.1.1.1.0"), ""));

        return ruleSet;
    }

    public static RuleSet createIsWirelessRuleSet()
    {
        final RuleSet ruleSet = new RuleSet(RULESET_IS_WIRELESS, Lres.get().getString("deviceTypeDetectorRulesetIsWireless"), 0);

        // Only the presence of dot11StationID is tested; the SNMP rule below likewise needs
        // nothing more than a successful get.
        ruleSet.addRule(new Rule(Rule.TARGET_RESULT, "( " + contextHasVariable("dot11StationID") + ")",
                "hasField({}, \"" + F_CONTEXT + "\")"));
        ruleSet.addRule(new Rule(Rule.TARGET_RESULT, SnmpGetFunction.callIsSuccessfulExpression("1.2.840.10036.1.1.1.1.0"), ""));

        return ruleSet;
    }
    
    
}
