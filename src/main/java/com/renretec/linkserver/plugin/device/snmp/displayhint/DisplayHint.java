/*
 * Parses an SNMP DISPLAY-HINT string into an ordered list of octet formatters and applies them to
 * an OctetString value. The constructor checks the whole hint against repeated specs, then builds
 * one formatter per spec in order. The represent method feeds the value's bytes through those
 * formatters, cycling over the list until every byte is used.
 */
package com.renretec.linkserver.plugin.device.snmp.displayhint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.smi.OctetString;

public class DisplayHint
{
  
  /**
   * Each spec is a decimal length, one format letter, and an optional separator that is neither a
   * digit nor '*'; for example, 1d. gives length 1, format d and separator '.'.
   */
  private static final String FORMAT_SPEC_PATTERN = "(\\d+)([xdoat])([^\\d\\*]?)";
  
  private String displayHint;
  private List<OctetStringFormatter> formatters = new LinkedList<OctetStringFormatter>();
  
  public DisplayHint(String hintString) throws InvalidDisplayHint, UnsupportedDisplayHintFormat, IllegalArgumentException, SecurityException
  {
    displayHint = hintString;

    // validate DISPLAY-HINT
    if (!Pattern.matches("("+ FORMAT_SPEC_PATTERN + ")+", displayHint))
    {
      // the DISPLAY-HINT is invalid
      throw new InvalidDisplayHint(displayHint);
    }

    Pattern pattern = Pattern.compile(FORMAT_SPEC_PATTERN);
    Matcher matcher = pattern.matcher(displayHint);

    // extract format specs
    while (matcher.find())
    {
      int group = 1;
      int groupsNumber = matcher.groupCount();
      Integer length = Integer.valueOf(matcher.group(group++));
      String format = matcher.group(group++);
      String terminator = "";
      if(group <= groupsNumber)
      {
        terminator = matcher.group(group++);
      }
      if(terminator == null)
      {
        terminator = "";
      }
      formatters.add(OctetStringFormatter.on(format, length, terminator));
    }
  }

  public String represent(OctetString octetString) throws IOException
  {
    String result = "";
    ByteArrayInputStream inputStream = new ByteArrayInputStream(octetString.toByteArray());
    // The formatter list restarts while bytes remain, so the hint 1d. covers every octet: bytes 10
    // 0 0 1 give 10.0.0.1.
    while (inputStream.available() > 0)
    {
      for (OctetStringFormatter formatter : formatters)
      {
        result += formatter.format(inputStream);
      }
    }
    return result;
  }
  
  @Override
  public String toString()
  {
    return "DISPLAY-HINT: " + displayHint;
  }
}
