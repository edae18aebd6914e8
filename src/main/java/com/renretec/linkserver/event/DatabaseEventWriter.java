/*
 * Persists events into a database table whose columns come from the configured event format. The
 * constructor rejects configurations without a fixed format, wraps the format in a TableFormat,
 * builds a Hibernate entity mapping through createEventMapping and registers it with the DAO
 * factory. write then hands each event to the event DAO under the configuration's name, which is
 * also the entity and table name. The mapping pairs five fixed columns with one prefixed column
 * per format field and routes access through CustomEventTuplizer, so the same Event class can back
 * tables of different shapes.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.config.EventWriterConfiguration;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.MappingHelper;
import com.renretec.linkserver.dao.PropertyMapping;

import org.apache.log4j.Logger;
import org.hibernate.EntityMode;
import org.hibernate.cfg.Mappings;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.persister.entity.SingleTableEntityPersister;

public class DatabaseEventWriter extends AbstractEventWriter {
  /**
   * The column and property prefixes are equal, so each field's column and property share a name;
   * the tuplizer relies on the property prefix to recognise these fields.
   */
  public static final String COLUMN_NAME_PREFIX = "ev_";
  public static final String PROPERTY_NAME_PREFIX = "ev_";

  public DatabaseEventWriter(EventWriterConfiguration configuration) throws ContextException {
    super(configuration);

    if (configuration.getFormat() == null) {
      throw new ContextException("Unable to use database event writer for events with dynamic format");
    }

    TableFormat rf = new TableFormat(configuration.getFormat(), new ClassicEncodingSettings(false));

    try {
      PersistentClass pc = createEventMapping(configuration.getName(), rf);
      LinkServer.getDaoFactory().addMapping(pc, true, true);
    } catch (DaoException ex) {
      throw new ContextException(ex);
    }
  }

  /**
   * Synchronized so concurrent callers on this writer save one event at a time; DAO failures
   * surface as EventHandlingException.
   */
  public synchronized void write(Event ev) throws EventHandlingException {
    try {
      LinkServer.getDaoFactory().getEventDao().save(getConfiguration().getName(), ev);
    } catch (DaoException ex) {
      throw new EventHandlingException(ex);
    }
  }

  /**
   * Holds no resources to release.
   */
  public void terminate() {
  }

  public PersistentClass createEventMapping(String entityName, TableFormat rf) throws DaoException {
    if (rf == null) {
      throw new DaoException("Cannot create mapping for event with dynamic format");
    } else if (rf.getMinRecords() != 1 || rf.getMaxRecords() != 1) {
      throw new DaoException("Cannot create mapping for event those data may contain more or less than one record");
    }

    Mappings mappings = LinkServer.getDaoFactory().getConfiguration().createMappings();

    // The table is named after the entity, which is the configuration name.
    Table table = mappings.addTable(null, null, entityName, null, false);

    RootClass pClass = new RootClass();
    pClass.setTable(table);
    pClass.setClassName(Event.class.getCanonicalName());
    pClass.setEntityName(entityName);
    pClass.setEntityPersisterClass(SingleTableEntityPersister.class);

    // Replaces the default POJO accessors, so prefixed properties are read from the event's data
    // table rather than from Event bean getters.
    pClass.addTuplizer(EntityMode.POJO, CustomEventTuplizer.class.getCanonicalName());

    PropertyMapping id = MappingHelper.createPropertyMapping(mappings, table, "ag_id", "id", "long");
    pClass.setIdentifierProperty(id.getProperty());

    PropertyMapping timestamp = MappingHelper.createPropertyMapping(mappings, table, "ag_datetime", "creationtime", "timestamp");
    pClass.addProperty(timestamp.getProperty());

    PropertyMapping context = MappingHelper.createPropertyMapping(mappings, table, "ag_context", "context", "string");
    pClass.addProperty(context.getProperty());

    PropertyMapping name = MappingHelper.createPropertyMapping(mappings, table, "ag_event", "name", "string");
    pClass.addProperty(name.getProperty());

    PropertyMapping level = MappingHelper.createPropertyMapping(mappings, table, "ag_level", "level", "integer");
    pClass.addProperty(level.getProperty());

    for (FieldFormat ff : rf) {
      String hibernateType = MappingHelper.getHibernateTypeName(ff);

      if (hibernateType == null) {
        // A field with no matching Hibernate type is skipped with a warning instead of failing the
        // whole mapping.
        Logger.getLogger("ag.database").warn("No hibernate type was created for " + ff.encode());
      } else {
        String columnName = DatabaseEventWriter.COLUMN_NAME_PREFIX + ff.getName();
        // Example: a field named temp becomes column ev_temp and property ev_temp.
        String propertyName = DatabaseEventWriter.PROPERTY_NAME_PREFIX + ff.getName();

        PropertyMapping mapping = MappingHelper.createPropertyMapping(mappings, table, columnName, propertyName, hibernateType, null, null, ff);

        pClass.addProperty(mapping.getProperty());
      }
    }

    // Explicitly indicate `id` column as primary key and set up an identifier value.

    PrimaryKey pk = new PrimaryKey();
    pk.setName("id");
    pk.addColumn(id.getColumn());
    pk.setTable(table);

    table.setPrimaryKey(pk);

    SimpleValue sv = new SimpleValue(mappings, table);
    sv.addColumn(id.getColumn());
    sv.setTypeName("long");
    sv.setTable(table);

    table.setIdentifierValue(sv);

    pClass.setIdentifier(sv);

    return pClass;
  }
}
