/*
 * Registers a resource builder that creates a relative model named deviceConnectivity, valid only
 * on IP device contexts. build creates the model through ModelManager and adds two variables: an
 * ordered table of parent context paths, and a connectivity expression that defaults to the
 * success flag of a ping. It then adds three rule sets that call one another by name.
 * connectivityCheck is the entry point. It yields true when there are no parents, uses
 * basicConnectivityCheck to evaluate the device's own expression, and folds
 * parentConnectivityCheck over every parent path. install only adds the builder to the repository.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.plugin.context.models.Model;
import com.renretec.linkserver.plugin.context.models.ModelContext;
import com.renretec.linkserver.plugin.context.models.ModelManager;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;

public class DeviceConnectivityModelBuilder extends DefaultResourceBuilder {

	/**
	 * Model name, also passed to the superclass as the resource name.
	 */
	static final String NAME = "deviceConnectivity";

	static final String VARIABLE_PARENTS = "parents";

	private static final String FIELD_PARENTS_PATH = "path";

	/**
	 * Allows zero or more rows and they can be reordered; the aggregate rule in connectivityCheck
	 * walks the rows in table order.
	 */
	private static final TableFormat TABLE_FORMAT_PARENTS = new TableFormat(0, Integer.MAX_VALUE,
			FieldFormat.create(FIELD_PARENTS_PATH, 'S', Lres.get().getString("deviceConnectivityParentsPath"))
			.setEditor("context")).setReorderable(true);

	static final String VARIABLE_CONNECTIVITY = "connectivityExpression";

	private static final String FIELD_EXPRESSION = "expression";

	/**
	 * Exactly one row; the default expression reads the successful field of the device's own
	 * ping() result.
	 */
	private static final TableFormat TABLE_FORMAT_CONNECTIVITY_EXPRESSION = new TableFormat(1, 1,
			FieldFormat.create(FIELD_EXPRESSION, 'S', Lres.get().getString("deviceConnectivityExpressionExpression"), 
					"{.:ping()$successful}")
			.setEditor("expression"));

	private static final String RULESET_CONNECTIVITY_CHECK = "connectivityCheck";

	private static final String RULESET_BASIC_CONNECTIVITY_CHECK = "basicConnectivityCheck";

	private static final String RULESET_PARENT_CONNECTIVITY_CHECK = "parentConnectivityCheck";

	private static final String TRUE = "true";

	public static void install() throws ContextException {

		RepositoryManager.get().add(new DeviceConnectivityModelBuilder());
	}

	public DeviceConnectivityModelBuilder() {

		super(1, ContextUtils.modelsContextPath("%"), NAME, Cres.get().getString("model"),
				Cres.get().getString(
				"rcNM"), Lres.get().getString("deviceConnectivityModel"), true);
	}

	public void build(String username) throws ContextException {

		ModelManager modelManager = ModelManager.get();

		Model model = new Model(NAME, Lres.get().getString("deviceConnectivityModel"));
		model.setType(Model.TYPE_RELATIVE);
		// Compares the context type with the type built from DeviceContext and "ip", so the
		// relative model applies only to those contexts.
		model.setValidityExpression("{.:#type} == '" + ContextUtils.createType(DeviceContext.class, "ip") + "'");
		// The model context has to exist first, because every variable and rule set below is
		// attached to it.
		ModelContext modelContext = modelManager.create(username, model);

		modelManager.addVariable(modelContext, new VariableDefinition(VARIABLE_PARENTS,TABLE_FORMAT_PARENTS,true, true, Lres.get().getString("deviceConnectivityParents")));
		modelManager.addVariable(modelContext, new VariableDefinition(VARIABLE_CONNECTIVITY,TABLE_FORMAT_CONNECTIVITY_EXPRESSION,true, true, Lres.get().getString("deviceConnectivityExpression")));
		
		modelManager.addRuleSet(modelContext, rulesetConnectivityCheck());
		modelManager.addRuleSet(modelContext, rulesetBasicConnectivityCheck());
		modelManager.addRuleSet(modelContext, rulesetParentConnectivityCheck());
	}
	
	private RuleSet rulesetConnectivityCheck() {

		RuleSet rulset = new RuleSet(RULESET_CONNECTIVITY_CHECK, Lres.get().getString("deviceConnectivityCheckRuleset"), 0);
		// The third Rule argument is the condition; a device with an empty parents table gets true
		// here.
		rulset.addRule(new Rule(Rule.TARGET_RESULT, TRUE, "records({.:" + VARIABLE_PARENTS + "}) == 0")); 
		// Stores the basic check's cell value in env/connection, but only when a non-empty
		// connectivity expression is set.
		rulset.addRule(new Rule("connection", "cell({.:" + RULESET_BASIC_CONNECTIVITY_CHECK + "()})", "{.:" + VARIABLE_CONNECTIVITY + "$" + FIELD_EXPRESSION + "} != ''")); 
		rulset.addRule(new Rule(Rule.TARGET_RESULT, TRUE, "{env/connection} == true")); 
		
		// The escaped quotes turn into plain quotes once this text sits inside the single-quoted
		// aggregate expression, so for a row with path "p1" the call becomes
		// evaluate('{parentConnectivityCheck("p1")}').
		String callParentConnectivityCheck = "(cell(evaluate(\\'{" + RULESET_PARENT_CONNECTIVITY_CHECK + "(\"\\' + {" + FIELD_PARENTS_PATH + "} + \\'\")}\\')))";
		// Folds over the parent rows starting from false, with env/previous holding the running
		// value. Once it is true, "|| true" keeps it true, but that row's parent check still runs.
		// With parents A failing and B passing, the value goes false, then false, then true, so
		// one reachable parent is enough.
		rulset.addRule(new Rule(Rule.TARGET_RESULT, 
						"aggregate({.:" + VARIABLE_PARENTS + "}, '" + 
						"{env/previous} ? " + callParentConnectivityCheck + " || " + TRUE + " : " +
						callParentConnectivityCheck +
						"', false)", 
						""));

		return rulset;
	}
	
	private RuleSet rulesetBasicConnectivityCheck() {

		RuleSet rulset = new RuleSet(RULESET_BASIC_CONNECTIVITY_CHECK, Lres.get().getString("deviceConnectivityBasicCheckRuleset"), 0);
		// Evaluates the text stored in the connectivity expression field, so the user's
		// expression, by default the ping flag, decides.
		rulset.addRule(new Rule(Rule.TARGET_RESULT, "evaluate({.:" + VARIABLE_CONNECTIVITY + "$" + FIELD_EXPRESSION +  "})",""));
		return rulset;
	}

	private RuleSet rulesetParentConnectivityCheck() {

		RuleSet rulset = new RuleSet(RULESET_PARENT_CONNECTIVITY_CHECK, Lres.get().getString("deviceConnectivityParentCheckRuleset"), 0);
		// cell({}) reads the path argument, and the text runs basicConnectivityCheck on that
		// parent context, keeping the result in env/result.
		rulset.addRule(new Rule("result", "evaluate('{' + cell({}) + ':" + RULESET_BASIC_CONNECTIVITY_CHECK + "()}')", "")); 
		// synchronize the parent when its basic check fails
		rulset.addRule(new Rule("void", "evaluate('{' + cell({}) + ':synchronize()}')", "cell({env/result}) != true"));
		// Returns the parent's basic check result, whether or not the synchronize rule fired.
		rulset.addRule(new Rule(Rule.TARGET_RESULT, "cell({env/result})", "")); 
		
		return rulset;
	}

	/**
	 * Builds expression text such as contains(lower(cell({x})), 'up'). Only the value is
	 * lowercased, so subString has to be lowercase to match, and it must not contain a single
	 * quote, because it is inserted as is.
	 */
	protected String contains(String value, String subString) {

		return "contains(" + "lower(cell(" + value + ")), " + "'" + subString + "')";
	}
}
