/*
 * A Hibernate POJO tuplizer for PersistentEvent entities. Any property named with the "key_"
 * prefix is mapped to an entry of the event's key store: the getter and the setter strip the
 * prefix and call getKey or setKey with the remaining name. All other properties use the default
 * accessors from PojoEntityTuplizer. Unlike CustomEventTuplizer, values are written back as well
 * as read, so a loaded entity gets its key values restored.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.aggregate.common.data.PersistentEvent;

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

public class EventTuplizer extends PojoEntityTuplizer
{
	public EventTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappedEntity)
	{
		super(entityMetamodel, mappedEntity);
	}
	
	/**
	 * Returns custom getter
	 */
	protected Getter buildPropertyGetter(Property property, PersistentClass mappedEntity)
	{
		// "key_" is 4 characters, so the property "key_device" reads the key "device".
		if (property.getName().startsWith("key_"))
		{
			String fieldName = property.getName().substring("key_".length());
			return new CustomGetter(fieldName);
		}
		
		return super.buildPropertyGetter(property, mappedEntity);
	}
	
	/**
	 * Returns custom setter
	 */
	protected Setter buildPropertySetter(Property property, PersistentClass mappedEntity)
	{
		// The name is stripped the same way as in the getter, so both read and write the same key.
		if (property.getName().startsWith("key_"))
		{
			String fieldName = property.getName().substring("key_".length());
			return new CustomSetter(fieldName);
		}
		
		return super.buildPropertySetter(property, mappedEntity);
	}
	
	/**
	 * Custom getter
	 */
	private static class CustomGetter implements Getter 
	{
		private final String fieldName;
		
		public CustomGetter(String fieldName)
		{
			this.fieldName = fieldName;
		}

		public Object get(Object owner) throws HibernateException
		{
			// The owner must be a PersistentEvent; any other entity class would throw
			// ClassCastException here.
			PersistentEvent pdt = (PersistentEvent) owner;
			return pdt.getKey(fieldName);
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
			// Reports String as the type whatever the key value is; the column type comes from the
			// mapping.
			return String.class;
		}

		public Member getMember()
		{
			return null;
		}
	}
	
	/**
	 * Custom setter
	 */
	private static class CustomSetter implements Setter 
	{
		private final String fieldName;
		
		public CustomSetter(String fieldName)
		{
			this.fieldName = fieldName;
		}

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
			PersistentEvent pdt = (PersistentEvent) target;
			// The value from the result set is stored as it is, with no conversion.
			pdt.setKey(fieldName, value);
		}
	}
}
