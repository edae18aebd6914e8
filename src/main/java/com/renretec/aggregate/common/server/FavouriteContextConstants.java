/*
 * Holds the launch action name, equal to AutorunActionContextConstants.A_LAUNCH.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of favourite contexts.
 */
public interface FavouriteContextConstants
{
  public static final String A_LAUNCH = "launch";
}
