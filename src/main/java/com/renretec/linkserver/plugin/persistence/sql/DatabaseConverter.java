/*
 * A command-line tool that copies stored data from the database described by one server
 * configuration into the database described by another. run opens a Hibernate DAO factory for each
 * configuration. It copies the properties table, then Data objects, then events, and then the
 * table of each event storage of the old database, and finally shuts down both factories.
 * processObjects streams each entity through a read-only, forward-only scroll and saves the
 * objects one at a time into the new factory. It evicts each object after saving and clears the
 * session at regular points, so memory use does not grow with the size of the table.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.ClassPathHelper;
import com.renretec.linkserver.config.ConfigManager;
import com.renretec.linkserver.config.DefaultServerRuntimeConfig;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDaoFactory;

import java.io.File;
import java.util.Collections;

import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class DatabaseConverter
{
    private static final int FETCH_SIZE = 100;
    
    public static void main(String args[])
    {
	try
	{
	    Log.start();
	    
	    // With fewer than two arguments it prints the usage line and exits with status 0; any
	    // arguments after the second are ignored.
	    if (args.length < 2)
	    {
		System.out.println("Usage: db_converter old_configuration.xml new_configuration.xml");
		System.exit(0);
	    }
	    
	    String oldConfigPath = args[0];
	    String newConfigPath = args[1];
	    
	    new DatabaseConverter().run(oldConfigPath, newConfigPath);
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
    }
    
    public void run(String oldConfigPath, String newConfigPath) throws Exception
    {
	ServerRuntimeConfig runtimeConfig = new DefaultServerRuntimeConfig();
        // The home directory is joined directly to "lib/", so it must already end with a path
        // separator for the jar directory to resolve.
        ClassPathHelper.loadJars(new File(runtimeConfig.getHomeDirectory() + "lib/"));
	
	ServerConfig oldConfig = ConfigManager.load(oldConfigPath);
	ServerConfig newConfig = ConfigManager.load(newConfigPath);
	
	HibernateDaoFactory oldFactory = new HibernateDaoFactory(null, runtimeConfig, oldConfig);
	oldFactory.getConfiguration().setProperty("hibernate.show_sql", "false");
	oldFactory.start();
	
	HibernateDaoFactory newFactory = createNewDaoFactory(newConfig);
	// The old database's event storage list is passed to the new factory's start before any rows
	// are copied into the storage tables.
	newFactory.start(oldFactory.getEventDao().fetchEventStorages());
	
	// Order of copying: properties, then Data, then events, then each storage table. Passing true
	// saves under the given entity name; Data is saved by its class alone.
	processObjects(oldFactory, newFactory, "ag_properties", true);
	processObjects(oldFactory, newFactory, "Data", false);
	processObjects(oldFactory, newFactory, "ag_events", true);
	
	for (EventStorage es : oldFactory.getEventDao().getStorages())
	{
	    Log.DATABASE.info("Processing event storage: " + es);
	    processObjects(oldFactory, newFactory, es.getTable(), true);
	}

        oldFactory.shutdown();
	newFactory.shutdown();
    }
    
    public HibernateDaoFactory createNewDaoFactory(ServerConfig newConfig)
    {
	ServerRuntimeConfig newRuntimeConfig = new DefaultServerRuntimeConfig();
	// Only the target runtime config gets the create-database flag; the source factory uses the
	// default runtime config.
	newRuntimeConfig.setCommandLineCreateDatabase(true);
	
	HibernateDaoFactory newFactory = new HibernateDaoFactory(null, newRuntimeConfig, newConfig);
	newFactory.getConfiguration().setProperty("hibernate.show_sql", "false");

	return newFactory;
    }
    
    private void processObjects(HibernateDaoFactory oldFactory, DaoFactory newFactory, String name, boolean entity) throws DaoException
    {
        Session oldSession = oldFactory.currentSession();

	// The HQL is simply "from " plus the entity name. Read-only, uncached results are scrolled
	// forward with a fetch size of FETCH_SIZE, so rows arrive in batches instead of all at once.
	ScrollableResults objects = oldSession.createQuery("from " + name).setReadOnly(true).setFetchSize(FETCH_SIZE).setCacheable(false).setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.FORWARD_ONLY);

        int readCount = 0;

        while (objects.next())
        {
            Object cur = objects.get(0);
            
            Log.DATABASE.info("Processing object: " + cur + " (" + cur.getClass().getSimpleName() + ")" + (entity ? " in " + name : ""));
            
            try
            {
                if (entity)
                    newFactory.getGenericDao().save(name, Collections.singletonList(cur));
                else                
                    newFactory.getGenericDao().save(Collections.singletonList(cur));
            }
            catch (DaoException e)
            {
                // A failed save is logged and skipped, and copying goes on with the next object,
                // so the target can end up missing rows without the run failing.
                Log.DATABASE.warn(e.getMessage(), e);
            }
            
            // Evicting each object keeps the old session from holding every object it has read.
            oldSession.evict(cur);
            
            readCount++;
            
            // Flushes and clears on every FETCH_SIZE-th object, that is after 100, 200 and so on,
            // which matches the fetch batch size.
            if (readCount % FETCH_SIZE == 0)
            {
        	oldSession.flush();
		oldSession.clear();
	    }
        }
	
	oldFactory.closeSession();
    }
}
