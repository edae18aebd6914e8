/*
 * Checks that ShapeManager can load the switch shape from switch.svg, resolved next to
 * ShapeManager's class, and returns a non-null Shape.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.client.shapes.ShapeManager;
import com.renretec.aggregate.common.tests.CommonsTestCase;

import java.awt.Shape;

public class TestSvgShapeLoader extends CommonsTestCase
{
  public void testShapeLoading() throws Exception
  {
    String name = "switch";
    
    Shape s = ShapeManager.loadShape(name, ShapeManager.class.getResourceAsStream(name + ".svg"));
    
    assertNotNull(s);
  }
}
