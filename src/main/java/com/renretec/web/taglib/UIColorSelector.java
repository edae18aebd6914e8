/*
 * JSF input component reporting one fixed family, which JSF uses to choose its renderer.
 */
package com.renretec.web.taglib;

import javax.faces.component.UIInput;

public class UIColorSelector extends UIInput {

  public static final String WEB_DESKTOP_FAMILY = "com.renretec.web.taglib.Input";

  public String getFamily() {
    return WEB_DESKTOP_FAMILY;
  }
}
