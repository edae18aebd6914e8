/*
 * Loads flip_switch.svg into a Batik SVG document before each test. The tests then check the
 * parameters parsed from its agg params text: the first parameter's first state is "up" and has a
 * nested parameter aimed at id "switch-up". They also check that the table format built from that
 * first parameter has the expected string form.
 */
package com.renretec.aggregate.common.widget.svg;

import com.renretec.aggregate.common.datatable.TableFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.util.XMLResourceDescriptor;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

public class TestFlipSwitchSVG
{
    public static final String TEST_SVG = "flip_switch.svg";
    public SVGOMDocument doc;
    
    @Before
    public void setUp() throws IOException
    {
        // The resource is resolved next to this class's package; if it is missing, the stream is
        // null.
        final InputStream stream = getClass().getResourceAsStream(TEST_SVG);
        final String parser = XMLResourceDescriptor.getXMLParserClassName();
        final SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
        // "SVG" is passed as the document URI, and the parsed document is cast to Batik's SVG
        // document type.
        doc = (SVGOMDocument) factory.createDocument("SVG", stream);
    }
    
    @Test
    public void createParameterFromXML()
    {
        final List<AGGParameter> parameters = AGGParameter.fromXML(AGGParameter.getAggParamsContents(doc));
        
        final AGGParameter p = parameters.get(0);
        final AGGState onState = p.getStates().get(0);
        final AGGParameter switchOnParameter = onState.getParameters().get(0);
        
        MatcherAssert.assertThat(onState.getName(), Matchers.equalTo("up"));
        MatcherAssert.assertThat(switchOnParameter.getIds()[0], Matchers.equalTo("switch-up"));
    }
    
    @Test
    public void createFormat()
    {
        final List<AGGParameter> parameters = AGGParameter.fromXML(AGGParameter.getAggParamsContents(doc));
        AGGParameter p = parameters.get(0);
        TableFormat tf = SVGController.createFormat(p);
        // Compares the whole toString output, so any change in how the format prints breaks this
        // test even if the format itself is equal.
        MatcherAssert.assertThat(tf.toString(), Matchers.is("<<state><S><A=down><D=State><S=<Down=down><Up=up>>><M=1><X=1>"));
    }
}
