/*
 * Subclass that reports its own component type, family and renderer type, so the faces runtime
 * pairs it with the custom renderer.
 */
package com.renretec.web.taglib;

import com.icesoft.faces.component.outputconnectionstatus.OutputConnectionStatus;

/**
 * Connection status indicator drawn by OutputConnectionStatusRenderer: the stock component's
 * labels, style classes and popup flag, in the web desktop's component family.
 */
public class UIOutputConnectionStatus extends OutputConnectionStatus {

  public static final String COMPONENT_TYPE = "com.renretec.web.taglib.OutputConnectionStatus";
  public static final String RENDERER_TYPE = "com.renretec.web.taglib.OutputConnectionStatusRenderer";

  public UIOutputConnectionStatus() {
    super();
    // getRendererType is overridden below anyway; this keeps the stored value consistent with it.
    setRendererType(RENDERER_TYPE);
  }

  @Override
  public String getFamily() {
    // Shares the family constant of UIColorSelector, so both are looked up in the same renderer
    // family.
    return UIColorSelector.WEB_DESKTOP_FAMILY;
  }

  @Override
  public String getRendererType() {
    // Returns the constant whatever setRendererType stored, so the renderer cannot be swapped for
    // a single instance.
    return RENDERER_TYPE;
  }

  @Override
  public String getComponentType() {
    return COMPONENT_TYPE;
  }
}
