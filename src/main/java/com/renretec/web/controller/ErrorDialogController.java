/*
 * Holds the message, title and details of one error dialog for the error-dialog facelet, plus a
 * details flag the view toggles. The constructor takes the message before the title, and close
 * takes this dialog out of the session's modal components.
 */
package com.renretec.web.controller;

import com.renretec.web.SessionContext;
import com.renretec.web.model.AbstractRenderable;

import javax.faces.event.ActionEvent;

public class ErrorDialogController extends AbstractRenderable
{
  private String title;
  private String message;
  private String details;
  
  /**
   * Starts false, so the details are hidden until the first toggle.
   */
  boolean showDetails;
  
  public ErrorDialogController(SessionContext sessionContext, String message, String title, String details)
  {
    super(sessionContext);
    this.message = message;
    this.title = title;
    this.details = details;
  }

  @Override
  public String getTitle()
  {
    return title;
  }
  
  @Override
  public String getFacelet()
  {
    return "editor/error-dialog.xhtml";
  }

  public String getMessage()
  {
    return message;
  }

  public String getDetails()
  {
    return details;
  }

  public boolean isShowDetails()
  {
    return showDetails;
  }

  public void toggleDetails(ActionEvent e)
  {
    // Each call flips the flag, so one button both shows and hides the details.
    showDetails = !showDetails;
  }

  @Override
  public String getIcon()
  {
    return "style/img/messagebox_error.png";
  }
  
  public void close(ActionEvent e)
  {
    // Uses the static session lookup rather than the context given to the constructor.
    ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
    modalComponents.remove(this);
  }
}
