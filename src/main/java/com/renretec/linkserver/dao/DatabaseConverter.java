/*
 * Command-line tool that copies stored objects from the database of one server configuration into
 * the database of another. It starts one DaoFactory per configuration; only the target gets the
 * create-database flag. It then copies data-table rows, Data blocks, event rows and every
 * event-storage table known to the source, in that order, and shuts both factories down.
 * processObjects streams each table forward-only from the source session, merges each object into
 * the target session, saves it, and evicts the source copy.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.ClassPathHelper;
import com.renretec.linkserver.config.ConfigManager;
import com.renretec.linkserver.config.DefaultServerRuntimeConfig;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;

import java.io.File;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class DatabaseConverter
{

  public static void main(String[] args)
  {
    try
    {
      Log.start();

      // With fewer than two arguments, the usage line is printed and the process exits with status
      // 0.
      if (args.length < 2)
      {
        System.out.println("Usage: db_converter old_configuration.xml new_configuration.xml");
        System.exit(0);
      }

      String oldConfigPath = args[0];
      String newConfigPath = args[1];

      DatabaseConverter dc = new DatabaseConverter();

      dc.run(oldConfigPath, newConfigPath);

    } catch (Exception ex)
    {
      // Failures, including those inside run, are only printed, not rethrown.
      ex.printStackTrace();
    }
  }

  public void run(String oldConfigPath, String newConfigPath) throws Exception
  {
    ServerRuntimeConfig oldRuntimeConfig = new DefaultServerRuntimeConfig();

    // Jars in the home directory's lib folder are loaded before either configuration is read or
    // any factory starts.
    ClassPathHelper.loadJars(new File(oldRuntimeConfig.getHomeDirectory() + "lib/"));

    ServerConfig oldConfig = ConfigManager.load(oldConfigPath);
    ServerConfig newConfig = ConfigManager.load(newConfigPath);

    DaoFactory oldDF = new DaoFactory(oldRuntimeConfig, oldConfig);

    oldDF.getConfiguration().setProperty("hibernate.show_sql", "false");

    oldDF.start();

    // Fills the storage list that the loop below reads, so it must run after the source factory
    // has started.
    oldDF.getEventDao().fetchEventStorages();

    ServerRuntimeConfig newRuntimeConfig = new DefaultServerRuntimeConfig();
    newRuntimeConfig.setCommandLineCreateDatabase(true);

    DaoFactory newDF = new DaoFactory(newRuntimeConfig, newConfig);

    newDF.getConfiguration().setProperty("hibernate.show_sql", "false");

    newDF.start();

    // The flag selects merge and save by entity name. "Data" is passed as a plain class query and
    // saved without an entity name.
    processObjects(oldDF, newDF, "ag_properties", true);

    processObjects(oldDF, newDF, "Data", false);

    processObjects(oldDF, newDF, "ag_events", true);

    for (EventStorage st : oldDF.getEventDao().getStorages())
    {
      Logger.getLogger("ag.database").info("Processing event storage: " + st);

      processObjects(oldDF, newDF, st.getTable(), true);
    }

    oldDF.shutdown();
    newDF.shutdown();
  }

  private void processObjects(DaoFactory oldDF, DaoFactory newDF, String table, boolean entity) throws DaoException
  {
    Session session = oldDF.currentSession();

    // IGNORE keeps the copy out of the second-level cache, and FORWARD_ONLY lets rows be read one
    // at a time.
    ScrollableResults objects = session.createQuery("from " + table).setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.FORWARD_ONLY);

    while (objects.next())
    {
      Object cur = objects.get(0);

      Logger.getLogger("ag.database").info("Processing object: " + cur + " (" + cur.getClass().getSimpleName() + ")"
              + (entity ? " in " + table : ""));

      if (entity)
      {
        // merge returns the copy attached to the target session, and that copy is what gets saved.
        cur = newDF.currentSession().merge(table, cur);

        newDF.getGenericDao().saveOrUpdate(table, cur);
      } else
      {
        cur = newDF.currentSession().merge(cur);

        newDF.getGenericDao().saveOrUpdate(cur);
      }

      // Clear session

      session.evict(objects.get(0));
    }
  }

  /**
   * Only forwards to the DaoFactory constructor and adds no behavior.
   */
  public static class ConvertedDaoFactory extends DaoFactory
  {

    public ConvertedDaoFactory(ServerRuntimeConfig serverRuntimeConfig, ServerConfig config)
    {
      super(serverRuntimeConfig, config);
    }
  }
}
