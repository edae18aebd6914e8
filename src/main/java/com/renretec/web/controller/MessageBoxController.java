/*
 * Shows a modal information dialog whose title and message are fixed at construction; the dialog
 * page from getFacelet reads them, the localized OK text and the info icon.
 */
package com.renretec.web.controller;

import com.renretec.web.SessionContext;
import com.renretec.web.model.AbstractRenderable;

import javax.faces.event.ActionEvent;

public class MessageBoxController extends AbstractRenderable {

  private final String message;
  private final String title;
  
  
  public MessageBoxController(SessionContext sessionContext, String message, String title) {
    super(sessionContext);
    this.message = message;
    this.title = title;
  }
  
  @Override
  public String getTitle() {
    return title;
  }
  
  @Override
  public String getFacelet() {
    return "editor/message-dialog.xhtml";
  }

  public String getMessage() {
    return message;
  }

  public String getButtonText() {
    return getSessionContext().getStyleManager().getResourceString("webDesktop_MessageBoxController_ok_title");
  }

  @Override
  public String getIcon() {
    return "style/img/messagebox_info.png";
  }
  
  public void close(ActionEvent e) {
    // The session is looked up from the current thread, not the stored context, and remove runs
    // any close checker before the dialog is closed.
    ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
    modalComponents.remove(this);
  }
}
