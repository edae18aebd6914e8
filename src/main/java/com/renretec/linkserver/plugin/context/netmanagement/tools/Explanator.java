/*
 * Declares one method that builds text from a format string and arguments.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

public interface Explanator {
  
  String explain(String format, Object... args);
  
}
