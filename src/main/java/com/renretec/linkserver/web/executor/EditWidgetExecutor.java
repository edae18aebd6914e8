/*
 * Binds the "editWidget" action name to a WebExecutor with no overrides.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.linkserver.web.WebExecutor;

public class EditWidgetExecutor extends WebExecutor {

  public EditWidgetExecutor() {
    super("editWidget");
  }

}
