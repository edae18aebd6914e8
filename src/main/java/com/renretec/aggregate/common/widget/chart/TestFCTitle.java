/*
 * Checks that the FCTextTitle converter keeps a JFreeChart TextTitle's settings. convertGracefully
 * sets nearly every property of one title and passes it to the inherited backAndForth helper. It
 * then asserts each value on the returned title against what was set.
 */
package com.renretec.aggregate.common.widget.chart;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

import com.renretec.aggregate.common.widget.chart.converters.FCTextTitle;
import com.renretec.aggregate.common.widget.chart.converters.FCTitle;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.title.TextTitle;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;
import org.junit.Test;

public class TestFCTitle extends AbstractTestFormatConverter
{

    /**
     * Returns a new FCTextTitle, typed as FCTitle, as the converter for this test class.
     */
    @Override
	public FCTitle create()
    {
        return new FCTextTitle();
    }

    @Test
    public void convertGracefully()
    {
        TextTitle value = new TextTitle();
        
        // Bold variant derived from the title's current font; the converted title must return an
        // equal Font.
        Font font = value.getFont().deriveFont(Font.BOLD);

        Rectangle2D.Float rect = new Rectangle2D.Float(1, 2, 3, 4);
        // One insets object (top 1, left 2, bottom 3, right 4) is reused for the border, margin
        // and padding, so all three assertions compare against the same value.
        RectangleInsets insets = new RectangleInsets(1D, 2D, 3D, 4D);
        BlockBorder block = new BlockBorder(insets, Color.ORANGE);        
        
        value.setBounds(rect);        
        value.setFrame(block);        
        // Height and width are passed as ints but stored as doubles, which is why the assertions
        // below compare with 2D.
        value.setHeight(2);
        value.setHorizontalAlignment(HorizontalAlignment.LEFT);        
        value.setMargin(insets);        
        value.setPadding(insets);
        value.setPosition(RectangleEdge.LEFT);
        value.setVerticalAlignment(VerticalAlignment.BOTTOM);
        value.setWidth(2);
        value.setVisible(false);
        value.setBackgroundPaint(Color.ORANGE);
        value.setExpandToFitSpace(false);
        value.setFont(font);
        value.setMaximumLinesToDisplay(1);
        value.setPaint(Color.ORANGE);
        value.setText("text");
        value.setTextAlignment(HorizontalAlignment.LEFT);
        value.setToolTipText("tooltip text");
        
        // The cast makes the test fail with ClassCastException if anything other than a TextTitle
        // comes back.
        TextTitle converted = (TextTitle) backAndForth(value);

        // getFrame returns a BlockFrame; the cast lets is(block), a BlockBorder matcher,
        // type-check.
        assertThat((BlockBorder) converted.getFrame(), is(block));
        
        assertThat(converted.getHeight(), is(2D));
        assertThat(converted.getHorizontalAlignment(), is(HorizontalAlignment.LEFT));
        assertThat(converted.getMargin(), is(insets));
        assertThat(converted.getPadding(), is(insets));
        assertThat(converted.getPosition(), is(RectangleEdge.LEFT));
        assertThat(converted.getVerticalAlignment(), is(VerticalAlignment.BOTTOM));
        assertThat(converted.getWidth(), is(2D));
        assertThat(converted.isVisible(), is(false));
        
        // Paints come back typed as Paint, so they are cast to Color to match is(Color.ORANGE).
        assertThat((Color) converted.getBackgroundPaint(), is(Color.ORANGE));
        assertThat(converted.getExpandToFitSpace(), is(false));        
        assertThat(converted.getFont(), is(font));        
        assertThat(converted.getMaximumLinesToDisplay(), is(1));        
        assertThat((Color) converted.getPaint(), is(Color.ORANGE));        
        assertThat(converted.getText(), is("text"));        
        assertThat(converted.getTextAlignment(), is(HorizontalAlignment.LEFT));        
        assertThat(converted.getToolTipText(), is("tooltip text"));                
    }

}
