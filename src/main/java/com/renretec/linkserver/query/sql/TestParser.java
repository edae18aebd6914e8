/*
 * Parses each of five query strings in a JUnit-style test and asserts that every one yields a
 * statement, with the base test case set up for logging.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.linkserver.Server;
import com.renretec.linkserver.query.sql.model.Statement;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestParser
    extends ServerTestCase
{
  private static final String Q1 = "select * from users:list() as users";
  private static final String Q2 = "select users.* from users:list() as users";
  private static final String Q3 = "select * from users.*:userInfo as info";
  private static final String Q4 = "select info.userInfo$name from users.*:userInfo as info";
  private static final String Q5 = "select * from users.*:userInfo:info as info";
  
  /**
   * testParse walks this array in order, so any query added here is covered without further
   * changes.
   */
  private static final String[] QUERIES = new String[] { Q1, Q2, Q3, Q4, Q5 };
  
  public TestParser()
  {
    super(SetupType.LOGGING);
  }
  
  /**
   * Only checks that each query parses to a non-null statement. The parsed structure is not
   * checked.
   */
  public void testParse() throws Exception
  {
    for (int i = 0; i < QUERIES.length; i++)
    {
      String sql = QUERIES[i];
      // Any exception thrown by parse also fails the test, because testParse simply propagates it.
      Statement actualReturn = Parser.parse(sql, Server.getCallerController());
      assertNotNull(actualReturn);
    }
  }
  
}
