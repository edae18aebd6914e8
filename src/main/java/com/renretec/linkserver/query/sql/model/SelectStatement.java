/*
 * Carries one SELECT through transformation: the raw SQL given to the constructor, the context
 * descriptors found in it in discovery order, a map from column alias to the context reference it
 * stands for, and the rewritten SQL once it is set. transformedSelect stays null until
 * setTransformedSelect is called.
 */
package com.renretec.linkserver.query.sql.model;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Root node of <code>SELECT</code> query.<br />
 * 
 * <code>sqlSelect</code> contains raw SQL.<br /> After context expressions
 * transformed out, the <code>transformedSelect</code> will contain result.
 */

public class SelectStatement implements Statement {

	private String sqlSelect;

	private String transformedSelect;

	private List<ContextDescriptor> contextDescriptors;

	private Map<String,ContextReference> columnAliases;
	
	public SelectStatement(String sqlSelect) {
		super();

		this.contextDescriptors = new LinkedList<ContextDescriptor>();
		// Hashtable rejects null keys and null values, so every alias entry needs both.
		this.columnAliases = new Hashtable<String, ContextReference>();
		
		this.sqlSelect = sqlSelect;
	}

	public List<ContextDescriptor> getContextDescriptors() {
		return contextDescriptors;
	}

	public void addContextDescriptor(ContextDescriptor cd) {
		this.contextDescriptors.add(cd);
	}

	public String getTransformedSelect() {
		return transformedSelect;
	}

	public void setTransformedSelect(String transformedSelect) {
		this.transformedSelect = transformedSelect;
	}

	public String getSqlSelect() {
		return sqlSelect;
	}

	public Map<String, ContextReference> getColumnAliases() {
		return columnAliases;
	}
	
}
