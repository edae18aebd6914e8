/*
 * Turns SVG resources into java.awt Shape objects and caches them by name in a static map;
 * getShape loads name plus ".svg" from this class's package on a cache miss.
 */
package com.renretec.aggregate.client.shapes;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.renretec.aggregate.common.Log;

import java.awt.Shape;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ShapeManager
{
  private static final String SVG_EXTENSION = ".svg";

  private static Map<String, Shape> SHAPES = new HashMap<String, Shape>();

  public static Shape loadShape(String name, InputStream stream) throws IOException
  {
    SVGUniverse universe = new SVGUniverse();
    URI svg = universe.loadSVG(stream, name);
    SVGDiagram diagram = universe.getDiagram(svg);
    SVGRoot root = diagram.getRoot();
    Shape shape = root.getShape();
    return shape;
  }

  private static void loadShape(String name)
  {
    InputStream stream = ShapeManager.class.getResourceAsStream(name + SVG_EXTENSION);

    if (stream == null)
    {
      // Caching null marks a missing resource as tried, so later calls return null without looking
      // it up again.
      SHAPES.put(name, null);
      Log.CORE.error("Shape not available: " + name);
      return;
    }

    try
    {
      Shape shape = loadShape(name, stream);
      SHAPES.put(name, shape);
    }
    catch (Exception ex)
    {
      // Nothing is stored on a parse failure, so the next getShape call retries the load.
      Log.CORE.error("Error loading shape " + name, ex);
    }
  }

  public static Shape getShape(String name)
  {
    // Checking containsKey rather than for null keeps names cached as null from being reloaded.
    if (!SHAPES.containsKey(name))
    {
      loadShape(name);
    }

    return SHAPES.get(name);
  }
}
