/*
 * A Hibernate POJO tuplizer for Event entities whose mapping is built at runtime. Any property
 * whose name starts with DatabaseEventWriter.PROPERTY_NAME_PREFIX has no bean accessor, so its
 * getter strips the prefix and reads the named field from the event's data record. Its setter is a
 * single shared no-op. All other properties, such as id, creation time, context, name and level,
 * get the standard accessors from PojoEntityTuplizer. The prefix test has to match the prefix
 * DatabaseEventWriter gives its properties, or those properties fall through to the default
 * accessors.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.aggregate.common.data.Event;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.PojoEntityTuplizer;

public class CustomEventTuplizer extends PojoEntityTuplizer
{
    public CustomEventTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappedEntity)
    {
	super(entityMetamodel, mappedEntity);
    }

    protected Getter buildPropertyGetter(Property mappedProperty, PersistentClass mappedEntity)
    {
	if (mappedProperty.getName().startsWith(DatabaseEventWriter.PROPERTY_NAME_PREFIX))
	{
	    // The mapping prefix is removed to get the record field name: with the prefix "ev_", the
	    // property "ev_temp" reads the field "temp".
	    String fieldName = mappedProperty.getName().substring(DatabaseEventWriter.PROPERTY_NAME_PREFIX.length());
	    return new CustomGetter(fieldName);
	}

	return super.buildPropertyGetter(mappedProperty, mappedEntity);
    }

    protected Setter buildPropertySetter(Property mappedProperty, PersistentClass mappedEntity)
    {
	if (mappedProperty.getName().startsWith(DatabaseEventWriter.PROPERTY_NAME_PREFIX))
	    return doNothingSetter;

	return super.buildPropertySetter(mappedProperty, mappedEntity);
    }

    private static class CustomGetter implements Getter
    {
	private final String fieldName;

	public CustomGetter(String fieldName)
	{
	    this.fieldName = fieldName;
	}

	public Object get(Object owner) throws HibernateException
	{
	    // The owner must be an Event whose data has a record; the mapping built in
	    // DatabaseEventWriter ensures each event has exactly one record.
	    Event ev = (Event) owner;
	    return ev.getData().rec().getValue(fieldName);
	}

	public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) throws HibernateException
	{
	    return get(owner);
	}

	public Method getMethod()
	{
	    return null;
	}

	public String getMethodName()
	{
	    return null;
	}

	public Class getReturnType()
	{
	    // Reports String as the type whatever the field's real type is; the Hibernate type is set
	    // by the mapping's SimpleValue.
	    return String.class;
	}

	public Member getMember()
	{
	    return null;
	}
    }

    private static class DoNothingSetter implements Setter
    {
	public Method getMethod()
	{
	    return null;
	}

	public String getMethodName()
	{
	    return null;
	}

	public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException
	{
	}
    }

    /**
     * Stateless, so one instance serves every record-backed property of every entity.
     */
    private static final DoNothingSetter doNothingSetter = new DoNothingSetter();
}
