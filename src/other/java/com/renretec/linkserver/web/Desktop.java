/*
 * Holds the web desktop's display strings and a stop routine for shutting down the shared
 * WebDesktop. The strings are built once from localized resources when the class loads. stop first
 * detaches every session listener, then stops sessions, then clears the resource manager's
 * handlers.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.SessionListener;
import com.renretec.web.WebDesktop;
import com.renretec.web.lang.Res;
import com.renretec.web.resource.ResourceManager;

import java.text.MessageFormat;
import java.util.Collection;

public abstract class Desktop {
    /**
     * Web desktop application title.
     */
    public static final String WEB_DESKTOP_APP_TITLE = MessageFormat.format(Res.get().getString("wdApplicationTitle"), Cres.get().getString("aggregate"));
    /**
     * Web desktop login first line.
     */
    public static final String WEB_DESKTOP_LOGIN_FIRST_LINE = new StringBuilder(String.valueOf(Cres.get().getString("aggregateServer"))).append(" v").append("4.50.00").append("<br/>").append("&copy; ").append(Cres.get()
            .getString("copyright")).toString();
    /**
     * Web desktop application footer.
     */
    public static final String WEB_DESKTOP_APP_FOOTER = Character.valueOf('\u00a9') + " " + Cres.get().getString("copyright");

    @SuppressWarnings("deprecation")
    public static void stop() {
        WebDesktop wd = WebDesktop.getWebDesktop();

        Collection<SessionListener> sessionListeners = wd.getSessionListeners();
        // Removal happens before stopSessions, so the listeners are no longer registered with the
        // desktop when its sessions are stopped.
        for (SessionListener sessionListener : sessionListeners) {
            wd.removeSessionListener(sessionListener);
        }

        wd.stopSessions();

        ResourceManager rm = wd.getResourceManager();
        // Runs last, after all session listeners are removed and sessions are stopped.
        rm.clearAllResourceHandlers();
    }
}
