/*
 * Gives the name and group string that place a member in an entity group tree.
 */
package com.renretec.aggregate.common.context;

/**
 * Something shown in a tree of entity groups.
 */
public interface EntityGroupMember
{
  String getName();
  
  String getGroup();
}
