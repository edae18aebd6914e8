/*
 * Names one field inside a context member reference and, once it is resolved, its mapped type; the
 * name is required at construction, while the type stays null until setType is called.
 */
package com.renretec.linkserver.query.sql.model;

import com.renretec.aggregate.common.query.TypeMapper;

/**
 * Describes a field part of a reference to a context.
 */

public class ContextFieldReference {

	private String name;
	private TypeMapper.Type type;

	
	public ContextFieldReference(String name) {
        if (name==null) throw new AssertionError();
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(TypeMapper.Type type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public TypeMapper.Type getType() {
		return type;
	}

}
