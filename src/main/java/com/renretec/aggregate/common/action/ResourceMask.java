package com.renretec.aggregate.common.action;

/**
 * Selects the resources (e.g. contexts of the system tree) that may be dropped on a context to start
 * an action; toString() gives the mask as the client reads it.
 */
public interface ResourceMask
{
}
