/*
 * Supplies Hibernate with property accessors for event entities whose mapped properties carry the
 * event-writer property prefix. For such a property, buildPropertyGetter strips the prefix and
 * returns a getter that reads the remaining field name from the record returned by the event
 * data's rec(). buildPropertySetter returns one shared setter that ignores values, so these
 * columns are written from events but nothing is put back into the Event when it is loaded. Every
 * other property falls through to the standard POJO accessors of PojoEntityTuplizer.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.data.Event;
import com.renretec.linkserver.plugin.persistence.sql.DatabaseEventWriter;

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

public class CustomEventTuplizer extends PojoEntityTuplizer {
  
  /**
   * Holds no state, so one instance serves every prefixed property of every entity that uses this
   * tuplizer.
   */
  private static final DoNothingSetter doNothingSetter = new DoNothingSetter();
  
  public CustomEventTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappedEntity) {
    super(entityMetamodel, mappedEntity);
  }

  protected Getter buildPropertyGetter(Property mappedProperty, PersistentClass mappedEntity) {
    if (mappedProperty.getName().startsWith(DatabaseEventWriter.PROPERTY_NAME_PREFIX)) {
      // Example: a property named with the prefix followed by temp yields the field name temp,
      // which is then looked up in the event's data record.
      String fieldName = mappedProperty.getName().substring(DatabaseEventWriter.PROPERTY_NAME_PREFIX.length());
      return new CustomGetter(fieldName);
    }

    return super.buildPropertyGetter(mappedProperty, mappedEntity);
  }

  protected Setter buildPropertySetter(Property mappedProperty, PersistentClass mappedEntity) {
    if (mappedProperty.getName().startsWith(DatabaseEventWriter.PROPERTY_NAME_PREFIX)) {
      return doNothingSetter;
    }

    return super.buildPropertySetter(mappedProperty, mappedEntity);
  }

  private static class CustomGetter implements Getter {

    private String fieldName;

    public CustomGetter(String fieldName) {
      this.fieldName = fieldName;
    }

    public Object get(Object owner) throws HibernateException {
      Event ev = (Event) owner;
      // The owner must be an Event; any other entity type fails the cast with ClassCastException.
      return ev.getData().rec().getValue(fieldName);
    }

    public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) throws HibernateException {
      return get(owner);
    }

    public Method getMethod() {
      return null;
    }

    public String getMethodName() {
      return null;
    }

    public Class getReturnType() {
      return String.class;
    }

    public Member getMember() {
      return null;
    }
  }

  private static class DoNothingSetter implements Setter {

    public Method getMethod() {
      return null;
    }

    public String getMethodName() {
      return null;
    }

    /**
     * Ignores the value, so the Event object receives nothing for prefixed columns when Hibernate
     * hydrates it.
     */
    public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
    }
  }
}
