/*
 * Supplies Hibernate with property accessors for persistent event entities whose mapped properties
 * start with key_. For those properties, the builders strip the prefix and return a getter and a
 * setter bound to the remaining name. These read and store the value through PersistentEvent's
 * getKey and setKey, so key values live in the event object's key storage instead of in bean
 * fields. Properties without the prefix use the standard POJO accessors from PojoEntityTuplizer.
 */
package com.renretec.linkserver.event;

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

public class EventTuplizer extends PojoEntityTuplizer {

  public EventTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappedEntity) {
    super(entityMetamodel, mappedEntity);
  }

  protected Getter buildPropertyGetter(Property property, PersistentClass mappedEntity) {
    if (property.getName().startsWith("key_")) {
      // Example: the property key_device maps to the key name device.
      String fieldName = property.getName().substring("key_".length());
      // A new getter is built per property, since each is bound to its own key name.
      return new CustomGetter(fieldName);
    }
    return super.buildPropertyGetter(property, mappedEntity);
  }

  protected Setter buildPropertySetter(Property property, PersistentClass mappedEntity) {
    if (property.getName().startsWith("key_")) {
      String fieldName = property.getName().substring("key_".length());
      return new CustomSetter(fieldName);
    }
    return super.buildPropertySetter(property, mappedEntity);
  }

  private static class CustomGetter implements Getter {

    private String fieldName;

    public CustomGetter(String fieldName) {
      this.fieldName = fieldName;
    }

    public Object get(Object owner) throws HibernateException {
      // The owner must be a PersistentEvent; other entity types fail the cast.
      PersistentEvent pdt = (PersistentEvent) owner;
      return pdt.getKey(fieldName);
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

  private static class CustomSetter implements Setter {

    private String fieldName;

    public CustomSetter(String fieldName) {
      this.fieldName = fieldName;
    }

    public Method getMethod() {
      return null;
    }

    public String getMethodName() {
      return null;
    }

    public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
      // Called when Hibernate hydrates a loaded entity, putting each key column's value back under
      // its key name.
      PersistentEvent pdt = (PersistentEvent) target;
      pdt.setKey(fieldName, value);
    }
  }
}
