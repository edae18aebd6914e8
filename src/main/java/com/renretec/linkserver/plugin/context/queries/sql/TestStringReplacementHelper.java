/*
 * Tests StringReplacementHelper by registering replacements as start and end offsets, then
 * replacing text in a query. Each range starts at the offset of the leading '.' and ends one past
 * the last character to be replaced.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.linkserver.tests.ServerTestCase;

public class TestStringReplacementHelper extends ServerTestCase {

    private static final String S1 = "select * from .server.users:list() as users,\n .deviceservers:children as dss;";
    private static final String R1 = "select * from users0 as users,\n device1 as dss;";

    private static final String S2 = "\r select \n\t * from .server.users:list() as users,\n .deviceservers:children as dss;";
    private static final String R2 = "\r select \n\t * from users0 as users,\n device1 as dss;";

    public TestStringReplacementHelper() {
        super(SetupType.LOGGING);
    }

    public void testReplace() {
        StringReplacementHelper stringReplacementHelper = new StringReplacementHelper();

        stringReplacementHelper.addReplacement(14, 34, "users0");
        // Offsets refer to the input string, not to text already shortened by earlier
        // replacements. For example, 20 characters become "users0" and the second range still
        // starts at 46.
        stringReplacementHelper.addReplacement(46, 69, "device1");

        String actualReturn = stringReplacementHelper.replace(S1);
        String expectedReturn = R1;

        assertEquals("return value", expectedReturn, actualReturn);

        stringReplacementHelper = new StringReplacementHelper();

        // Ranges are 5 higher than for S1 because "\r select \n\t" adds 5 characters. Each control
        // character counts as one offset.
        stringReplacementHelper.addReplacement(19, 39, "users0");
        stringReplacementHelper.addReplacement(51, 74, "device1");

        actualReturn = stringReplacementHelper.replace(S2);
        expectedReturn = R2;

        assertEquals("return value", expectedReturn, actualReturn);
    }
}
