package com.renretec.aggregate.common.event;

/**
 * The context event listener under its name in the event package.
 */
public interface ContextEventListener extends com.renretec.aggregate.common.context.ContextEventListener
{
}
