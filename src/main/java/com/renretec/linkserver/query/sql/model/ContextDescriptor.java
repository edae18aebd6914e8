/*
 * Holds what the parser collects about one context element of a query: its context mask, the
 * member references it uses, the columns named explicitly, and the table name and alias it maps
 * to. Both sets keep insertion order and ignore duplicates. The getters hand out the live sets, so
 * a caller that modifies them changes this descriptor.
 */
package com.renretec.linkserver.query.sql.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Describes a context element in parsed query: its context mask, referenced
 * members, explicit columns, table name and alias.
 */
public class ContextDescriptor {
	private String contextMask;
	/**
	 * Ordered by first insertion; a member equal to one already present is not added again.
	 */
	private LinkedHashSet<ContextMemberReference> members = new LinkedHashSet<ContextMemberReference>();

	private LinkedHashSet<String> explicitColumns = new LinkedHashSet<String>();

	private String tableName;

	private String alias;

	/**
	 * Whether the current alias has been auto-generated or was given by the
	 * user.
	 */
	private boolean generatedAlias;

	public void setContextMask(String contextMask) {
		this.contextMask = contextMask;
	}

	public void setMembers(Set<ContextMemberReference> members) {
		// The identity check matters: if the argument were this very set, clear() would empty it
		// before addAll, and every member would be lost.
		if (members == this.members)
			return;
		this.members.clear();
		this.members.addAll(members);
	}

	public void addMember(ContextMemberReference member) {
		if (!members.contains(member)) {
			members.add(member);
		}
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setGeneratedAlias(boolean generatedAlias) {
		this.generatedAlias = generatedAlias;
	}

	public void addExplicitColumn(String column) {
		if (!explicitColumns.contains(column))
			explicitColumns.add(column);
	}

	public String getContextMask() {
		return contextMask;
	}

	public Set<ContextMemberReference> getMembers() {
		return members;
	}

	public String getTableName() {
		return tableName;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isGeneratedAlias() {
		return generatedAlias;
	}

	public Set<String> getExplicitColumns() {
		return explicitColumns;
	}

}
