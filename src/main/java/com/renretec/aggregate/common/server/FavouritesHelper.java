/*
 * Builds two table formats once, in the static block, by appending fields to two empty TableFormat
 * instances. The same FIELD_ constants go into both sets of format strings, so renaming a field
 * constant changes both formats at once.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * The table of favourites (the output of the "favourites" function of a favourites context): each
 * of favourite, server, context and action as a text followed by a reference to its image, then
 * the path of the favourite context.
 */
public class FavouritesHelper
{
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_REF_DESCRIPTION = "refDescription";
  public static final String FIELD_SERVER = "server";
  public static final String FIELD_REF_SERVER = "refServer";
  public static final String FIELD_MASK = "mask";
  public static final String FIELD_REF_MASK = "refMask";
  public static final String FIELD_ACTION = "action";
  public static final String FIELD_REF_ACTION = "refAction";
  public static final String FIELD_PATH = "path";
  
  /**
   * Starts empty and gets its fields only in the static block below. Reading it through
   * FavouritesTableFormat first initializes this class, field initializers and static block in
   * textual order, so callers see all nine fields.
   */
  public static final TableFormat FAVOURITES_FORMAT = new TableFormat();
  
  /**
   * The texts and the path only, as the web client shows them.
   */
  public static final TableFormat FAVOURITES_SHORT_FORMAT = new TableFormat();
  
  /**
   * Runs after both formats are created, because static initializers run in the order they are
   * written.
   */
  static
  {
    FAVOURITES_FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><D=" + Cres.get().getString("favourite") + ">");
    // Each ref field comes right after the field it belongs to and has the F=N flag but no label;
    // description/refDescription, server/refServer, mask/refMask and action/refAction follow this
    // pattern.
    FAVOURITES_FORMAT.addField("<" + FIELD_REF_DESCRIPTION + "><S><F=N>");
    FAVOURITES_FORMAT.addField("<" + FIELD_SERVER + "><S><F=N><D=" + Cres.get().getString("server") + ">");
    FAVOURITES_FORMAT.addField("<" + FIELD_REF_SERVER + "><S><F=N>");
    FAVOURITES_FORMAT.addField("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("context") + ">");
    FAVOURITES_FORMAT.addField("<" + FIELD_REF_MASK + "><S><F=N>");
    FAVOURITES_FORMAT.addField("<" + FIELD_ACTION + "><S><D=" + Cres.get().getString("action") + ">");
    FAVOURITES_FORMAT.addField("<" + FIELD_REF_ACTION + "><S><F=N>");
    // In both formats, path is the only field with the F=H flag.
    FAVOURITES_FORMAT.addField("<" + FIELD_PATH + "><S><F=H><D=" + Cres.get().getString("path") + ">");
    
    // The short format keeps description, mask, action and path in the same relative order,
    // dropping server and every ref field: four fields instead of nine.
    FAVOURITES_SHORT_FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><D=" + Cres.get().getString("favourite") + ">");
    FAVOURITES_SHORT_FORMAT.addField("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("context") + ">");
    FAVOURITES_SHORT_FORMAT.addField("<" + FIELD_ACTION + "><S><D=" + Cres.get().getString("action") + ">");
    FAVOURITES_SHORT_FORMAT.addField("<" + FIELD_PATH + "><S><F=H><D=" + Cres.get().getString("path") + ">");
  }
}
