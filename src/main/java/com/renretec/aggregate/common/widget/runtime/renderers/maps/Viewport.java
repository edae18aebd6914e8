/*
 * Holds a map view: an optional center point, null until set, and a bounding box whose minimums
 * start at positive infinity and maximums at negative infinity. That starting box is empty, since
 * any real coordinate is below its minimum and above its maximum. Plain getters and setters expose
 * every value, and the class does no computing or checks of its own.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

public class Viewport
{
    private Double latitute = null;
    private Double longitude = null;
    
    private Double minLatitute = Double.POSITIVE_INFINITY;
    private Double minLongitude = Double.POSITIVE_INFINITY;
    
    private Double maxLatitute = Double.NEGATIVE_INFINITY;
    private Double maxLongitude = Double.NEGATIVE_INFINITY;
    
    public Viewport()
    {
    }
    
    /**
     * Sets only the center; the bounds keep their empty starting values.
     */
    public Viewport(Double latitute, Double longitude)
    {
        this();
        this.latitute = latitute;
        this.longitude = longitude;
    }
    
    public Double getLatitute()
    {
        return latitute;
    }
    
    public void setLatitute(Double latitute)
    {
        this.latitute = latitute;
    }
    
    public Double getLongitude()
    {
        return longitude;
    }
    
    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }

    public Double getMinLatitute()
    {
        return minLatitute;
    }

    public void setMinLatitute(Double minLatitute)
    {
        this.minLatitute = minLatitute;
    }

    public Double getMinLongitude()
    {
        return minLongitude;
    }

    public void setMinLongitude(Double minLongitude)
    {
        this.minLongitude = minLongitude;
    }

    public Double getMaxLatitute()
    {
        return maxLatitute;
    }

    public void setMaxLatitute(Double maxLatitute)
    {
        this.maxLatitute = maxLatitute;
    }

    public Double getMaxLongitude()
    {
        return maxLongitude;
    }

    public void setMaxLongitude(Double maxLongitude)
    {
        this.maxLongitude = maxLongitude;
    }
}
