/*
 * Contract for objects that produce a list of function definitions on demand.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.FunctionDefinition;

import java.util.List;

public interface FunctionDefinitionsReader {
	public abstract List<FunctionDefinition> readFunctionDefinitions();
}
