/*
 * Reports only whether an ending action succeeded.
 */
package com.renretec.aggregate.common.action;

/**
 * What an action hands back when it ends.
 */
public interface ActionResult
{
  boolean isSuccessful();
}
