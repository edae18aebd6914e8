/*
 * Models an arrow drawn across its component box: WEllipse handles the box size, and two signs,
 * factorX and factorY, hold the direction. buildFromPolygon takes the signs from the first two
 * points, and the negate methods flip them. The instance arrowSample builds a horizontal arrow
 * with the static one and rotates it onto the box diagonal. The three size setters fire property
 * changes; the factor setters fire none.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.widget.Res;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class WArrow extends WEllipse {

    public static final int DEFAULT_TIP_LENGTH = 20;
    public static final int DEFAULT_ARROW_WIDTH = 10;
    public static final int DEFAULT_TIP_WIDTH = 20;

    public static final String V_ARROW_WIDTH = "arrowWidth";
    public static final String V_TIP_LENGTH = "tipLength";
    public static final String V_TIP_WIDTH = "tipWidth";

    public static final String V_FACTOR_X = "factorX";
    public static final String V_FACTOR_Y = "factorY";

    private float arrowWidth = DEFAULT_ARROW_WIDTH;
    private float tipLength = DEFAULT_TIP_LENGTH;
    private float tipWidth = DEFAULT_TIP_WIDTH;

    //"+1" is applied in up to right direction, "-1" in opposite
    private int factorX;
    /**
     * Set to 1 by the constructor and kept at plus or minus 1 by buildFromPolygon and the negate
     * methods; the setters store any int as given.
     */
    private int factorY;

    /**
     * creates area of 'flipped' arrow with given width and length, so that has width from [-width/2...width/2] and length from
     * [0, length]
     */
    public static Area arrowSample(float width, float length, float tipLength, float tipWidth) {
        // With width 10, length 50 and tipLength 20, the shaft covers x 0..30 and, after the
        // shift, y -5..5.
        Shape s = new Rectangle2D.Float(0, 0, length - tipLength, width);
        AffineTransform tr = AffineTransform.getTranslateInstance(0, -width / 2);
        s = tr.createTransformedShape(s);

        Area area = new Area(s);
        Polygon polygon = new Polygon();
        // With tipWidth 20, the tip becomes (50,0), (30,-10), (30,10) after the move; the int
        // casts truncate fractional sizes.
        polygon.addPoint((int)tipLength, 0);
        polygon.addPoint(0, (int)(-tipWidth / 2));
        polygon.addPoint(0, (int)(tipWidth / 2));
        polygon.translate((int)(length - tipLength), 0);
        Area a2 = new Area(polygon);
        area.add(a2);
        return area;
    }

    public WArrow(String name) {
        super(name, "arrow", WArrowContext.class, Res.get().getString("chArrow"), "gb_tool_arrow", "ls_widgets_vector_drawing");
        factorX = 1;
        factorY = 1;
    }

    //direction of arrow depends upon real position of endpoints
    @Override
    public void buildFromPolygon(Polygon polygon) {
        // Checked before any field changes, so a rejected polygon leaves the arrow as it was.
        if (polygon.npoints < 2) {
            throw new IllegalStateException("Can't create WArrow, the should be two points in proto-polygon");
        }

        // Equal coordinates give -1, so a vertical stroke gets the negative x sign.
        factorX = polygon.xpoints[0] < polygon.xpoints[1] ? 1 : -1;
        factorY = polygon.ypoints[0] < polygon.ypoints[1] ? 1 : -1;
        super.buildFromPolygon(polygon);
    }

    public float getArrowWidth() {
        return arrowWidth;
    }

    public void setArrowWidth(float arrowWidth) {
        Object oldValue = this.arrowWidth;
        this.arrowWidth = arrowWidth;
        firePropertyChange(V_ARROW_WIDTH, oldValue, arrowWidth);
    }

    public float getTipLength() {
        return tipLength;
    }

    public void setTipLength(float tipLength) {
        Object oldValue = this.tipLength;
        this.tipLength = tipLength;
        firePropertyChange(V_TIP_LENGTH, oldValue, tipLength);
    }

    public float getTipWidth() {
        return tipWidth;
    }

    public void setTipWidth(float tipWidth) {
        Object oldValue = this.tipWidth;
        this.tipWidth = tipWidth;
        firePropertyChange(V_TIP_WIDTH, oldValue, tipWidth);
    }

    /**
     * transformed area of 'virtual' arrow, which approximates bounds of real component in component's coordinate
     * system and is rotated along the direction given by factorX, factorY
     */
    public Shape arrowSample() {
        float arrowLength = (float)new Point().distance(getWidth(), getHeight());
        Area area = arrowSample(getArrowWidth(), arrowLength, getTipLength(), getTipWidth());
        // A 30 by 40 box gives length 50. With factorX -1, vec is (-30, 40) and the shift is (30,
        // 0), so the arrow starts at the top-right corner and its tip ends at (0, 40).
        int vecx = getFactorX() * getWidth();
        int vecy = getFactorY() * getHeight();
        //translate into (x_min, y_min)
        AffineTransform transform = AffineTransform.getTranslateInstance(-Math.min(0, vecx), -Math.min(0, vecy));
        //rotate along the (vecx, vecy) direction
        transform.rotate(vecx, vecy);
        return transform.createTransformedShape(area);
    }

    public int getFactorX() {
        return factorX;
    }

    public int getFactorY() {
        return factorY;
    }

    public void setFactorX(int factorX) {
        this.factorX = factorX;
    }

    public void setFactorY(int factorY) {
        this.factorY = factorY;
    }

    public void negateXFactor() {
        // Positive becomes -1 and anything else 1, so the result is plus or minus 1 whatever
        // setFactorX stored.
        factorX = factorX > 0 ? -1 : 1;
    }

    public void negateYFactor() {
        factorY = factorY > 0 ? -1 : 1;
    }
}
