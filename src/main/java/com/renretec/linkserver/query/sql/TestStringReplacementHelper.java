/*
 * Checks that StringReplacementHelper swaps given character ranges of a query string for new text
 * and leaves the text between and around those ranges unchanged, on a plain input and on one led
 * by carriage return, newline and tab.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.linkserver.tests.ServerTestCase;

public class TestStringReplacementHelper extends ServerTestCase
{
	private static final String S1 = "select * from .server.users:list() as users,\n .deviceservers:children as dss;";
	private static final String R1 = "select * from users0 as users,\n device1 as dss;";
	
	private static final String S2 = "\r select \n\t * from .server.users:list() as users,\n .deviceservers:children as dss;";
	private static final String R2 = "\r select \n\t * from users0 as users,\n device1 as dss;";
	
	public TestStringReplacementHelper()
	{
		super(SetupType.LOGGING);
	}
    
    public void testReplace() 
    {
        StringReplacementHelper srh = new StringReplacementHelper();
        
        // The ranges look half-open and index the original string: .server.users:list() runs from
        // 14 to 33, so the end is 34; .deviceservers:children starts at 46 and has 23 characters,
        // ending at 69.
        srh.addReplacement(14, 34, "users0");
        srh.addReplacement(46, 69, "device1");
        
        String actualReturn = srh.replace(S1);
        String expectedReturn = R1;
        assertEquals("return value", expectedReturn, actualReturn);
        
        srh = new StringReplacementHelper();
        
        // The five extra whitespace characters ahead of the asterisk each count once, so every
        // offset moves up by five: 14 becomes 19 and 69 becomes 74.
        srh.addReplacement(19, 39, "users0");
        srh.addReplacement(51, 74, "device1");
        
        actualReturn = srh.replace(S2);
        expectedReturn = R2;
        assertEquals("return value", expectedReturn, actualReturn);
    }

}
