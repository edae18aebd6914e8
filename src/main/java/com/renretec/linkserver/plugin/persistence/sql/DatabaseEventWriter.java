/*
 * Persists events of one fixed format as rows of their own table, one table per writer
 * configuration. The constructor rejects configurations that have no format. It parses the format,
 * builds a Hibernate class mapping named after the writer, and registers that mapping with the
 * given DAO factory. write then saves each event under that same name. The mapping has five fixed
 * columns (id, time, context, event name, level) plus one column per data field whose type
 * MappingHelper can translate. Data fields are read through CustomEventTuplizer, which recognises
 * them by PROPERTY_NAME_PREFIX.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultEventWriterConfiguration;
import com.renretec.aggregate.common.event.EventWriterConfiguration;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.event.AbstractEventWriter;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDaoFactory;

import java.util.Collections;

import org.hibernate.EntityMode;
import org.hibernate.cfg.Mappings;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.persister.entity.SingleTableEntityPersister;

public class DatabaseEventWriter extends AbstractEventWriter
{
    /**
     * Column and property prefixes are kept apart but are equal: a field "temp" becomes column
     * ev_temp and property ev_temp. CustomEventTuplizer strips the property prefix to find the
     * record field.
     */
    public static final String COLUMN_NAME_PREFIX = "ev_";
    public static final String PROPERTY_NAME_PREFIX = "ev_";
    private final HibernateDaoFactory daoFactory;
    
    public DatabaseEventWriter(EventWriterConfiguration configuration, HibernateDaoFactory daoFactory) throws DaoException
    {
	super(configuration);

	this.daoFactory = daoFactory;

	// Dynamic-format events cannot be written, because the table columns are built from a fixed
	// format.
	// The server's writer configuration holds the format
	String format = configuration.getFormat();
	if (format == null)
	    throw new DaoException("Unable to use database event writer for events with dynamic format");
	
	TableFormat rf = new TableFormat(format, new ClassicEncodingSettings(false));
	PersistentClass pc = createEventMapping(configuration.getName(), rf);
	daoFactory.addMapping(pc, true);
    }
    
    /**
     * Synchronized so concurrent writes are serialized. It saves through the server-wide DAO
     * factory, using the configuration name as entity name, which has to equal the entity
     * registered in the constructor.
     */
    public synchronized void write(Event ev) throws EventHandlingException
    {
	try
	{
	    Server.getDaoFactory().getGenericDao().save(getConfiguration().getName(), Collections.singletonList(ev));
	}
	catch (DaoException ex)
	{
	    throw new EventHandlingException(ex);
	}
    }
    
    public void terminate()
    {
    }
    
    public PersistentClass createEventMapping(String entityName, TableFormat rf) throws DaoException
    {
	if (rf == null)
	    throw new DaoException("Cannot create mapping for event with dynamic format");
		
	// Each event is stored as one row, and CustomEventTuplizer reads the single record, so a
	// format with min 0 or max 2 records is rejected.
	if ((rf.getMinRecords() != 1) || (rf.getMaxRecords() != 1))
	    throw new DaoException("Cannot create mapping for event those data may contain more or less than one record");
		
	Mappings mappings = daoFactory.getConfiguration().createMappings();
	Table table = mappings.addTable(null, null, entityName, null, false);
	RootClass pClass = new RootClass();
	pClass.setTable(table);
	// The entity keeps Event as its Java class but uses CustomEventTuplizer, because the ev_
	// properties have no getters on Event.
	pClass.setClassName(Event.class.getCanonicalName());
	pClass.setEntityName(entityName);
	pClass.setJpaEntityName(entityName);
	pClass.setEntityPersisterClass(SingleTableEntityPersister.class);
	pClass.addTuplizer(EntityMode.POJO, CustomEventTuplizer.class.getCanonicalName());
		
	// Id mapping

	PropertyMapping id = MappingHelper.createPropertyMapping(mappings, table, "ag_id", "id", "long");
	pClass.setIdentifierProperty(id.getProperty());

	// Timestamp mapping

	PropertyMapping timestamp = MappingHelper.createPropertyMapping(mappings, table, "ag_datetime", "creationtime", "timestamp");
	pClass.addProperty(timestamp.getProperty());

	// Event source mapping

	PropertyMapping context = MappingHelper.createPropertyMapping(mappings, table, "ag_context", "context", "string");
	pClass.addProperty(context.getProperty());

	PropertyMapping name = MappingHelper.createPropertyMapping(mappings, table, "ag_event", "name", "string");
	pClass.addProperty(name.getProperty());

	// Level mapping

	PropertyMapping level = MappingHelper.createPropertyMapping(mappings, table, "ag_level", "level", "integer");
	pClass.addProperty(level.getProperty());

	// Data fields

	for (FieldFormat ff : rf)
	{
	    // Fields whose type code has no Hibernate type are skipped with a warning, so no column is
	    // created for them and their values are not stored.
	    String hibernateType = MappingHelper.getHibernateTypeName(ff);

	    if (hibernateType == null)
	    {
		Log.DATABASE.warn("No hibernate type was created for " + ff.encode());
		continue;
	    }

	    String columnName = COLUMN_NAME_PREFIX + ff.getName();
	    String propertyName = PROPERTY_NAME_PREFIX + ff.getName();

	    // Passing the FieldFormat makes the column's nullability follow the field's own nullable
	    // flag.
	    PropertyMapping mapping = MappingHelper.createPropertyMapping(mappings, table, columnName, propertyName, hibernateType, null, null, ff);
	    pClass.addProperty(mapping.getProperty());
	}

	// The primary key reuses the ag_id column created for the identifier property above.
	PrimaryKey pk = new PrimaryKey();
	pk.setName("id");
	pk.addColumn(id.getColumn());
	pk.setTable(table);
	table.setPrimaryKey(pk);

	// A separate SimpleValue over the same ag_id column acts as both the table's identifier value
	// and the class identifier, with type long to match the id property.
	SimpleValue sv = new SimpleValue(mappings, table);
	sv.addColumn(id.getColumn());
	sv.setTypeName("long");
	sv.setTable(table);
	table.setIdentifierValue(sv);
	pClass.setIdentifier(sv);

	return pClass;
    }
}
