/*
 * Builds an SVGController over the document that BaseSVGTest loads before each test. Element
 * collection is checked by CSS class and by id, with the expected counts taken from that test
 * document. Format creation is checked by equality against a format built by hand and one parsed
 * from a format string.
 */
package com.renretec.aggregate.common.widget.svg;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.io.IOException;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

public class TestSVGController extends BaseSVGTest
{
    private SVGController svgController;
    
    @Override
    @Before
    public void setUp() throws IOException
    {
        super.setUp();
        // A new controller is made per test, after the base setup has loaded the document.
        svgController = new SVGController(doc);
    }
    
    @Test
    public void collectElementsByClass()
    {
        AGGParameter parameter = new AGGParameter();
        // A parameter with no classes and no ids collects nothing.
        MatcherAssert.assertThat(svgController.collectElementsFor(parameter).size(), Matchers.is(0));
        parameter.setClasses(new String[] {"filled"});
        MatcherAssert.assertThat(svgController.collectElementsFor(parameter).size(), Matchers.is(8));
        parameter.setClasses(new String[] {"stroked"});
        MatcherAssert.assertThat(svgController.collectElementsFor(parameter).size(), Matchers.is(10));
        parameter.setClasses(new String[] {"stroked", "filled"});
        // The expected 18 is the sum of the two single-class counts, 8 and 10.
        MatcherAssert.assertThat(svgController.collectElementsFor(parameter).size(), Matchers.is(18));
    }
    
    @Test
    public void collectElementsById()
    {
        AGGParameter parameter = new AGGParameter();
        parameter.setIds(new String[] {"firstPath"});
        MatcherAssert.assertThat(svgController.collectElementsFor(parameter).size(), Matchers.is(1));
        parameter.setIds(new String[] {"firstPath", "secondPath", "firstPolygon"});
        // Each listed id matches exactly one element, so three ids give three elements.
        MatcherAssert.assertThat(svgController.collectElementsFor(parameter).size(), Matchers.is(3));
    }
    
    @Test
    public void createProperties()
    {
        AGGParameter parameter = new AGGParameter();
        parameter.setName("color");
        parameter.setDescription("Figure color");
        // The type is the one-character string "C", matching the 'C' used in the expected field
        // format below.
        parameter.setType(String.valueOf('C'));
        TableFormat format = SVGController.createFormat(parameter);
        // The expected format reuses the parameter's own name and description, so only the type
        // and the structure are really being tested.
        TableFormat tableFormat = new TableFormat(1, 1, FieldFormat
                .create(parameter.getName(), 'C', parameter.getDescription(), null, true));
        MatcherAssert.assertThat(format, Matchers.is(tableFormat));
    }
    
    @Test
    public void createFormatWithValidator()
    {
        String params = "<agg:params>" +
                "   <agg:param name=\"opacity\" min=\"0\" max=\"1\" type=\"F\" cssAttributes=\"opacity\" classes=\"color\"/>" +
                "</agg:params>";
        
        final List<AGGParameter> parameters = AGGParameter.fromXML(params);
        AGGParameter parameter = parameters.get(0);
        TableFormat format = SVGController.createFormat(parameter);
        // The expected format is parsed from a format string. The min and max of 0 and 1 in the
        // XML are expected to show up in it.
        TableFormat tableFormat = new TableFormat(1, 1, "<" + parameter.getName() + "><F><A=><F=<N>><V=<L=0 1>>");
        MatcherAssert.assertThat(format, Matchers.is(tableFormat));
    }
}
