/*
 * Decides whether a properties view may close. check returns true when nothing is unsaved.
 * Otherwise it shows an OK/Cancel dialog whose caption names the title, and returns false so the
 * dialog decides. Pressing OK sets result to true. The listener passed to check is attached to the
 * label so it hears when the dialog closes.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.web.properties.PropertiesUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.action.OkCancelButtons;
import com.renretec.web.action.Utilities;
import com.renretec.web.model.Label;
import com.renretec.web.model.Renderable;

import java.text.MessageFormat;

public class CanClosePropertiesChecker
{
  private PropertiesUIProducer properties;
  private SessionContext sessionContext;
  private boolean result;
  private Label label;
  private String title;
  private OkCancelButtons dialogButtons;

  public CanClosePropertiesChecker(PropertiesUIProducer properties, String title, SessionContext sessionContext)
  {
    this.properties = properties;
    this.title = title;
    this.sessionContext = sessionContext;
  }

  public boolean isResult()
  {
    return result;
  }

  public void setResult(boolean result)
  {
    this.result = result;
  }

  public boolean check(Renderable.RenderableClosedListener listener)
  {
    boolean dataChanged;
    try
    {
      dataChanged = properties.isDataChanged(sessionContext);
    } catch (ContextException ex)
    {
      // If the changed state can't be read, the error is shown and closing is refused.
      Utilities.showError(sessionContext, ex, Cres.get().getString("error"), true);
      return false;
    }
    if (dataChanged)
    {
      Label label = getLabel();
      label.addCloseListener(listener);
      Utilities.showDialog(sessionContext, label, getDialogButtons(), null, true);
      return false;
    }

    return true;
  }

  public Label getLabel()
  {
    if (label == null)
    {
      // The title fills the placeholder of the resource string. The label and the buttons are each
      // built once and reused on later checks.
      String caption = MessageFormat.format(Cres.get().getString("peUnsavedDataInFrame"), title);
      label = new Label(sessionContext, caption);
    }
    return label;
  }

  public OkCancelButtons getDialogButtons()
  {
    if (dialogButtons == null)
    {
      dialogButtons = new OkCancelButtons(sessionContext)
      {
        @Override
        public boolean additionalOkCondition()
        {
          CanClosePropertiesChecker.this.result = true;
          return true;
        }
      };
    }
    return dialogButtons;
  }
}
