/*
 * Tests SQL query parsing and the conversion of a line-and-column position into a string offset.
 * testParse passes a series of queries to Parser.parse with the caller controller and checks only
 * that each result is non-null, so a query that parses into a wrong structure would still pass.
 * testToStringIndex traces offsets across both kinds of line break.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.model.Statement;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestParser extends ServerTestCase {

  public TestParser() {
    // The LOGGING setup type is passed to the base test case before any test runs.
    super(SetupType.LOGGING);
  }

  public void testParse() throws Exception {

    Statement actualReturn = Parser.parse("select * from users:list() as users", Server.getCallerController());
    assertNotNull(actualReturn);

    actualReturn = Parser.parse("select users.* from users:list() as users", Server.getCallerController());
    assertNotNull(actualReturn);

    actualReturn = Parser.parse("select * from users.*:userInfo as info", Server.getCallerController());
    assertNotNull(actualReturn);

    actualReturn = Parser.parse("select info.userInfo$name from users.*:userInfo as info", Server.getCallerController());
    assertNotNull(actualReturn);

    actualReturn = Parser.parse("select * from users.*:userInfo:info as info", Server.getCallerController());
    assertNotNull(actualReturn);

    actualReturn = Parser.parse("SELECT * FROM utilities:statistics(\"users.admin.devices.counterDevice\", \"kW\", null, \"minute\", 12345, true, true, true, true)", Server.getCallerController());
    assertNotNull(actualReturn);

    // Uses CRLF line breaks and a non-ASCII character inside a string literal.
    String utf8Query = "SELECT \r\n cardholders.childInfo$firstname+' '+cardholders.childInfo$lastname as reportName,\r\n " + "x.dailyActivityData$inTime, x.dailyActivityData$outTime, \r\n " + "x.dailyActivityData$inOutDiff - x.dailyActivityData$breakTime as workTime, \r\n cardholders.childInfo$title as job\r\n" + "FROM\r\n  attendance:dailyActivityData(\"organizations.demo\",\"2012-04-01 00:00:00.000\",\"2012-04-30 00:00:00.000\") AS x, " + "\r\n  organizations.demo.divisions.*.cardholders.*:childInfo as cardholders\r\n\r\n" + "WHERE\r\n" + "x.dailyActivityData$name = reportName \r\n" + " AND\r\n" + " job LIKE 'księgowa'\r\n";

    actualReturn = Parser.parse(utf8Query, Server.getCallerController());
    assertNotNull(actualReturn);

    // Hex and binary literal syntax.
    actualReturn = Parser.parse("select X'10afAF', B'1010101010' FROM users.*:info", Server.getCallerController());
    assertNotNull(actualReturn);

    // LIMIT followed by two numbers.
    actualReturn = Parser.parse("select * FROM users.*:info LIMIT 123 1234", Server.getCallerController());
    assertNotNull(actualReturn);

    // Path segments that begin with digits or contain underscores.
    actualReturn = Parser.parse("select * FROM users.*:aaa:0aa:000:0_0", Server.getCallerController());
    assertNotNull(actualReturn);

    actualReturn = Parser.parse("SELECT X.A123 FROM table", Server.getCallerController());
    assertNotNull(actualReturn);

    // A column name made only of digits after the qualifier.
    actualReturn = Parser.parse("SELECT X.123 FROM table", Server.getCallerController());
    assertNotNull(actualReturn);

    actualReturn = Parser.parse("SELECT XxX.123_AbC$XyZ FROM users.*:var as export", Server.getCallerController());
    assertNotNull(actualReturn);
  }

  public void testToStringIndex() throws Exception {
    String test1 = "xxx\nyyy\n";

    // In "xxx\nyyy\n" the second line starts at offset 4, so position (2, 1) resolves to offset 5.
    assertEquals(5, Parser.toStringIndex(test1, 2, 1));

    String test2 = "xxx\r\nyyy\r\n";

    // With "\r\n" the second line starts at offset 5, so the same position resolves to 6. Both
    // characters of the break are counted.
    assertEquals(6, Parser.toStringIndex(test2, 2, 1));
  }
}
