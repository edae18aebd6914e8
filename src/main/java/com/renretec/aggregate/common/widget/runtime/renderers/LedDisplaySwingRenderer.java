/*
 * Renders an LED display widget with a display component from the com.swingleddisplay library that
 * shows a single text token. createRender builds the display and the token. It then replays each
 * name in INIT_PROPERTIES through componentPropertyChanged, so the same code both sets the initial
 * state and applies later changes. Each handled property writes one aspect to the display or to
 * the token, and every call ends with a revalidate and repaint. stop interrupts the display's
 * thread after the superclass has stopped.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.swingleddisplay.B;
import com.swingleddisplay.LedDisplay;
import com.swingleddisplay.LedDisplayFactory;
import com.swingleddisplay.elements.ColorModel;
import com.swingleddisplay.elements.DefaultColorModel;
import com.swingleddisplay.elements.DisplayElement;
import com.swingleddisplay.elements.Token;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.component.WLedDisplay;
import com.renretec.aggregate.common.widget.context.WLedDisplayContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class LedDisplaySwingRenderer extends DefaultSwingComponentRenderer<WLedDisplay, WLedDisplayContext, JComponent, SwingRendererSupport>
{

    /**
     * One name per pair is enough. The handlers for horizontalAlignment, dotWidth and
     * horizontalGap read both values of their pair, so verticalAlignment, dotHeight and
     * verticalGap are set along with them.
     */
    public static final List<String> INIT_PROPERTIES = Arrays.asList("background", "foreground", "text", "dotOffColor", "horizontalAlignment", "dotWidth", "horizontalGap", "padding");

    // Maps Swing horizontal/vertical alignment pairs to LED display anchor codes
    public static final Map<HVAlignment, Integer> ALIGNMENT_TO_ANCHOR = new HashMap<HVAlignment, Integer>()
    {{
        // Lookups depend on HVAlignment's value equality. The anchor numbers are handed to
        // setAnchor unchanged.
        put(new HVAlignment(SwingConstants.LEFT      , SwingConstants.TOP   ), 5);
        put(new HVAlignment(SwingConstants.LEFT      , SwingConstants.CENTER), 2);
        put(new HVAlignment(SwingConstants.LEFT      , SwingConstants.BOTTOM), 7);
        put(new HVAlignment(SwingConstants.CENTER    , SwingConstants.TOP   ), 1);
        put(new HVAlignment(SwingConstants.CENTER    , SwingConstants.CENTER), 0);
        put(new HVAlignment(SwingConstants.CENTER    , SwingConstants.BOTTOM), 4);
        put(new HVAlignment(SwingConstants.RIGHT     , SwingConstants.TOP   ), 6);
        put(new HVAlignment(SwingConstants.RIGHT     , SwingConstants.CENTER), 3);
        put(new HVAlignment(SwingConstants.RIGHT     , SwingConstants.BOTTOM), 8);
    }};

    private LedDisplay ledDisplay;

    /**
     * Both are created in createRender and must exist before componentPropertyChanged runs, since
     * every handler uses them.
     */
    private TextToken textToken;

    public LedDisplaySwingRenderer(WLedDisplayContext vpc, AbstractSwingWidgetEngine engine)
    {
        super(vpc, engine);
    }

    @Override
    public JComponent createRender()
    {
        // The token is made first because the display element's getTokens hands out this one
        // token. Setting its value or color model later therefore changes what the element
        // reports.
        textToken = new TextToken(getComponent().getText(), new DefaultColorModel(getComponent().getForeground()));
        ledDisplay = LedDisplayFactory.createLedDisplay();
        ledDisplay.setDisplayElement(
            new DisplayElement() {
                public Token[] getTokens() {
                    return new Token[]{textToken};
                }
            }
        );

        // Each call also revalidates and repaints, so creation does that once per listed property.
        for (String property : INIT_PROPERTIES)
        {
            componentPropertyChanged(property);
        }
        return ledDisplay.getComponent();
    }

    @Override
    public void componentPropertyChanged(String property)
    {
        if ("background".equals(property))
        {
            ledDisplay.setBackgroundColor(getComponent().getBackground());
        }
        else if ("foreground".equals(property))
        {
            textToken.setColorModel(new DefaultColorModel(getComponent().getForeground()));
        }
        else if ("text".equals(property))
        {
            textToken.setValue(getComponent().getText());
        }
        else if ("dotOffColor".equals(property))
        {
            ledDisplay.setDotOffColor(getComponent().getDotOffColor());
        }
        else if ("horizontalAlignment".equals(property) || "verticalAlignment".equals(property))
        {
            // The pair is looked up by value, so a freshly built HVAlignment works as the key; for
            // example, LEFT with TOP gives anchor 5.
            HVAlignment hvAlignment = new HVAlignment(getComponent().getHorizontalAlignment(), getComponent().getVerticalAlignment());
            Integer anchor = ALIGNMENT_TO_ANCHOR.get(hvAlignment);
            ledDisplay.setAnchor(anchor);
        }
        else if ("dotWidth".equals(property) || "dotHeight".equals(property))
        {
            // Width and height travel together, so a change to either one resends both.
            ledDisplay.setDotSize(getComponent().getDotWidth(), getComponent().getDotHeight());
        }
        else if ("horizontalGap".equals(property) || "verticalGap".equals(property))
        {
            ledDisplay.setDotGaps(getComponent().getHorizontalGap(), getComponent().getVerticalGap());
        }
        else if ("padding".equals(property))
        {
            Insets padding = getComponent().getPadding();
            ledDisplay.setPadding(padding.top, padding.left, padding.bottom, padding.right);
        }
        else
        {
            // Properties without a handler here go to the default renderer, yet the display is
            // still revalidated and repainted below.
            super.componentPropertyChanged(property);
        }
        ledDisplay.getComponent().revalidate();
        ledDisplay.getComponent().repaint();
    }

    @Override
    public void stop()
    {
        // The superclass is stopped before the display's thread is interrupted.
        super.stop();

        // Interrupt the LED display's internal thread, reached through private fields
        B b = (B) ReflectUtils.getPrivateField(ledDisplay, "c");

        Thread th = (Thread) ReflectUtils.getPrivateField(b, "b");
        th.interrupt();
    }

    /**
     * Token whose display value is a plain string. setValue stores the toString of any non-null
     * object; for example, 42 becomes "42".
     */
    public static class TextToken extends Token
    {
        private String text;

        public TextToken(String text)
        {
            this.text = text;
        }

        public TextToken(String text, ColorModel colorModel)
        {
            this(text);
            this.setColorModel(colorModel);
        }

        public String getDisplayValue()
        {
            return text;
        }

        /**
         * Replace the current value of the Token.
         *
         * @param aValue the value to set.
         *
         * @exception NullPointerException
         *            if the supplied value was null.
         */
        public void setValue(Object aValue)
        {
            if(aValue == null)
                throw new NullPointerException("Given value cannot be null");
            text = aValue.toString();
        }
    }

    /**
     * Key type for ALIGNMENT_TO_ANCHOR. equals and hashCode compare both fields, so two separately
     * built instances with the same pair find the same entry.
     */
    public static class HVAlignment
    {
        public int h, v;

        public HVAlignment(int horizontalAlignment, int verticalAlignment)
        {
            this.h = horizontalAlignment;
            this.v = verticalAlignment;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HVAlignment that = (HVAlignment) o;

            if (h != that.h) return false;
            if (v != that.v) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Combines h and v with the usual multiplier of 31, consistent with equals.
            int result = h;
            result = 31 * result + v;
            return result;
        }
    }
}
