/*
 * Static helpers for the bracket syntax. escape and unescape guard plain texts, element builds one
 * element, and parse splits a text back into elements whose values can be parsed again for
 * nesting. encodeText and decodeText add the null marker on top of escaping; this works because
 * the marker's brackets never appear in escaped text.
 */
package com.renretec.aggregate.common.datatable.encoding;

import java.util.ArrayList;
import java.util.List;

/**
 * Element syntax shared by format and table encoding: a text is a row of elements "<content>",
 * content is "NAME=value" or a bare value, and values may hold further elements. Brackets, '=' and the
 * escape character inside plain texts are written as %3C, %3E, %3D and %25, so any text survives a round
 * trip; a '%' that starts no such code stays as it is.
 */
public class EncodingHelper
{
  /**
   * Cannot clash with an escaped text, whose brackets are always written as codes.
   */
  public static final String NULL = "<NULL>";
  
  public static class Element
  {
    private final String name;
    private final String value;
    
    public Element(String name, String value)
    {
      this.name = name;
      this.value = value;
    }
    
    /**
     * Null for an element without '=' before its first nested element.
     */
    public String getName()
    {
      return name;
    }
    
    public String getValue()
    {
      return value;
    }
    
    public String getContent()
    {
      // Rebuilds the element text without brackets; the value is not escaped again here.
      return name != null ? name + "=" + value : value;
    }
    
    @Override
    public String toString()
    {
      return "<" + getContent() + ">";
    }
  }
  
  public static String escape(String text)
  {
    if (text == null)
    {
      return null;
    }
    // Stays null until the first character that needs a code, so a text without such characters is
    // returned as the same instance without copying.
    StringBuilder sb = null;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      String rep = c == '<' ? "%3C" : c == '>' ? "%3E" : c == '%' ? "%25" : c == '=' ? "%3D" : null;
      if (rep != null)
      {
        if (sb == null)
        {
          sb = new StringBuilder(text.length() + 16);
          // Copies the unchanged prefix first: for "ab<c" it copies "ab" before appending %3C.
          sb.append(text, 0, i);
        }
        sb.append(rep);
      }
      else if (sb != null)
      {
        sb.append(c);
      }
    }
    return sb != null ? sb.toString() : text;
  }
  
  public static String unescape(String text)
  {
    // Without a '%' there is nothing to decode, so the input is returned as it is.
    if (text == null || text.indexOf('%') == -1)
    {
      return text;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      // Two more characters must follow the '%'. Codes match case-insensitively, so %3c also
      // decodes to '<'.
      if (c == '%' && i + 3 <= text.length())
      {
        String code = text.substring(i + 1, i + 3).toUpperCase();
        if (code.equals("3C"))
        {
          sb.append('<');
          i += 2;
          continue;
        }
        if (code.equals("3E"))
        {
          sb.append('>');
          i += 2;
          continue;
        }
        if (code.equals("3D"))
        {
          sb.append('=');
          i += 2;
          continue;
        }
        if (code.equals("25"))
        {
          sb.append('%');
          i += 2;
          continue;
        }
      }
      // A '%' before an unknown code or too near the end is kept literally: "50%" stays "50%".
      sb.append(c);
    }
    return sb.toString();
  }
  
  /**
   * Splits a text into its top-level elements; text between elements is ignored.
   */
  public static List<Element> parse(String text)
  {
    List<Element> res = new ArrayList<Element>();
    if (text == null)
    {
      return res;
    }
    int i = 0;
    int len = text.length();
    while (i < len)
    {
      int start = text.indexOf('<', i);
      if (start == -1)
      {
        break;
      }
      // Depth counts nested brackets, so "<A=<x><y>>" closes only at its last '>' and yields one
      // element.
      int depth = 0;
      int end = -1;
      for (int j = start; j < len; j++)
      {
        char c = text.charAt(j);
        if (c == '<')
        {
          depth++;
        }
        else if (c == '>')
        {
          depth--;
          if (depth == 0)
          {
            end = j;
            break;
          }
        }
      }
      if (end == -1)
      {
        // An opening bracket without its matching '>' fails the whole parse rather than being
        // skipped.
        throw new IllegalArgumentException("Unbalanced element at position " + start + ": " + text);
      }
      res.add(toElement(text.substring(start + 1, end)));
      i = end + 1;
    }
    return res;
  }
  
  private static Element toElement(String content)
  {
    int eq = content.indexOf('=');
    int lt = content.indexOf('<');
    // A name needs at least one character and an '=' before any nested element. The contents "=v"
    // and "<x>=v" therefore both give a nameless element holding the whole content.
    if (eq > 0 && (lt == -1 || eq < lt))
    {
      return new Element(content.substring(0, eq), content.substring(eq + 1));
    }
    return new Element(null, content);
  }
  
  public static String element(String name, String value)
  {
    // Name and value are written as given, not escaped; plain texts must be escaped first so that
    // parse can find the brackets again.
    return "<" + (name != null ? name + "=" : "") + (value != null ? value : "") + ">";
  }
  
  /**
   * A plain text value: escaped, or the null marker.
   */
  public static String encodeText(String text)
  {
    return text == null ? NULL : escape(text);
  }
  
  public static String decodeText(String encoded)
  {
    if (encoded == null || NULL.equals(encoded))
    {
      return null;
    }
    return unescape(encoded);
  }
}
