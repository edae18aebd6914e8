/*
 * Translates the English headings in a command line parser's usage text, using the program's
 * resource strings.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;

/**
 * Command line helpers.
 */
public class CommandLineHelper
{
  /**
   * The usage text of the command line parser (which it writes in English) with its headings in
   * the user's language.
   */
  public static String jCommanderUsageI18N(String usage)
  {
    // String.replace changes every occurrence, so the same words inside option descriptions are
    // translated too.
    return usage.replace("Usage:", Cres.get().getString("clUsage") + ":").replace("Options:", Cres.get().getString("clOptions") + ":").replace("Default:", Cres.get().getString("clDefault") + ":");
  }
}
