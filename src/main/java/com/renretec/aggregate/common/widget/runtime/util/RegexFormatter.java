/*
 * Checks the whole text against the pattern before DefaultFormatter converts it, so a field using
 * this formatter rejects any text the pattern does not match.
 */
package com.renretec.aggregate.common.widget.runtime.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultFormatter;

/**
 * Formatter of a formatted text field that accepts only the texts matching a regular expression
 * (whole text); without a pattern every text is accepted.
 */
public class RegexFormatter extends DefaultFormatter
{
  private Pattern pattern;
  
  public RegexFormatter()
  {
  }
  
  public RegexFormatter(Pattern pattern)
  {
    this.pattern = pattern;
  }
  
  public Pattern getPattern()
  {
    return pattern;
  }
  
  public void setPattern(Pattern pattern)
  {
    this.pattern = pattern;
  }
  
  @Override
  public Object stringToValue(String text) throws ParseException
  {
    if (pattern != null)
    {
      // Null text is tested as the empty string, so it passes only patterns that match empty text.
      Matcher matcher = pattern.matcher(text != null ? text : "");
      if (!matcher.matches())
      {
        // Error offset 0: the text failed as a whole, not at a single position.
        throw new ParseException("Text does not match " + pattern.pattern() + ": " + text, 0);
      }
    }
    return super.stringToValue(text);
  }
}
