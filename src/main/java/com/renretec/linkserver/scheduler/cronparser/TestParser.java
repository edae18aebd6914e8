/*
 * Checks that the cron parser reads each sample expression and prints it back in a fixed form.
 * Expressions usually print back unchanged, and day names print as numbers.
 */
package com.renretec.linkserver.scheduler.cronparser;

import com.renretec.linkserver.tests.ServerTestCase;

public class TestParser extends ServerTestCase
{
  public TestParser()
  {
    super(SetupType.LOGGING);
  }
  
  public void testParse()
  {
    // Each row holds an input expression and the text expected from toString. A null second entry
    // means the input must print back unchanged. Otherwise day names are expected as numbers: WED
    // becomes 3 and MON-FRI becomes 1-5.
    String[][] cronString =
    {
      { "0 0 12 * * ? *",               null},
      { "0 15 10 ? * * *",              null},
      { "0 15 10 * * ? *",              null},
      { "0 15 10 * * ? *",              null},
      { "0 15 10 * * ? 2005",           null},
      { "0 * 14 * * ? *",               null},
      { "0 0/5 14 * * ? *",             null},
      { "0 0/5 14,18 * * ? *",          null},
      { "0 0-5 14 * * ? *",             null},
      { "0 10,44 14 ? 3 WED *",         "0 10,44 14 ? 3 3 *"},
      { "0 15 10 ? * MON-FRI *",        "0 15 10 ? * 1-5 *"},
      { "0 15 10 15 * ? *",             null},
      { "0 15 10 L * ? *",              null},
      { "0 15 10 ? * 6L *",             null},
      { "0 15 10 ? * 6L 2002-2005",     null},
      { "0 15 10 ? * 6#3 *",            null},
    };
    for (int i = 0; i < cronString.length; i++)
    {
      Expression expression = Parser.parse(cronString[i][0]);
      // For the first row the second entry is null, so the expected text is "0 0 12 * * ? *"
      // itself.
      String expect = (cronString[i][1]==null?cronString[i][0]:cronString[i][1]);
      assertEquals(expect + " != " + expression.toString(), expect, expression.toString());
    } 
  }
}
