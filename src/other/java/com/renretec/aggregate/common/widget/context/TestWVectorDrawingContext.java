/*
 * JUnit tests for WVectorDrawingContext. setUp puts a WVectorDrawing into a new template's root
 * panel, reads test.svg as bytes and stores them in the "drawing" variable, which is expected to
 * create the SVG-derived variables. The tests check several behaviours: those variables appear,
 * and they vanish when empty bytes are loaded. Every variable must accept its own value. An SVG
 * parameter may reuse an existing property name without error. Values must survive cloning and
 * survive an XML export followed by an import.
 */
package com.renretec.aggregate.common.widget.context;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.WVectorDrawing;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.svg.AGGParameter;
import com.renretec.aggregate.common.widget.svg.BaseSVGTest;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXException;

public class TestWVectorDrawingContext {
    private WVectorDrawingContext context;
    private WVectorDrawing component;
    private WidgetTemplate widgetTemplate;
    
    /**
     * Variable names that loading test.svg is expected to create.
     */
    private static final String V_COLOR = "color";
    private static final String V_STROKE_WIDTH = "strokeWidth";
    private static final String V_STROKE_COLOR = "strokeColor";

    @Before
    public void setUp() throws ContextException, IOException {
        component = new WVectorDrawing("test");
        widgetTemplate = new WidgetTemplate();
        // Adding the component to the root panel makes it the first child that restoringFromXML
        // reads back after import.
        widgetTemplate.getRootPanel().add(component);
        context = new WVectorDrawingContext(component, widgetTemplate);
        // The resource is looked up relative to BaseSVGTest's package, not this class's.
        InputStream stream = BaseSVGTest.class.getResourceAsStream("test.svg");
        byte[] bytes = Util.readStream(stream);
        Data data = new Data(context.getPath(), bytes);
        DataRecord rec = new DataRecord(WVectorDrawingContext.VFT_DRAWING, new Object[] {data});
        context.setVariable("drawing", rec.wrap());
    }

    @Test
    public void newPropertiesAreAddedWhenAggSVGIsLoaded() throws IOException, ContextException {
        assertThat(context.getVariableDefinition(V_COLOR), is(notNullValue()));
        assertThat(context.getVariableDefinition(V_STROKE_WIDTH), is(notNullValue()));
        assertThat(context.getVariableDefinition(V_STROKE_COLOR), is(notNullValue()));
    }

    @Test
    public void previousPropertiesAreRemovedWhenEmptyAggSVGIsLoaded() throws IOException, ContextException {
        // An empty byte array stands for an SVG with no parameters, so loading it must drop the
        // variables created in setUp.
        DataRecord rec = new DataRecord(WVectorDrawingContext.VFT_DRAWING, new Object[] {new Data(context.getPath(), new byte[0])});
        context.setVariable("drawing", rec.wrap());

        assertThat(context.getVariableDefinition(V_COLOR), is(nullValue()));
        assertThat(context.getVariableDefinition(V_STROKE_WIDTH), is(nullValue()));
        assertThat(context.getVariableDefinition(V_STROKE_COLOR), is(nullValue()));
    }
    
    /**
     * Test.None means the test passes only if no exception is thrown.
     */
    @Test(expected = Test.None.class)
    public void addedProperties() throws ContextException {
        for (VariableDefinition vd : context.getVariableDefinitions()) {
            // Each variable is written back with its own current value, so any definition that
            // rejects its own value fails the test.
            context.setVariable(vd.getName(), context.getVariable(vd.getName()));
        }
    }

    @Test(expected = Test.None.class)
    public void overrideExistentComponentProperties() {
        Map<String, AGGParameter> overrideParameters = new HashMap<>();
        AGGParameter parameter = new AGGParameter();
        parameter.setName("width");
        // The type is set as the one-character string "T".
        parameter.setType(String.valueOf('T'));
        overrideParameters.put(parameter.getName(), parameter);

        // The parameter name "width" is one the component already has, and adding it must not
        // throw.
        context.addRemoveSVGParameters(overrideParameters);
    }

    @Test
    public void clonedDrawingHaveSameParameterValues() throws ContextException {
        context.setVariable(V_COLOR, Color.orange);
        // A fresh context is built for the cloned component through the factory, so the color can
        // only match if the clone kept the value.
        WComponentContext clonedContext = WidgetComponentFactory.createWComponentContext(component.clone(),
                widgetTemplate);

        assertThat(context.getVariable(V_COLOR), is(clonedContext.getVariable(V_COLOR)));
    }

    @Test
    public void restoringFromXML() throws IOException, SAXException, ParserConfigurationException, ContextException {
        context.setVariable(V_COLOR, Color.orange);
        context.setVariable(V_STROKE_COLOR, Color.magenta);
        context.setVariable(V_STROKE_WIDTH, 2);
        // The template is exported to XML and imported again, then the custom properties of the
        // original and the restored drawing are compared.
        String xml = WidgetExport.exportToXML(widgetTemplate);
        WidgetTemplate restoredTemplate = WidgetExport.importWidget(xml);
        WVectorDrawing actualDrawing = (WVectorDrawing) restoredTemplate.getRootPanel().getChildren().get(0);
        assertThat(component.getCustomProperties(), is(equalTo(actualDrawing.getCustomProperties())));
        // This checks the original context's definition, which must be filed under the SVG group.
        assertThat(context.getVariableDefinition(V_COLOR).getGroup(), is(WVectorDrawingContext.GROUP_SVG));
    }

}
