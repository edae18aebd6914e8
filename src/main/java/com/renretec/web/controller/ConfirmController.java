/*
 * Model of a modal confirm dialog. The option type picks which buttons show and the message type
 * picks the icon. Each button handler records its option and removes the dialog from the session's
 * modal components, after which getOption tells which button closed it.
 */
package com.renretec.web.controller;

import com.renretec.web.SessionContext;
import com.renretec.web.model.AbstractRenderable;

import javax.faces.event.ActionEvent;

public class ConfirmController extends AbstractRenderable
{
  public static final int DEFAULT_OPTION = -1;
  public static final int YES_NO_OPTION = 0;
  public static final int YES_NO_CANCEL_OPTION = 1;
  public static final int OK_CANCEL_OPTION = 2;

  public static final int ERROR_MESSAGE = 0;
  public static final int INFORMATION_MESSAGE = 1;
  public static final int WARNING_MESSAGE = 2;
  public static final int QUESTION_MESSAGE = 3;
  public static final int PLAIN_MESSAGE = -1;

  public static final int YES_OPTION = 0;
  public static final int NO_OPTION = 1;
  public static final int CANCEL_OPTION = 2;
  /**
   * OK shares the value of YES, so doOk serves both and the option can't tell them apart.
   */
  public static final int OK_OPTION = 0;

  private String message;
  private String title;
  private int optionType;
  private int messageType;

  /**
   * Until a button handler runs, getOption reports cancel.
   */
  private int option = CANCEL_OPTION;

  public ConfirmController(SessionContext sessionContext, String title, String message, int optionType, int messageType)
  {
    super(sessionContext);
    // Only message types -1 to 3 and option types -1 to 2 pass, so getIcon's default branch is not
    // reached.
    if (messageType < PLAIN_MESSAGE || messageType > QUESTION_MESSAGE)
    {
      throw new IllegalArgumentException("Illegal message type: " + messageType);
    }
    if (optionType < DEFAULT_OPTION || optionType > OK_CANCEL_OPTION)
    {
      throw new IllegalArgumentException("Illegal option type: " + optionType);
    }
    this.message = message;
    this.title = title;
    this.optionType = optionType;
    this.messageType = messageType;
  }

  @Override
  public String getTitle()
  {
    return title;
  }

  @Override
  public String getFacelet()
  {
    return "editor/confirm-dialog.xhtml";
  }

  public String getMessage()
  {
    return message;
  }

  public String getYesText()
  {
    // OK_CANCEL shows OK and Cancel and returns null for No. YES_NO shows Yes and No and returns
    // null for Cancel. DEFAULT and YES_NO_CANCEL give all three texts.
    return optionType == OK_CANCEL_OPTION ? getResourceManager().getResourceString("webDesktop_ConfirmController_ok_title") : getResourceManager().getResourceString("webDesktop_ConfirmController_yes_title");
  }

  public String getNoText()
  {
    return optionType == OK_CANCEL_OPTION ? null : getResourceManager().getResourceString("webDesktop_ConfirmController_no_title");
  }

  public String getCancelText()
  {
    return optionType == YES_NO_OPTION ? null : getResourceManager().getResourceString("webDesktop_ConfirmController_cancel_title");
  }

  @Override
  public String getIcon()
  {
    switch (messageType)
    {
      case PLAIN_MESSAGE:
        return "style/img/messagebox_plain.png";
      case ERROR_MESSAGE:
        return "style/img/messagebox_error.png";
      case INFORMATION_MESSAGE:
        return "style/img/messagebox_info.png";
      case WARNING_MESSAGE:
        return "style/img/messagebox_warning.png";
      case QUESTION_MESSAGE:
        return "style/img/messagebox_question.png";
      default:
        return "style/img/messagebox_question.png";
    }
  }

  public void doOk(ActionEvent e)
  {
    option = YES_OPTION;
    ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
    modalComponents.remove(this);
  }

  public void doNo(ActionEvent e)
  {
    option = NO_OPTION;
    ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
    modalComponents.remove(this);
  }

  public void doCancel(ActionEvent e)
  {
    option = CANCEL_OPTION;
    ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
    modalComponents.remove(this);
  }

  public int getOption()
  {
    return option;
  }
}
