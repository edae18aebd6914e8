/*
 * Checks that parsing a cron string and printing the result with toString gives the expected text,
 * for each pair in a table.
 */
package com.renretec.linkserver.plugin.context.jobs.cronparser;

import com.renretec.linkserver.tests.ServerTestCase;

public class TestParser extends ServerTestCase
{

  public TestParser()
  {
    super(ServerTestCase.SetupType.LOGGING);
  }

  public void testParse()
  {
    // The second column is the expected output, and null means the input must come back unchanged.
    // Names such as WED or MON-FRI are expected back as numbers.
    String[][] cronString = 
    {
      { "0 0 12 * * ? *", null },
      { "0 15 10 ? * * *", null },
      { "0 15 10 * * ? *", null },
      { "0 15 10 * * ? *", null },
      { "0 15 10 * * ? 2005", null },
      { "0 * 14 * * ? *", null },
      { "0 0/5 14 * * ? *", null },
      { "0 0/5 14,18 * * ? *", null },
      { "0 0-5 14 * * ? *", null },
      { "0 10,44 14 ? 3 WED *", "0 10,44 14 ? 3 3 *" },
      { "0 15 10 ? * MON-FRI *", "0 15 10 ? * 1-5 *" },
      { "0 15 10 15 * ? *", null },
      { "0 15 10 L * ? *", null },
      { "0 15 10 ? * 6L *", null },
      { "0 15 10 ? * 6L 2002-2005", null },
      { "0 15 10 ? * 6#3 *", null },
    };

    for (int i = 0; i < cronString.length; i++)
    {
      Expression actualReturn = Parser.parse(cronString[i][0]);
      
      String expect = cronString[i][1] != null ? cronString[i][1] : cronString[i][0];
      // The message carries both strings, so a failing row shows what was printed.
      assertEquals(expect + " != " + actualReturn.toString(), expect, actualReturn.toString());
    }
  }
}
