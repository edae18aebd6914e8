/*
 * Test helpers that create and delete an alert named test for the admin user through AlertManager.
 * deleteAlert removes the same name that createAlert made, so the two calls pair up.
 */
package com.renretec.linkserver.alert;

import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.aggregate.common.context.ContextException;

public class AlertsTestHelper
{

	protected static final String ALERT_NAME = "test";

	protected static AlertContext createAlert() throws ContextException
	{
		Alert alert = new Alert(ALERT_NAME, "Test Alert");
		AlertContext ac = AlertManager.get().create("admin", alert);
		return ac;
	}

	protected static void deleteAlert() throws ContextException
	{
		AlertManager.get().delete("admin", ALERT_NAME);
	}

}
