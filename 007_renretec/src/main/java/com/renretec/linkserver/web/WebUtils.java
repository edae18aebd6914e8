package com.renretec.linkserver.web;

public class WebUtils
{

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
}
