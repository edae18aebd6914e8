/*
 * A dashboard widget rendered through a facelet, identified by a "dashboard:widget" id. When it is
 * closed, it runs a client-side close call for that id and re-renders the session. When it is
 * shown, it reads the text held in the clipboard of the AWT application context that is tied to
 * the HTTP session's thread group. It stores that text and passes it, escaped, together with the
 * id to a client-side dialogCreate call.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.Cres;
import com.renretec.linkserver.gui.ProxyToolkit;
import com.renretec.linkserver.web.WebDesktopManager;
import com.renretec.web.SessionContext;
import com.renretec.web.action.Utilities;
import com.renretec.web.model.AbstractRenderable;
import com.renretec.web.model.Renderable;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.faces.event.ActionEvent;

import sun.awt.AppContext;

public class WebWidget extends AbstractRenderable
{
  
  public static final String  CLIPBOARD       = Cres.get().getString("clipboard");
  public static final String  CLIPBOARD_TITLE = Cres.get().getString("widgetClipboard");

  private String title;
  private final String widget;
  private final String id;
  private final String defaultContext;
  
  private String clipboardText;

  public WebWidget(SessionContext sessionContext, String widget, String dashboard, String defaultContext)
  {
    super(sessionContext);
    this.widget = widget;
    // For example, dashboard "main" and widget "clock" give the id "main:clock", which the close
    // and show scripts use to address the client element.
    this.id = dashboard + ":" + widget;
    this.defaultContext = defaultContext;
    FACELET = "widget-facelet.xhtml";
    addCloseListener(new Renderable.RenderableClosedListener()
    {
      public void renderableClosed()
      {
        Utilities.executeJavaScript(sessionContext, "document.WR.closeRFB('" + getId() + "');", false);
        getSessionContext().render();
      }
    });
  }

  @Override
  public String getTitle()
  {
    return title;
  }

  @Override
  public String getIcon()
  {
    return null;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getWidget()
  {
    return widget;
  }

  public String getId()
  {
    return id;
  }

  public String getDefaultContext()
  {
    return defaultContext;
  }

  private String getSystemClipboardText(){
    StringBuilder content = new StringBuilder();
    Object data;
    try {
      WebDesktopManager webDesktop = getSessionContext().getWebDesktop();
      // The thread group is found by HTTP session id, so each session reads only its own clipboard
      // and not the JVM-wide system clipboard.
      ThreadGroup threadGroup = webDesktop.getThreadGroup(getSessionContext().getHttpSession().getId());
      AppContext appContext = ProxyToolkit.getAppContextByTheadGroup(threadGroup);
      final Clipboard clipboard =(Clipboard)appContext.get(Clipboard.class);
      // The widget id is passed as the requestor, and a null result means the clipboard is empty.
      Transferable t = clipboard.getContents(getId());
      if (t != null){
        data = t.getTransferData(DataFlavor.stringFlavor);
        if (data != null)
          content.append(data);
      }
    }catch (Throwable ignored){}
    // Any failure while reading yields an empty string, because nothing is appended before the
    // last step succeeds. Line breaks are URL-encoded so the text fits on one script line, for
    // example "a\r\nb" becomes "a%0d%0ab".
    return content.toString().replaceAll("\n","%0a").replaceAll("\r","%0d");
  }
  
  public String getClipboardText()
  {
    return clipboardText;
  }

  public void setClipboardText(String clipboardText)
  {
    this.clipboardText = clipboardText;
  }

  public void show(ActionEvent e)
  {
    setClipboardText(getSystemClipboardText());
    StringBuilder script  = new StringBuilder("dialogCreate");
      script.append("(").append("'").append(getId()).append("', ");
      // The clipboard text is escaped because it is placed inside a single-quoted JavaScript
      // literal.
      script.append("'").append(escapeJavaScript(getClipboardText())).append("');");
      Utilities.executeJavaScript(getSessionContext(), script.toString(), true);
  }

  // Escapes text for use inside a single-quoted JavaScript string literal
  private static String escapeJavaScript(String text)
  {
    if (text == null)
      return null;
    // Backslashes are doubled first so that the backslashes added before quotes are not doubled
    // again, for example it's becomes it\'s and a\b becomes a\\b.
    return text.replace("\\", "\\\\").replace("'", "\\'");
  }


}
