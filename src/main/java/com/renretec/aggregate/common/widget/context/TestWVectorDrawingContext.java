/*
 * Tests that loading an SVG into a vector drawing context turns the SVG's declared parameters into
 * context variables, and that loading an empty drawing removes them again. They also check that
 * parameter values carry over to a cloned component and survive a widget XML export and import.
 * Before each test, setUp builds a template whose root panel holds one drawing component and wraps
 * that component in a context. It then loads the test.svg resource into the "drawing" variable, so
 * every test starts with the SVG-derived variables present.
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
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.svg.AGGParameter;
import com.renretec.aggregate.common.widget.svg.BaseSVGTest;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXException;

public class TestWVectorDrawingContext
{
    /**
     * Names of variables that the tests expect the loaded test.svg to define; they are absent
     * before the drawing is set.
     */
    private static final String V_COLOR = "color";
    private static final String V_STROKE_WIDTH = "strokeWidth";
    private static final String V_STROKE_COLOR = "strokeColor";

    private WVectorDrawingContext context;
    private WVectorDrawing component;
    private WidgetTemplate widgetTemplate;

    @Before
    public void setUp() throws ContextException, IOException {
        component = new WVectorDrawing("test");

        widgetTemplate = new WidgetTemplate();
        // The component must be on the root panel for the XML round trip, which reads it back as
        // the first child of the restored root panel.
        widgetTemplate.getRootPanel().add(component);

        context = new WVectorDrawingContext(component, widgetTemplate);

        // The resource is resolved relative to BaseSVGTest's package, not this class's.
        InputStream stream = BaseSVGTest.class.getResourceAsStream("test.svg");

        byte[] bytes = Util.readStream(stream);

        // The raw SVG bytes are tagged with the context path and wrapped into a one-row table, the
        // form that setVariable accepts for "drawing".
        Data data = new Data(context.getPath(), bytes);
        DataRecord rec = new DataRecord(WVectorDrawingContext.VFT_DRAWING, data);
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
        // A zero-length byte array is used as an empty drawing; loading it must drop the variables
        // that setUp's SVG added.
        DataRecord rec = new DataRecord(WVectorDrawingContext.VFT_DRAWING, new Data(context.getPath(), new byte[0]));
        context.setVariable("drawing", rec.wrap());

        assertThat(context.getVariableDefinition(V_COLOR), is(nullValue()));
        assertThat(context.getVariableDefinition(V_STROKE_WIDTH), is(nullValue()));
        assertThat(context.getVariableDefinition(V_STROKE_COLOR), is(nullValue()));
    }

    @Test
    public void addedProperties() throws ContextException {
        // Writing each variable back with its own current value passes only if no definition,
        // including SVG-derived ones, throws ContextException on the round trip.
        List<VariableDefinition> variableDefinitions = context.getVariableDefinitions();

        for (VariableDefinition vd : variableDefinitions) {
            context.setVariable(vd.getName(), context.getVariable(vd.getName()));
        }
    }

    @Test
    public void overrideExistentComponentProperties() {
        Map<String, AGGParameter> overrideParameters = new HashMap<>();
        AGGParameter parameter = new AGGParameter();
        parameter.setName("width");
        // The test asserts nothing and passes as long as overriding a name the component already
        // has as a property ("width") does not throw.
        parameter.setType(String.valueOf('T'));
        overrideParameters.put(parameter.getName(), parameter);
        context.addRemoveSVGParameters(overrideParameters);
    }

    @Test
    public void clonedDrawingHaveSameParameterValues() throws ContextException {
        context.setVariable(V_COLOR, Color.orange);

        // The clone is wrapped in a new context through the factory, and the colour is then read
        // through both contexts.
        WComponentContext clonedContext = WidgetComponentFactory.createWComponentContext(component.clone(), widgetTemplate);

        assertThat(context.getVariable(V_COLOR), is(clonedContext.getVariable(V_COLOR)));
    }

    @Test
    public void restoringFromXML() throws IOException, SAXException, ParserConfigurationException, ContextException {
        context.setVariable(V_COLOR, Color.orange);
        context.setVariable(V_STROKE_COLOR, Color.magenta);
        context.setVariable(V_STROKE_WIDTH, 2);

        String xml = WidgetExport.exportToXML(widgetTemplate);
        WidgetTemplate restoredTemplate = WidgetExport.importWidget(xml);

        // The cast relies on setUp having added the drawing as the only root-panel child.
        WVectorDrawing actualDrawing = (WVectorDrawing) restoredTemplate.getRootPanel().getChildren().get(0);

        assertThat(component.getCustomProperties(), is(equalTo(actualDrawing.getCustomProperties())));
        // Besides equal custom properties, the restored SVG variable must stay in the SVG group.
        assertThat(context.getVariableDefinition(V_COLOR).getGroup(), is(WVectorDrawingContext.GROUP_SVG));
    }
}
