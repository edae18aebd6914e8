/*
 * Holds the web desktop's localized title, login banner and footer, built once when the class
 * loads from two resource bundles. Also offers a stop routine that tears down the shared web
 * desktop.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.SessionListener;
import com.renretec.web.WebDesktop;
import com.renretec.web.lang.Res;
import com.renretec.web.resource.ResourceManager;

import java.text.MessageFormat;
import java.util.Collection;

public abstract class Desktop
{
  /**
   * MessageFormat fills the placeholders in the wdApplicationTitle pattern with the "aggregate"
   * string from the common bundle.
   */
  public static final String WEB_DESKTOP_APP_TITLE = MessageFormat.format(Res.get().getString("wdApplicationTitle"), Cres.get().getString("aggregate"));
  public static final String WEB_DESKTOP_LOGIN_FIRST_LINE = Cres.get().getString("aggregateServer") + " v" + "4.50.05" + "<br/>&copy; " + Cres.get().getString("copyright");
  public static final String WEB_DESKTOP_APP_FOOTER = Character.valueOf('©') + " " + Cres.get().getString("copyright");

  /**
   * Detaches every registered session listener, then stops the sessions, then clears all resource
   * handlers from the desktop's resource manager.
   */
  public static void stop()
  {
    WebDesktop wd = WebDesktop.getWebDesktop();

    Collection<SessionListener> sessionListeners = wd.getSessionListeners();
    for (SessionListener sessionListener : sessionListeners)
    {
      wd.removeSessionListener(sessionListener);
    }

    wd.stopSessions();

    ResourceManager rm = wd.getResourceManager();
    rm.clearAllResourceHandlers();
  }
}
