/*
 * Names a context variable used as a table in the SQL model. The name is stored by the superclass
 * through setName.
 */
package com.renretec.linkserver.query.sql.model;

/**
 * Describes a variable of a context, read as a table, together with its
 * referenced fields.
 */
public class VariableMemberReference extends ContextMemberReference {

	/**
	 * Like FunctionMemberReference, refuses a null name with
	 * IllegalArgumentException.
	 */
	public VariableMemberReference(String name) {

		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}

		setName(name);
	}

}
