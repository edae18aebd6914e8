/*
 * Backs a message dialog that also collects an acknowledgement text for one alert event. The page
 * fills the text through setAcknowledgement or acknowledgementEntered. When ackRequired is set,
 * close sends the text to the server's events context as an acknowledge call. cancel only removes
 * the dialog from the session's modal components and sends nothing. ackRequired starts false, so
 * it must be set before the dialog closes for any acknowledgement to go out.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Server;
import com.renretec.web.SessionContext;
import com.renretec.web.action.Utilities;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

public class AcknowledgementController extends MessageBoxController
{
  private String alertContextName;
  private Long alertEventId;
  private boolean ackRequired;

  private String acknowledgement;
  private String icon = "style/img/messagebox_info.png";

  public AcknowledgementController(SessionContext sessionContext, String message, String title, String alertContextName, Long alertEventId)
  {
    super(sessionContext, message, title);
    this.alertContextName = alertContextName;
    this.alertEventId = alertEventId;
  }

  @Override
  public String getFacelet()
  {
    return "editor/acknowledge-dialog.xhtml";
  }

  public String getAcknowledgeInvite()
  {
    return Cres.get().getString("aEnterAckText");
  }

  @Override
  public String getIcon()
  {
    return icon;
  }

  public void setIcon(String icon)
  {
    this.icon = icon;
  }

  @Override
  public void close(ActionEvent e)
  {
    super.close(e);
    if (isAckRequired())
    {
      try
      {
        CallerController cc = getSessionContext().getCallerController();
        // Arguments go in this order: the alert context name, the fixed kind "alert", the event id
        // and the entered text. The text is still null if nothing was typed. The call runs with
        // the session's caller controller.
        Server.getContextManager().get("events", cc).callFunction("acknowledge", cc, new Object[]{alertContextName, "alert", alertEventId, getAcknowledgement()});
      } catch (ContextException ex)
      {
        // A failed acknowledge is shown to the user instead of being thrown. super.close has
        // already run at this point.
        Utilities.showError(getSessionContext(), ex, getSessionContext().getStyleManager().getResourceString("acknowledgeError"), true);
      }
    }
  }

  public void cancel(ActionEvent e)
  {
    ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
    modalComponents.remove(this);
  }

  public String getCancelText()
  {
    return getSessionContext().getStyleManager().getResourceString("webDesktop_ConfirmController_cancel_title");
  }

  public String getAcknowledgement()
  {
    return acknowledgement;
  }

  public void setAcknowledgement(String acknowledgement)
  {
    this.acknowledgement = acknowledgement;
  }

  public void acknowledgementEntered(ValueChangeEvent event)
  {
    // The new value is cast straight to String, so the bound input must deliver text.
    setAcknowledgement((String) event.getNewValue());
  }

  public boolean isAckRequired()
  {
    return ackRequired;
  }

  public void setAckRequired(boolean ackRequired)
  {
    this.ackRequired = ackRequired;
  }
}
