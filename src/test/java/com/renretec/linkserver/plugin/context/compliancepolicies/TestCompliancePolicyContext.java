/*
 * Creates a compliance policy through the admin user's compliance_policies container, gives it one
 * rule, and checks its violations twice with different configuration text. The violations variable
 * must reflect only the latest check, so a configuration that no longer breaks the rule leaves no
 * records.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * A compliance policy keeps, per checked device, the rules that the device's configuration
 * violates.
 */
public class TestCompliancePolicyContext extends ServerTestCase
{
  public TestCompliancePolicyContext()
  {
    super(SetupType.NORMAL);
    // Registers the compliance policies plugin with the fixture so that the container looked up by
    // path in the test exists.
    fixture.addPluginToLoad(CompliancePoliciesContextPlugin.ID);
  }
  
  public void testFixedDeviceLosesItsViolations() throws Exception
  {
    Context policies = getContextManager().get("users.admin.compliance_policies", getCallerController());
    DataTable info = new SimpleDataTable(CompliancePolicy.FORMAT, true);
    info.rec().setValue(CompliancePolicy.FIELD_NAME, "policy");
    policies.callFunction("create", getCallerController(), info);
    CompliancePolicyContext policy = (CompliancePolicyContext) policies.getChild("policy");
    DataTable rules = new SimpleDataTable(CompliancePolicy.VFT_RULE);
    // The expression negates contains, so any configuration holding the word telnet breaks this
    // rule.
    rules.addRecord().setValue(CompliancePolicy.VF_RULE_RULE, "noTelnet").setValue(CompliancePolicy.VF_RULE_EXPRESSION, "!contains({env/configuration}, 'telnet')");
    policy.setVariable(CompliancePolicy.FIELD_RULES, getCallerController(), rules);
    
    // the policies container stands in for a device: a context that resolves
    policy.checkViolations(policies, getCallerController(), "transport input telnet");
    assertEquals(1, (int) policy.getVariable(CompliancePolicyContext.POLICY_VIOLATIONS, getCallerController()).getRecordCount());
    policy.checkViolations(policies, getCallerController(), "transport input ssh");
    // The ssh text satisfies the rule; zero records shows that the second check replaced the
    // earlier violation rather than adding to it.
    assertEquals(0, (int) policy.getVariable(CompliancePolicyContext.POLICY_VIOLATIONS, getCallerController()).getRecordCount());
  }
}
