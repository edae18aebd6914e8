/*
 * A context member that is a function call, keeping its arguments in call order in an untyped list
 * alongside the fields it inherits.
 */
package com.renretec.linkserver.query.sql.model;

import java.util.LinkedList;
import java.util.List;

public class FunctionMemberReference extends ContextMemberReference {

	private LinkedList parameters = new LinkedList();

	public FunctionMemberReference(String name) {

		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}

		setName(name);
	}

	public List<? extends Object> getParameters() {
		return parameters;
	}

	/**
	 * Overloads rather than overrides the Set-taking setParameters of the base class, because the
	 * argument type differs; this one replaces the argument list, that one the field set.
	 */
	public void setParameters(List parameters) {
		this.parameters.clear();
		this.parameters.addAll(parameters);
	}

	public void addParameter(Object value) {
		parameters.add(value);
	}

	public void clearParameters() {
		parameters.clear();
	}

}
