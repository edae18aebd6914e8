package com.renretec.linkserver.web;

import java.io.File;

public class WebUtils
{
  /**
   * The web server and the web sessions run their threads in this group, so stopping the web
   * server can interrupt them all.
   */
  public static final ThreadGroup WEB_THREAD_GROUP = new ThreadGroup("Web");

  public static final String WEB_DESKTOP_PATH = "/wd";
  
  /**
   * Directory names end with a slash because they are appended straight to the home path.
   */
  public static final String WEB_APPS_SUBDIR = "admin/";
  
  public static final String WEB_DESKTOP_MAIN_WEBAPP_FILENAME = "web-desktop.war";

  public static final String WEB_APP_DEFAULT_HOST = "localhost";
  public static final String WEB_ADMIN_WEBAPPS_SUBDIR = "web/";
  public static final String WEB_ADMIN_MAIN_WEBAPP_SUBDIR = "root/";
  public static final String WEB_ADMIN_SSL_PROTOCOL = "TLS";
  
  public static final String WEB_ADMIN_URL_SHEME = "https";
  
  public static final String AXIS_WEBAPP_FILENAME = "web-service.war";
  
  public static final String AXIS_PATH = "/ws";
  
  /**
   * The unpacked web desktop used instead of the war when the "web.desktop.debug" property is "1":
   * a sibling web-desktop folder of the working directory's parent.
   */
  public static String getDebugWebDesktopDocBase()
  {
    String dir = System.getProperty("user.dir");
    return new File(dir).getParent() + "/web-desktop/Tomcat/webapps/web-desktop/";
  }
}
