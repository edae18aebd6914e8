/*
 * Checks that ParameterizerFactory.fromXML reads a form made of a table format in CDATA plus an
 * expression, and that parameterizing a record puts its values into the text. The first form
 * outputs {value} as 256; the second wraps the same output in a paragraph whose enabled attribute
 * is bound to the checkbox field.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerFactory;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestParameterizerFactory extends ServerTestCase
{
    public TestParameterizerFactory()
    {
        super(SetupType.LOGGING);
    }

    public void testParameterizerFactory() throws Exception
    {
        TableFormat format = new TableFormat();
        format.addField("<checkbox><B><A=1>");
        format.addField("<value><I>");

        DataRecord dr = new DataRecord(format);
        // Only "value" is set; "checkbox" keeps the value its field format gives it.
        dr.setValue("value", 256);

        Parameterizer par3 = ParameterizerFactory.fromXML("<form> \n" +
                "  <format> \n" +
                "    <![CDATA[" + format + "]]> \n" +
                "  </format> \n" +
                "  <expression> \n" +
                "    <p> \n" +
                "    <e>{value}</e>\n" +
                "    </p> \n" +
                "  </expression> \n" +
                "</form>");

        String res3 = par3.parameterize(dr);
        
        // Trimmed, because the expression's whitespace and line breaks surround the substituted
        // value.
        assertTrue("256".equals(res3.trim()));
        
        Parameterizer par4 = ParameterizerFactory.fromXML("<form> \n" +
                "  <format> \n" +
                "    <![CDATA[" + format + "]]> \n" +
                "  </format> \n" +
                "  <expression> \n" +
                "    <p enabled=\"{checkbox}\"> \n" +
                "    <e>{value}</e>\n" +
                "    </p> \n" +
                "  </expression> \n" +
                "</form>");
       
        String res4 = par4.parameterize(dr);
        
        // With the checkbox value from the format, the paragraph must still produce non-blank
        // text.
        assertFalse("".equals(res4.trim()));
    }
}
