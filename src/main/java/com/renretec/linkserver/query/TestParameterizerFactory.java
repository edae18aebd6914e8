/*
 * Checks that ParameterizerFactory.fromXML builds a parameterizer from an XML form holding a table
 * format and an expression. It also checks that processAsString fills in values from a record.
 * Both forms embed the same two-field format: checkbox and value. The record sets value to 256.
 * The first form prints value plainly; the second wraps it in a paragraph whose enabled attribute
 * refers to checkbox.
 */
package com.renretec.linkserver.query;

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
    // checkbox is never set, so the second form sees the record's initial checkbox value.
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
    String res3 = par3.processAsString(dr);
    // Trimming drops the whitespace around the element in the form, leaving just 256.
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
    String res4 = par4.processAsString(dr);
    // Only asserts the output is not empty, i.e. the paragraph enabled by {checkbox} still
    // produced text.
    assertFalse("".equals(res4.trim()));
  }
}
