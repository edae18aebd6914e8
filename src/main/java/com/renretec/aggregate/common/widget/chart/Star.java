/*
 * Builds a star outline as a Java2D shape from a center, two radii and a branch count, and answers
 * every Shape query by delegating to a polygon built on first use. The geometry fields are final,
 * so the cached polygon never goes stale. equals, hashCode and clone work on those five values
 * alone.
 */
package com.renretec.aggregate.common.widget.chart;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A star centered at (x, y): its branches point to the outer radius, the points between them lie
 * on the inner radius. The first branch points up.
 */
public class Star implements Shape, Cloneable, Serializable
{
  private final double x;
  private final double y;
  private final double innerRadius;
  private final double outerRadius;
  private final int branchesCount;
  
  /**
   * Built lazily by getPath. The field is transient, so a deserialized star starts with null here
   * and rebuilds the polygon on its next query.
   */
  private transient GeneralPath path;
  
  public Star(double x, double y, double innerRadius, double outerRadius, int branchesCount)
  {
    // Fewer than two branches would give fewer than four vertices. The check runs before any field
    // is assigned.
    if (branchesCount < 2)
    {
      throw new IllegalArgumentException("A star has at least two branches: " + branchesCount);
    }
    this.x = x;
    this.y = y;
    this.innerRadius = innerRadius;
    this.outerRadius = outerRadius;
    this.branchesCount = branchesCount;
  }
  
  public double getX()
  {
    return x;
  }
  
  public double getY()
  {
    return y;
  }
  
  public double getInnerRadius()
  {
    return innerRadius;
  }
  
  public double getOuterRadius()
  {
    return outerRadius;
  }
  
  public int getBranchesCount()
  {
    return branchesCount;
  }
  
  private GeneralPath getPath()
  {
    if (path == null)
    {
      GeneralPath p = new GeneralPath();
      // Vertices alternate between the outer and inner radius, 2 * branchesCount of them, each one
      // step of PI / branchesCount apart. With 5 branches the step is 36 degrees. i = 0 sits at
      // -90 degrees on the outer radius, at y - outerRadius, which is above the center in screen
      // coordinates. i = 1 sits at -54 degrees on the inner radius, and so on up to i = 9.
      double step = Math.PI / branchesCount;
      for (int i = 0; i < branchesCount * 2; i++)
      {
        double r = i % 2 == 0 ? outerRadius : innerRadius;
        double angle = -Math.PI / 2 + i * step;
        double px = x + r * Math.cos(angle);
        double py = y + r * Math.sin(angle);
        if (i == 0)
        {
          p.moveTo((float) px, (float) py);
        }
        else
        {
          p.lineTo((float) px, (float) py);
        }
      }
      // Closing joins the last inner vertex back to the first tip.
      p.closePath();
      path = p;
    }
    return path;
  }
  
  public Rectangle getBounds()
  {
    return getPath().getBounds();
  }
  
  public Rectangle2D getBounds2D()
  {
    return getPath().getBounds2D();
  }
  
  public boolean contains(double px, double py)
  {
    return getPath().contains(px, py);
  }
  
  public boolean contains(Point2D p)
  {
    return getPath().contains(p);
  }
  
  public boolean intersects(double rx, double ry, double w, double h)
  {
    return getPath().intersects(rx, ry, w, h);
  }
  
  public boolean intersects(Rectangle2D r)
  {
    return getPath().intersects(r);
  }
  
  public boolean contains(double rx, double ry, double w, double h)
  {
    return getPath().contains(rx, ry, w, h);
  }
  
  public boolean contains(Rectangle2D r)
  {
    return getPath().contains(r);
  }
  
  public PathIterator getPathIterator(AffineTransform at)
  {
    return getPath().getPathIterator(at);
  }
  
  public PathIterator getPathIterator(AffineTransform at, double flatness)
  {
    return getPath().getPathIterator(at, flatness);
  }
  
  @Override
  public Star clone()
  {
    // Builds a fresh star instead of copying this one, so the clone starts with its own null cache
    // and builds its own path.
    return new Star(x, y, innerRadius, outerRadius, branchesCount);
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Star))
    {
      return false;
    }
    Star o = (Star) obj;
    // Exact double comparison: 0.0 and -0.0 compare equal, and a NaN coordinate never does.
    return x == o.x && y == o.y && innerRadius == o.innerRadius && outerRadius == o.outerRadius && branchesCount == o.branchesCount;
  }
  
  @Override
  public int hashCode()
  {
    // Weighted sum truncated to int, plus the branch count. Stars that are equal have identical
    // fields and so the same hash.
    return (int) (x * 31 + y * 17 + innerRadius * 7 + outerRadius * 3) + branchesCount;
  }
}
