/*
 * Registers a mapping added at run time with a session factory that is already built, doing by
 * hand what building the factory does. The steps are: create the identifier generator for a root
 * class, create the entity persister, and put both into the factory's maps under the entity name.
 * Then record the name as a query import and finish the persister. Two of these maps are private
 * fields of SessionFactoryImpl, reached through reflection by getMap.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDaoFactory;

import java.lang.reflect.Field;
import java.util.Map;

import org.hibernate.cfg.Settings;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.spi.PersisterFactory;

/**
 * Adds an entity mapped at run time (an event storage) to the running session factory, as building the factory does
 * for the mappings it starts with: its identifier generator, its persister, its metadata and its name for queries.
 */
public class SessionHelper
{
  /**
   * Synchronized on the class so that two concurrent additions never interleave their writes to
   * the factory's shared maps.
   */
  public static synchronized void updateSessionFactory(HibernateDaoFactory factory, PersistentClass pc) throws DaoException
  {
    SessionFactoryImpl sf = factory.getSessionFactory();
    
    if (sf == null)
    {
      // The mapping is in the configuration and joins the session factory when it is built
      return;
    }
    
    String entityName = pc.getEntityName();
    
    try
    {
      Settings settings = sf.getSettings();
      
      // Only a root class mapping gets an identifier generator of its own here. Other mappings
      // skip this step.
      if (pc instanceof RootClass)
      {
        IdentifierGenerator generator = pc.getIdentifier().createIdentifierGenerator(factory.getConfiguration().getIdentifierGeneratorFactory(), sf.getDialect(), settings.getDefaultCatalogName(), settings.getDefaultSchemaName(), (RootClass) pc);
        SessionHelper.<IdentifierGenerator> getMap(sf, "identifierGenerators").put(entityName, generator);
      }
      
      // The persister is created with no cache access strategies, using the factory as both the
      // factory and the mapping source.
      EntityPersister persister = sf.getServiceRegistry().getService(PersisterFactory.class).createEntityPersister(pc, null, null, sf, sf);
      
      sf.getEntityPersisters().put(entityName, persister);
      sf.getAllClassMetadata().put(entityName, persister.getClassMetadata());
      // Mapping the entity name to itself lets queries name the entity directly, like the imports
      // the factory builds at start.
      SessionHelper.<String> getMap(sf, "imports").put(entityName, entityName);
      
      // Both calls come after the persister is in the factory's maps, so lookups made while it
      // finishes find it.
      persister.generateEntityDefinition();
      persister.postInstantiate();
    }
    catch (Exception ex)
    {
      Log.DATABASE.error("Error adding mapping '" + entityName + "' to session factory", ex);
      // Any failure, including a reflection failure, is logged and rethrown as a DaoException
      // carrying the same message.
      throw new DaoException(ex.getMessage(), ex);
    }
  }
  
  @SuppressWarnings("unchecked")
  private static <T> Map<String, T> getMap(SessionFactoryImpl sf, String name) throws ReflectiveOperationException
  {
    // Throws NoSuchFieldException when SessionFactoryImpl has no field of that name.
    // updateSessionFactory catches it and wraps it.
    Field f = SessionFactoryImpl.class.getDeclaredField(name);
    f.setAccessible(true);
    // Returns the factory's own map rather than a copy, so a put changes the running factory.
    return (Map<String, T>) f.get(sf);
  }
}
