/*
 * Checks how AGGParameter reads the document that BaseSVGTest loads. The raw params text contains
 * "strokeWidth", and the first parsed parameter is named "color". Reading straight from the DOM
 * yields three parameters, and the first has force repaint set.
 */
package com.renretec.aggregate.common.widget.svg;

import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class TestSVGParameters extends BaseSVGTest
{
    @Test
    public void extractParametersDefinitionFromXML()
    {
        MatcherAssert.assertThat(AGGParameter.getAggParamsContents(doc), Matchers.containsString("strokeWidth"));
    }
    
    @Test
    public void createParameterFromXML()
    {
        // Parses the text pulled from the document, not the DOM itself, and takes the first
        // parameter.
        AGGParameter p = AGGParameter.fromXML(AGGParameter.getAggParamsContents(doc)).get(0);
        MatcherAssert.assertThat(p.getName(), Matchers.equalTo("color"));
    }
    
    @Test
    public void createParametersFromDOM()
    {
        MatcherAssert.assertThat(AGGParameter.fromDOM(doc).size(), Matchers.is(3));
    }
    
    @Test
    public void forceRepaint()
    {
        List<AGGParameter> aggParameters = AGGParameter.fromDOM(doc);
        Boolean forceRepaint = aggParameters.get(0).isForceRepaint();
        MatcherAssert.assertThat(forceRepaint, Matchers.is(true));
    }
    
}
