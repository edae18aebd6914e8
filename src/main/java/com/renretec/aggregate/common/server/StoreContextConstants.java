/*
 * Names the store variables and three functions, and gives input and output formats for dependency
 * lookup and archive download.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Variables and functions of the store server plugin's context, from which a server installs
 * modules.
 */
public interface StoreContextConstants
{
  public static final String V_SOLUTIONS = "solutions";
  public static final String V_MODULES = "modules";
  
  /**
   * getModules has no format here; only getModuleDependencies and getModuleArchive do.
   */
  public static final String F_GET_MODULES = "getModules";
  public static final String F_GET_MODULE_DEPENDENCIES = "getModuleDependencies";
  public static final String F_GET_MODULE_ARCHIVE = "getModuleArchive";
  
  /**
   * The modules (id and version) whose dependencies are asked for.
   */
  public static final TableFormat FIFT_GET_MODULE_DEPENDENCIES = new TableFormat().addField("<id><S>").addField("<version><S>");
  
  /**
   * The modules needed: the ones asked for and those they depend on.
   */
  public static final TableFormat FOFT_GET_MODULE_DEPENDENCIES = new TableFormat().addField("<id><S>");
  
  /**
   * The Maven coordinates of the content archive.
   */
  public static final TableFormat FIFT_GET_MODULE_ARCHIVE = new TableFormat(1, 1, "<id><S>");
  
  /**
   * The output is one field, data, with the type letter A. Unlike the dependency formats, built
   * with the no-argument constructor, both archive formats pass (1, 1) along with their first
   * field.
   */
  public static final TableFormat FOFT_GET_MODULE_ARCHIVE = new TableFormat(1, 1, "<data><A>");
}
