/*
 * Names the favourites function and its one input field, name; FavouritesHelper defines the
 * function's output table.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of favourites contexts.
 */
public interface FavouritesContextConstants
{
  public static final String F_FAVOURITES = "favourites";
  public static final String FIF_FAVOURITES_NAME = "name";
}
