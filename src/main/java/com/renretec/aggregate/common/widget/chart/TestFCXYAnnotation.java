/*
 * Checks that the FCXYAnnotation converter reproduces each kind of JFreeChart XY annotation. Every
 * test builds one annotation, sends it through the inherited backAndForth helper and compares the
 * result. Most kinds are compared by equals. The two image kinds are compared property by
 * property, and the image itself is not compared.
 */
package com.renretec.aggregate.common.widget.chart;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

import com.renretec.aggregate.common.widget.chart.converters.FCXYAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.annotations.XYDataImageAnnotation;
import org.jfree.chart.annotations.XYImageAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.title.TextTitle;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;
import org.junit.Test;

public class TestFCXYAnnotation extends AbstractTestFormatConverter
{

    @Test
    public void convertsLine()
    {
        // Line from (1,2) to (3,4) with a stroke width of 2 in white; the cast to
        // AbstractXYAnnotation lets the result be matched against expected with equals.
        AbstractXYAnnotation expected = new XYLineAnnotation(1, 2, 3, 4, new BasicStroke(2), Color.white);
        assertThat((AbstractXYAnnotation) backAndForth(expected), is(expected));
    }

    @Test
    public void convertsBox()
    {
        // Box with corners (1,2) and (3,4), white outline and red fill.
        XYBoxAnnotation annotation = new XYBoxAnnotation(1, 2, 3, 4, new BasicStroke(2), Color.white, Color.red);
        assertThat((AbstractXYAnnotation) backAndForth(annotation), is(annotation));
    }

    @Test
    public void convertsTitle()
    {
        // Title annotation at (1,2), anchored at its bottom-right corner, wrapping a TextTitle
        // with fixed text.
        AbstractXYAnnotation expected = new XYTitleAnnotation(1, 2, new TextTitle("some title"), RectangleAnchor.BOTTOM_RIGHT);
        assertThat((AbstractXYAnnotation) backAndForth(expected), is(expected));
    }

    @Test
    public void convertsPolygon()
    {
        // The flat array alternates x and y, so {1,2,3,4} is the two points (1,2) and (3,4), drawn
        // with a cyan outline and green fill.
        AbstractXYAnnotation expected = new XYPolygonAnnotation(new double[]
        { 1, 2, 3, 4 }, new BasicStroke(2), Color.CYAN, Color.GREEN);
        assertThat((AbstractXYAnnotation) backAndForth(expected), is(expected));
    }

    @Test
    public void convertsShape()
    {
        // Rounded rectangle at (1,2), 3 wide and 4 high, with arc width 5 and arc height 6.
        AbstractXYAnnotation expected = new XYShapeAnnotation(new RoundRectangle2D.Float(1, 2, 3, 4, 5, 6), new BasicStroke(2), Color.CYAN, Color.GREEN);
        assertThat((AbstractXYAnnotation) backAndForth(expected), is(expected));
    }

    @Test
    public void convertsImage()
    {

        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);

        XYImageAnnotation expected = new XYImageAnnotation(1, 2, image, RectangleAnchor.BOTTOM_RIGHT);
        XYImageAnnotation actual = (XYImageAnnotation) backAndForth(expected);

        // Only position and anchor are checked here; the image is not compared.
        assertThat(actual.getX(), is(expected.getX()));
        assertThat(actual.getY(), is(expected.getY()));
        assertThat(actual.getImageAnchor(), is(expected.getImageAnchor()));
    }

    @Test
    public void convertsDataImage()
    {

        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);

        // Image spanning data coordinates x 1, y 2, width 3 and height 4, with includeInDataBounds
        // set to true.
        XYDataImageAnnotation expected = new XYDataImageAnnotation(image, 1, 2, 3, 4, true);
        XYDataImageAnnotation actual = (XYDataImageAnnotation) backAndForth(expected);

        assertThat(actual.getX(), is(expected.getX()));
        assertThat(actual.getY(), is(expected.getY()));
        assertThat(actual.getWidth(), is(expected.getWidth()));
        assertThat(actual.getHeight(), is(expected.getHeight()));
        assertThat(actual.getHeight(), is(expected.getHeight()));
        assertThat(actual.getIncludeInDataBounds(), is(expected.getIncludeInDataBounds()));
    }

    @Test
    public void convertsText()
    {
        XYTextAnnotation expected = new XYTextAnnotation("text", 1, 2);
        // Every styling property is set explicitly, so the equals check below covers font, paints,
        // anchors, rotation and outline as well as text and position.
        expected.setFont(new Font("SansSerif", Font.BOLD, 12));
        expected.setPaint(Color.CYAN);
        expected.setTextAnchor(TextAnchor.BASELINE_RIGHT);
        expected.setRotationAnchor(TextAnchor.BASELINE_RIGHT);
        expected.setRotationAngle(0.0);
        expected.setBackgroundPaint(Color.BLUE);
        expected.setOutlineVisible(true);
        expected.setOutlinePaint(Color.ORANGE);
        expected.setOutlineStroke(new BasicStroke(1.123F));

        assertThat((XYTextAnnotation) backAndForth(expected), is(expected));
    }

    @Test
    public void convertsPointer()
    {
        // Constructor arguments are text, x 1, y 2 and angle 2; setAngle(0.0) below replaces that
        // angle.
        XYPointerAnnotation expected = new XYPointerAnnotation("la bell", 1, 2, 2);

        expected.setAngle(0.0);
        expected.setTipRadius(2.0);
        expected.setBaseRadius(2.0);
        expected.setArrowLength(2.0);
        expected.setArrowWidth(2.0);
        expected.setLabelOffset(2.0);
        // A non-integer stroke width checks that fractional widths come back equal.
        expected.setArrowStroke(new BasicStroke(1.123F));
        expected.setArrowPaint(Color.ORANGE);

        assertThat((XYPointerAnnotation) backAndForth(expected), is(expected));
    }

    /**
     * Returns a new FCXYAnnotation as the converter under test for this class.
     */
    @Override
	public FCXYAnnotation create()
    {
        return new FCXYAnnotation();
    }

}
