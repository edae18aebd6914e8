/*
 * Builds the two event formats once, when the interface is first initialized. Each is built by
 * chaining addField calls onto a constructor that takes the first field.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Data of the events an alert fires: "alert" when it is raised, "deactivation" when its instance
 * ends.
 */
public interface AlertEventFormat
{
  /**
   * Seven fields in call order. Description and context have no F=N flag, while the five after
   * them carry it. The data field has the type letter T. Every label comes from
   * Cres.get().getString, using the field's own name as the key.
   */
  public static final TableFormat EFT_ALERT = new TableFormat(1, 1, "<description><S><D=" + Cres.get().getString("description") + ">")
      .addField("<context><S><D=" + Cres.get().getString("context") + ">")
      .addField("<entity><S><F=N><D=" + Cres.get().getString("entity") + ">")
      .addField("<cause><S><F=N><D=" + Cres.get().getString("cause") + ">")
      .addField("<message><S><F=N><D=" + Cres.get().getString("message") + ">")
      .addField("<trigger><S><F=N><D=" + Cres.get().getString("trigger") + ">")
      .addField("<data><T><F=N><D=" + Cres.get().getString("data") + ">");
  
  /**
   * Instance and duration have the type letter L and context has S. All three labels come from
   * Cres, keyed by the field name.
   */
  public static final TableFormat EFT_DEACTIVATION = new TableFormat(1, 1, "<instance><L><D=" + Cres.get().getString("instance") + ">")
      .addField("<context><S><D=" + Cres.get().getString("context") + ">")
      .addField("<duration><L><D=" + Cres.get().getString("duration") + ">");
}
