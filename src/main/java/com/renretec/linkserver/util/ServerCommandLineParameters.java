/*
 * Holds the server's command-line options, which JCommander binds into the annotated fields. A
 * field keeps its Java default, false or null, when its flag is absent. The visible options take
 * their help text from descriptionKey entries. The -r and -d options carry fixed descriptions and
 * are hidden from usage output.
 */
package com.renretec.linkserver.util;

import com.beust.jcommander.Parameter;

import java.util.List;

public class ServerCommandLineParameters
{
  @Parameter(names = "-a", descriptionKey = "clpSafeMode")
  private boolean safeMode;
  
  @Parameter(names = "-c", descriptionKey = "clpCreateDb")
  private boolean createDatabase;
  
  /**
   * The -e, -f, -o and -s options each take one string argument.
   */
  @Parameter(names = "-e", descriptionKey = "clpScript")
  private String script;
  
  @Parameter(names = "-f", descriptionKey = "clpConfigFile")
  private String config;
  
  @Parameter(names = "-h", descriptionKey = "clpShowUsage")
  private boolean showUsage;
  
  @Parameter(names = "-o", descriptionKey = "clpHomeDirectory")
  private String homeDirectory;
  
  /**
   * With arity 2, -p takes the next two arguments, so "-p user pass" gives a list of two elements
   * in that order.
   */
  @Parameter(names = "-p", descriptionKey = "clpUserPassword", arity = 2)
  private List<String> userPassword;
  
  @Parameter(names = "-s", descriptionKey = "clpSqlScript")
  private String sqlScript;
  
  @Parameter(names = "-u", descriptionKey = "clpUpdateDb")
  private boolean updateDatabase;
  
  @Parameter(names = "-r", description = "Service Mode", hidden = true)
  private boolean serviceMode;
  
  @Parameter(names = "-d", description = "Debug", hidden = true)
  private boolean debug;
  
  public boolean isSafeMode()
  {
    return safeMode;
  }
  
  public boolean isCreateDatabase()
  {
    return createDatabase;
  }
  
  public String getScript()
  {
    return script;
  }
  
  public String getConfig()
  {
    return config;
  }
  
  public boolean isShowUsage()
  {
    return showUsage;
  }
  
  public String getHomeDirectory()
  {
    return homeDirectory;
  }
  
  /**
   * Returns null when -p was not given.
   */
  public List<String> getUserPassword()
  {
    return userPassword;
  }
  
  public String getSqlScript()
  {
    return sqlScript;
  }
  
  public boolean isUpdateDatabase()
  {
    return updateDatabase;
  }
  
  public boolean isServiceMode()
  {
    return serviceMode;
  }
  
  public boolean isDebug()
  {
    return debug;
  }
}
