/*
 * Links three things for one SQL reference: the descriptor of the context, the member read from it
 * (a function or variable reference) and the selected field name.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

/**
 * Represents a context reference in SQL: a context descriptor, a member of
 * that context and a field.
 */


public class ContextReference
{
  private ContextDescriptor contextDescriptor;

  private ContextEntityReference memberReference;

  /**
   * Field name as a plain string, separate from the ContextEntityFieldReference objects held by the
   * member.
   */
  private String field;

  /**
   * Any argument may be null; nothing here checks them.
   */
  public ContextReference(ContextDescriptor contextDescriptor,
      ContextEntityReference memberReference, String field) {
    // This super call only invokes Object's constructor.
    super();
    this.contextDescriptor = contextDescriptor;
    this.memberReference = memberReference;
    this.field = field;
  }

  public ContextDescriptor getContextDescriptor()
  {
    return contextDescriptor;
  }

  public void setContextDescriptor(ContextDescriptor contextDescriptor)
  {
    this.contextDescriptor = contextDescriptor;
  }

  public ContextEntityReference getMemberReference()
  {
    return memberReference;
  }

  public void setMemberReference(ContextEntityReference memberReference)
  {
    this.memberReference = memberReference;
  }

  public String getField()
  {
    return field;
  }

  public void setField(String field)
  {
    // Accepts null, so getField can return null.
    this.field = field;
  }
}
