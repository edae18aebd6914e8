/*
 * Exposes a Context through getDashboardContext for implementing classes.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.context.Context;

public interface LaunchDashboardAction {
    Context getDashboardContext();
}
