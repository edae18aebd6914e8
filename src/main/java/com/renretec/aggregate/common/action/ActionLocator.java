package com.renretec.aggregate.common.action;

/**
 * Tells an action directory where an action definition is found (e.g. a context path and an action
 * name).
 */
public interface ActionLocator
{
}
