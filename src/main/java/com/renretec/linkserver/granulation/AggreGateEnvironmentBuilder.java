/*
 * Wraps a child context and caller controller in a new AggreGateEnvironment; device contexts hold
 * this builder as a replaceable part, which the tests swap for a mock.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.linkserver.context.EditableChildContext;

public class AggreGateEnvironmentBuilder {

    public AggreGateEnvironment create(EditableChildContext anEditableChildContext, CallerController aCallerController) {
        return new AggreGateEnvironment(anEditableChildContext, aCallerController);
    }

}
