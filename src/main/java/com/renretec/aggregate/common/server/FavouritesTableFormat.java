/*
 * Exposes FavouritesHelper.FAVOURITES_FORMAT through an interface; both names refer to the same
 * TableFormat object.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Output of the "favourites" function of a favourites context.
 */
public interface FavouritesTableFormat
{
  public static final TableFormat FAVOURITES_FORMAT = FavouritesHelper.FAVOURITES_FORMAT;
}
