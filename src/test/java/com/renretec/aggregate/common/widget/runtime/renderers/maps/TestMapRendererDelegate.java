/*
 * Checks zoom detection for a wide, low map. The renderer is a Mockito mock that only returns the
 * WMap, and the delegate is an anonymous subclass with empty render hooks and fixed zoom limits of
 * 1 to 18, so only detectZoom's own arithmetic decides the result. The points span 10 degrees of
 * longitude and almost none of latitude, so the map's width decides the zoom.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import static org.junit.Assert.assertEquals;

import javax.swing.JPanel;

import org.junit.Test;
import org.mockito.Mockito;

import com.renretec.aggregate.common.widget.component.WMap;

public class TestMapRendererDelegate
{
  @Test
  public void testZoomOfWideLowMapFitsLongitudeToWidth()
  {
    WMap map = new WMap("map1");
    map.setDetectZoom(true);
    // A 1000 by 100 map, whose near-zero latitude span makes the small height no limit.
    map.setWidth(1000);
    map.setHeight(100);
    MapSwingRenderer renderer = Mockito.mock(MapSwingRenderer.class);
    Mockito.when(renderer.getComponent()).thenReturn(map);
    MapRendererDelegate delegate = new MapRendererDelegate(renderer)
    {
      void render(JPanel render)
      {
      }
      
      void componentPropertyChanged(String property)
      {
      }
      
      void stop()
      {
      }
      
      int getMaxZoom()
      {
        return 18;
      }
      
      // The expected 7 lies well inside these limits.
      int getMinZoom()
      {
        return 1;
      }
    };
    // Points 5 degrees either side of the centre in longitude, almost none in latitude: 500 px
    // span about 5.5 degrees at zoom 7 and 2.7 at zoom 8
    Viewport viewport = new Viewport(0.0, 0.0);
    viewport.setMinLatitute(-0.0001);
    viewport.setMaxLatitute(0.0001);
    viewport.setMinLongitude(-5.0);
    viewport.setMaxLongitude(5.0);
    
    delegate.detectZoom(map, viewport);
    
    // 1000 px cover about 11 degrees at zoom 7, enough for the 10-degree span, but only about 5.4
    // at zoom 8, so 7 is the highest zoom that fits.
    assertEquals(Integer.valueOf(7), delegate.getZoom());
  }
}
