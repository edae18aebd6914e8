/*
 * Binds the "editReport" action name to a WebExecutor with no overrides.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.linkserver.web.WebExecutor;

public class EditReportExecutor extends WebExecutor {

  public EditReportExecutor() {
    super("editReport");
  }

}
