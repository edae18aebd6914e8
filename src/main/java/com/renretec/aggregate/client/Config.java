/*
 * Holds the client's home directory, defaulting to the JVM working directory, and persists the
 * last login name in per-user Java Preferences under this class's package node.
 */
package com.renretec.aggregate.client;

import java.io.File;
import java.util.prefs.Preferences;

public class Config
{
  private static final String LAST_USERNAME_PREFERENCE = "lastUsername";

  private String homeDirectory;

  public Config()
  {
    setHomeDirectory(System.getProperty("user.dir"));
  }



  public void setHomeDirectory(String homeDirectory)
  {
    this.homeDirectory = homeDirectory;
    // Ensures a trailing separator so later concatenation forms a path; e.g. "/opt/app" becomes
    // "/opt/app/" on Unix. A null argument throws NullPointerException here.
    if (!this.homeDirectory.endsWith("/") && !this.homeDirectory.endsWith("\\"))
    {
      this.homeDirectory += File.separator;
    }
  }

  public String getHomeDirectory()
  {
    return homeDirectory;
  }

  private static Preferences getUserPrefs()
  {
    return Preferences.userNodeForPackage(Config.class);
  }

  public void setLastUsername(String lastUsername)
  {
    getUserPrefs().put(LAST_USERNAME_PREFERENCE, lastUsername);
  }

  public String getLastUsername()
  {
    // Returns an empty string when no name has been saved yet.
    return getUserPrefs().get(LAST_USERNAME_PREFERENCE, "");
  }
}
