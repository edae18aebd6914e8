/*
 * Abandons self-registration: clears the session's autoregister flag, registration error and
 * window title, logs the session out, resets its main renderable and navigates with the logout
 * outcome.
 */
package com.renretec.linkserver.web;

import com.renretec.web.SessionContext;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.lang.Res;
import com.renretec.web.model.WebActionEvent;

import javax.faces.context.FacesContext;

public class CancelAutoregisterAction extends GenericToolbarAction {

  public CancelAutoregisterAction(SessionContext sessionContext) {
    if (sessionContext == null) {
      throw new NullPointerException();
    }
    
    setTitle(Res.get().getString("wdAutoregisterCancel"));
  }


  @Override
  public void actionPerformed(WebActionEvent e) {
    SessionContext sessionContext = e.getSessionContext();

    sessionContext.setAutoregister("false");
    sessionContext.setRegistrationError(null);
    sessionContext.setWindowTitle(null);
    // Logout comes after the registration state is reset, and navigation runs last, once the
    // session is cleared.
    sessionContext.logout();
    sessionContext.setMainRenderable(null);
    FacesContext ctx = FacesContext.getCurrentInstance();
    ctx.getApplication().getNavigationHandler().handleNavigation(ctx, null, "logout");
  }

  @Override
  public boolean isImmediate() {
    return true;
  }
}
