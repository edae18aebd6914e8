/*
 * Builds the stored form of a parameterizer from its two texts.
 */
package com.renretec.aggregate.common.util;

/**
 * Source texts of parameterizers: a format of the parameters and an expression made of paragraphs
 * (&lt;p&gt;, optionally enabled by a condition) with embedded parameter values (&lt;e&gt;).
 */
public class ParameterizerUtils
{
  /**
   * The source as parameterizers store it:
   * &lt;form&gt;&lt;format&gt;format (as CDATA)&lt;/format&gt;&lt;expression&gt;expression&lt;/expression&gt;&lt;/form&gt;.
   * The expression is XML markup and goes in as it is.
   */
  public static String createSourceData(String format, String expression)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<form>");
    sb.append("<format><![CDATA[");
    // "]]>" cannot stand inside CDATA: it is split over two sections
    sb.append(format.replace("]]>", "]]]]><![CDATA[>"));
    sb.append("]]></format>");
    sb.append("<expression>");
    // The expression is not escaped, so markup that is not well formed makes the whole form
    // unreadable.
    sb.append(expression);
    sb.append("</expression>");
    sb.append("</form>");
    return sb.toString();
  }
}
