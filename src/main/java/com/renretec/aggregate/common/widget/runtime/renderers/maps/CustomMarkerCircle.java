/*
 * A circle map marker that paints its name in a configurable text color, dark gray by default, and
 * replaces the parent's text painting. Every constructor only forwards its arguments to
 * MapMarkerCircle.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import org.openstreetmap.gui.jmapviewer.Coordinate;
import org.openstreetmap.gui.jmapviewer.Layer;
import org.openstreetmap.gui.jmapviewer.MapMarkerCircle;
import org.openstreetmap.gui.jmapviewer.Style;
import org.openstreetmap.gui.jmapviewer.interfaces.MapMarker;

public class CustomMarkerCircle extends MapMarkerCircle {
    
    /**
     * paintText reads this field on every paint, so a new color from setTextColor is used the next
     * time the name is painted.
     */
    private Color textColor = Color.DARK_GRAY;
    
    public CustomMarkerCircle(Coordinate coord, double radius) {
        super(coord, radius);
    }

    public CustomMarkerCircle(String name, Coordinate coord, double radius) {
        super(name, coord, radius);
    }

    public CustomMarkerCircle(Layer layer, Coordinate coord, double radius) {
        super(layer, coord, radius);
    }

    public CustomMarkerCircle(double lat, double lon, double radius) {
        super(lat, lon, radius);
    }

    public CustomMarkerCircle(Layer layer, double lat, double lon, double radius) {
        super(layer, lat, lon, radius);
    }

    public CustomMarkerCircle(Layer layer, String name, Coordinate coord, double radius) {
        super(layer, name, coord, radius);
    }

    public CustomMarkerCircle(Layer layer, String name, Coordinate coord, double radius, MapMarker.STYLE markerStyle, Style style) {
        super(layer, name, coord, radius, markerStyle, style);
    }

    /**
     * Paints the name next to the marker in the text color.
     * @param g graphics
     * @param position position of the marker
     */
    @Override
    public void paintText(Graphics g, Point position) {
        // When the name, the graphics or the position is missing, nothing is drawn and the method
        // simply returns.
        if (getName() != null && g != null && position != null) {

            // draw the name
            if (getFont() == null) {
                // The bold font is stored on the marker through setFont, so it is built only once
                // and later paints reuse it.
                Font f = getDefaultFont();
                setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
            }

            g.setColor(textColor);
            g.setFont(getFont());
            
            // to the right side of the marker, shifted 5 px down
            g.drawString(getName(), position.x + 5 + 4, position.y + 5);
        }
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

}
