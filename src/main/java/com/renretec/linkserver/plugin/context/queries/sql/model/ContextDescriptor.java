package com.renretec.linkserver.plugin.context.queries.sql.model;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Describes a context element in parsed query: its context mask, referenced
 * members, explicit columns, table name and alias.
 */
public class ContextDescriptor
{
  private String contextMask;
  /**
   * Insertion-ordered set: members keep the order they were first added, and duplicates are
   * dropped by the members' own equality.
   */
  private LinkedHashSet<ContextEntityReference> members = new LinkedHashSet<ContextEntityReference>();

  private LinkedHashSet<String> explicitColumns = new LinkedHashSet<String>();

  private String tableName;

  private String alias;

  /**
   * Whether the current alias has been auto-generated or was given by the
   * user.
   */
  private boolean generatedAlias;

  public void setContextMask(String contextMask)
  {
    this.contextMask = contextMask;
  }

  /**
   * Replaces the contents rather than the set instance, so a set previously returned by
   * getMembers() sees the new members.
   */
  public void setMembers(Set<ContextEntityReference> members)
  {
    if (members == this.members)
      return;
    this.members.clear();
    this.members.addAll(members);
  }

  public void addMember(ContextEntityReference member)
  {
    if (!members.contains(member))
    {
      members.add(member);
    }
  }

  public void setTableName(String tableName)
  {
    this.tableName = tableName;
  }

  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  public void setGeneratedAlias(boolean generatedAlias)
  {
    this.generatedAlias = generatedAlias;
  }

  public void addExplicitColumn(String column)
  {
    if (!explicitColumns.contains(column))
      explicitColumns.add(column);
  }

  public String getContextMask()
  {
    return contextMask;
  }

  /**
   * Returns the live internal set; changes made through it change this descriptor.
   */
  public Set<ContextEntityReference> getMembers()
  {
    return members;
  }

  public String getTableName()
  {
    return tableName;
  }

  public String getAlias()
  {
    return alias;
  }

  public boolean isGeneratedAlias()
  {
    return generatedAlias;
  }

  /**
   * Returns the live internal set in first-added order; a column added twice appears once.
   */
  public Set<String> getExplicitColumns()
  {
    return explicitColumns;
  }

  /**
   * The contexts the mask currently resolves to for the caller.
   */
  public List<Context> getContexts(ContextManager contextManager, CallerController callerController)
  {
    return ContextUtils.expandMaskToContexts(contextMask, contextManager, callerController);
  }

}
