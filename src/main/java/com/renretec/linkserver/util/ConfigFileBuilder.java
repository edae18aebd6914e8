/*
 * Command-line tool that builds a server configuration, optionally fills in database connection
 * settings, and saves it to the file named by the first argument. Any failure prints the stack
 * trace and exits with status 1. Failures include a missing path, a non-numeric or unknown type
 * argument, or an error while saving.
 */
package com.renretec.linkserver.util;

import com.renretec.linkserver.config.ConfigManager;
import com.renretec.linkserver.config.DefaultServerConfig;

public class ConfigFileBuilder
{
  public static final int TYPE_DEFAULT = 0;
  public static final int TYPE_MYSQL = 1;

  public static void main(String[] args)
  {
    try
    {
      String configFile = args[0];

      // The second argument is optional; without it only the description is set, and every other
      // setting keeps the value the new config starts with.
      int type = TYPE_DEFAULT;

      if (args.length > 1)
      {
        type = Integer.parseInt(args[1]);
      }

      DefaultServerConfig c = new DefaultServerConfig();

      c.setServerDescription("Server");

      // Type 1 fills driver, URL, credentials and dialect; e.g. a type argument of 2 reaches the
      // default branch and throws.
      switch (type)
      {
        case TYPE_DEFAULT:
        {
          break;
        }

        case TYPE_MYSQL:
        {
          c.setDatabaseDriver("com.mysql.jdbc.Driver");
          c.setDatabaseUrl("jdbc:mysql://localhost:3316/aggregate");
          c.setDatabaseUsername("root");
          c.setDatabasePassword("");
          c.setDatabaseSqlDialect("MySQL5InnoDBDialect");
          break;
        }

        default:
        {
          throw new IllegalStateException("Unknown type: " + type);
        }
      }

      ConfigManager.save(configFile, c);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.exit(1);
    }
  }
}
