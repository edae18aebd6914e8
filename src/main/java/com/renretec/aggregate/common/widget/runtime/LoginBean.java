/*
 * Holds the server address, port, credentials, widget path, default context path and full-screen
 * flag used to launch a widget. Values arrive in one of three ways: from a DataRecord shaped by
 * FORMAT, from the seven-argument constructor, or from the command line. On the command line,
 * JCommander fills the positional list and the -c, -f and -h options. fillMainParameters must then
 * be called to copy the five positional values into their fields, because those fields carry no
 * annotation of their own.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.beust.jcommander.Parameter;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.List;

/**
 * Login parameters passed to the widget viewer application.
 * <p>
 * Fields are annotated for parsing command line arguments with JCommander.
 */
public class LoginBean extends AggreGateBean
{
  /**
   * These field names match the names of the Java fields below.
   */
  private static final String F_ADDRESS = "address";
  private static final String F_PORT = "port";
  private static final String F_USERNAME = "username";
  private static final String F_PASSWORD = "password";
  private static final String F_WIDGET_PATH = "widgetPath";
  private static final String F_DEFAULT_CONTEXT_PATH = "defaultContextPath";
  private static final String F_FULLSCREEN = "fullScreen";
  
  /**
   * The format allows exactly one record; the static block adds the seven field descriptors. The
   * A= value in the port descriptor, 6460, matches the default named in the usage text.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField("<" + F_ADDRESS + "><S><A=localhost><D=" + Pres.get().getString("stIpOrHostName") + ">");
    FORMAT.addField("<" + F_PORT + "><I><A=6460><D=" + Pres.get().getString("stPortNumber") + ">");
    FORMAT.addField("<" + F_USERNAME + "><S><D=" + Cres.get().getString("username") + "><H=" + Pres.get().getString("stDefaultLogin") + ">");
    FORMAT.addField("<" + F_PASSWORD + "><S><D=" + Cres.get().getString("password") + "><H=" + Pres.get().getString("stDefaultPassword") + "><E=" + "password" + ">");
    FORMAT.addField("<" + F_WIDGET_PATH + "><S><D=" + Pres.get().getString("widgetPath") + ">");
    FORMAT.addField("<" + F_DEFAULT_CONTEXT_PATH + "><S><F=N><A=><D=" + Pres.get().getString("defaultContextPath") + ">");
    FORMAT.addField("<" + F_FULLSCREEN + "><B><D=" + Pres.get().getString("fullScreen")  + ">");
  }
  
  /**
   * JCommander collects every positional argument here, in order. fillMainParameters reads them as
   * address, port, username, password and widget path.
   */
  @Parameter(description = "[server_address server_port username password widget_context_path]\n" +
                            "    server_address - is IP or host name of the Server (e.g. 'localhost');\n" +
                            "    server_port - is the Server port accepting client connections (6460 by default);\n" +
                            "    username - is the name of Server user account to use for logging in to the server;\n" +
                            "    password - is the Server user account password;\n" +
                            "    widget_context_path - is full path of context of the widget to be launched (e.g. 'users.admin.widgets.myCustomWidget').")
  private List<String> parameters;
  /**
   * These five fields are filled only by fillMainParameters, the setters or the seven-argument
   * constructor.
   */
  private String address;
  private Integer port;
  private String username;
  private String password;
  private String widgetPath;
  
  @Parameter(names =
  { "-c" }, description = "Specifies full path of the default context that will be used during widget operation, e.g. 'users.admin.devices.myDevice'. This parameter is relevant only for relative widgets.")
  private String defaultContextPath;
  
  @Parameter(names =
  { "-f" }, description = "Expand widget to full screen.")
  private Boolean fullScreen;
  
  @Parameter(names =
  { "-h" }, description = "Shows this help information.")
  private Boolean showUsage;
  
  public LoginBean()
  {
    super(FORMAT);
  }
  
  public LoginBean(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public LoginBean(String address, int port, String username, String password, String widgetPath, String defaultContextPath, Boolean fullScreen)
  {
    // Runs the no-argument constructor first so the bean is bound to FORMAT before the fields are
    // assigned; port is boxed into an Integer.
    this();
    
    this.address = address;
    this.port = port;
    this.username = username;
    this.password = password;
    this.widgetPath = widgetPath;
    this.defaultContextPath = defaultContextPath;
    this.fullScreen = fullScreen;
  }
  
  public void fillMainParameters()
  {
    try
    {
      // Fields are assigned one by one until the first failure. For example, "host 6460 admin"
      // sets address, port and username, then get(3) throws, leaving password and widgetPath as
      // they were. With "host abc ..." only address is set, because parseInt fails. If no
      // positional arguments were given, parameters is null and nothing is set.
      int i = 0;
      
      this.address = parameters.get(i++);
      this.port = Integer.parseInt(parameters.get(i++));
      this.username = parameters.get(i++);
      this.password = parameters.get(i++);
      this.widgetPath = parameters.get(i);
    }
    catch (Exception e)
    {
      // Missing or invalid parameters leave the remaining fields unset
    }
  }
  
  
  public String getAddress()
  {
    return address;
  }
  
  
  public void setAddress(String address)
  {
    this.address = address;
  }
  
  
  public Integer getPort()
  {
    return port;
  }
  
  
  public void setPort(Integer port)
  {
    this.port = port;
  }
  
  
  public String getUsername()
  {
    return username;
  }
  
  
  public void setUsername(String username)
  {
    this.username = username;
  }
  
  
  public String getPassword()
  {
    return password;
  }
  
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  
  public String getWidgetPath()
  {
    return widgetPath;
  }
  
  
  public void setWidgetPath(String widgetPath)
  {
    this.widgetPath = widgetPath;
  }
  
  
  public String getDefaultContextPath()
  {
    return defaultContextPath;
  }
  
  
  public void setDefaultContextPath(String defaultContextPath)
  {
    this.defaultContextPath = defaultContextPath;
  }
  
  
  public Boolean getFullScreen()
  {
    return fullScreen;
  }
  
  
  public void setFullScreen(Boolean fullScreen)
  {
    this.fullScreen = fullScreen;
  }
  
  /**
   * Returns null, not false, when -h was not given.
   */
  public Boolean isShowUsage()
  {
    return showUsage;
  }
}
