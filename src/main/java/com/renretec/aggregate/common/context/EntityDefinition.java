/*
 * Common descriptive getters of context entities; EntityGroupHelper reads getGroup to place
 * definitions in its group tree.
 */
package com.renretec.aggregate.common.context;

/**
 * What variables, functions, events and actions of a context share: a name, texts for people and
 * a group they are shown in.
 */
public interface EntityDefinition
{
  String getName();
  
  String getDescription();
  
  String getHelp();
  
  String getGroup();
  
  String getIconId();
  
  Integer getIndex();
}
