/*
 * Checks that a WArrow keeps its field values through an XML export and import of its template.
 * setUp places a fresh arrow as the only child of a new template's root panel. The test moves
 * every arrow property off its default, round-trips the template and compares the imported child
 * with the original.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests of the WArrow widget component
 */
public class TestWArrow {

    private WArrow component;
    private WidgetTemplate widgetTemplate;

    @Before
    public void setUp() throws Exception {
        component = new WArrow("test");

        widgetTemplate = new WidgetTemplate();
        widgetTemplate.getRootPanel().add(component);
    }

    @Test
    public void testXmlExport() throws Exception {
        component.setArrowWidth(component.getArrowWidth() + 1);
        component.setTipLength(component.getTipLength() + 1);
        component.setTipWidth(component.getTipWidth() + 1);
        // Both factors start at 1, so negating leaves -1 for the export to carry.
        component.negateYFactor();
        component.negateXFactor();

        String xml = WidgetExport.exportToXML(widgetTemplate);
        WidgetTemplate importedTemplate = WidgetExport.importWidget(xml);

        WComponent importedComponent = importedTemplate.getRootPanel().getChildren().get(0);
        // Compares the non-transient fields declared from WArrow up to and including
        // WAbstractComponent.
        Assert.assertTrue(EqualsBuilder.reflectionEquals(importedComponent, component, false, WAbstractComponent.class));
    }
}
