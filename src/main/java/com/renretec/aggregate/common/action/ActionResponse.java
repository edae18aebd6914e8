/*
 * Ties a response to the request it answers by carrying that request's identifier.
 */
package com.renretec.aggregate.common.action;

/**
 * The caller's answer to an action command.
 */
public interface ActionResponse
{
  RequestIdentifier getRequestId();
}
