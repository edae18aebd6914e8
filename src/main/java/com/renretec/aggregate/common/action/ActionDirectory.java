/*
 * Looks up action definitions, typed by the kind of locator it accepts.
 */
package com.renretec.aggregate.common.action;

/**
 * Finds action definitions by locator.
 */
public interface ActionDirectory<L extends ActionLocator>
{
  ActionDefinition getActionDefinition(L actionLocator);
}
