/*
 * Carries the settings a page needs to embed an applet: the applet class in code, the server
 * address and port, login credentials, and which widget and default context to open. Everything
 * except code is set after construction. getFacelet points the renderer at the applet template.
 */
package com.renretec.web.controller;

import com.renretec.web.SessionContext;
import com.renretec.web.model.AbstractRenderable;

/**
 * A Java applet embedded in a frame: the applet class and the parameters it connects to the
 * server with (address, port, login, password, widget and its default context).
 */
public class Applet extends AbstractRenderable
{
  /**
   * Template the desktop renders for every applet.
   */
  public static final String FACELET = "applet-facelet.xhtml";
  
  private final String code;
  /**
   * Null until set; getTitle and getIcon return the stored values unchanged.
   */
  private String title;
  private String icon;
  private String server;
  /**
   * Zero until setPort is called.
   */
  private int port;
  private String login;
  private String password;
  private String widget;
  private String defaultContext;
  
  public Applet(SessionContext sessionContext, String code)
  {
    super(sessionContext);
    // The code is required: a null one throws at once, so getCode never returns null.
    if (code == null)
      throw new NullPointerException();
    this.code = code;
  }
  
  public String getCode()
  {
    return code;
  }
  
  @Override
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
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
  public String getFacelet()
  {
    return FACELET;
  }
  
  public String getServer()
  {
    return server;
  }
  
  public void setServer(String server)
  {
    this.server = server;
  }
  
  public int getPort()
  {
    return port;
  }
  
  public void setPort(int port)
  {
    this.port = port;
  }
  
  public String getLogin()
  {
    return login;
  }
  
  public void setLogin(String login)
  {
    this.login = login;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  public String getWidget()
  {
    return widget;
  }
  
  public void setWidget(String widget)
  {
    this.widget = widget;
  }
  
  public String getDefaultContext()
  {
    return defaultContext;
  }
  
  public void setDefaultContext(String defaultContext)
  {
    this.defaultContext = defaultContext;
  }
}
