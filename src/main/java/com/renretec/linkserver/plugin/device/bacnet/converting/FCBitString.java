/*
 * Represents a BACnet BitString, or a subclass of it, as a one-record table: the encoded fields
 * first, then one boolean field for each flag. formatFor finds the flags among the is-methods of
 * the value class, and toTable reads each flag through the bean property of the same name. toBean
 * passes the record to decodeFromRecord and does not read the flag fields itself.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.WordUtils;

public class FCBitString extends BacnetFormatConverter<BitString> {

  public static final FCBitString INSTANCE = new FCBitString();
  
  /**
   * getDeclaredMethods skips inherited methods and has no fixed order, so sorting by name keeps
   * the fields in the same order on every call.
   */
  protected static Collection methodsStartingWithIs(Class<? extends Encodable> clasz) {
    Collection methodsStartingWithIs = CollectionUtils.select(Arrays.asList(clasz.getDeclaredMethods()), new Predicate() {
        @Override
        public boolean evaluate(Object object) {
          return ((Method)object).getName().startsWith("is");
        }
      }); 
    
    Collections.sort(((List)methodsStartingWithIs), new Comparator<Method>() {
      @Override
      public int compare(Method method1, Method method2) {
        return method1.getName().compareTo(method2.getName());
      }
    });
    return methodsStartingWithIs;
  }
  
  public FCBitString() {
    super(BitString.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends BitString> valueClass, String name, String description) {
    TableFormat format = new TableFormat(1, 1);
    addEncodableFieldSet(format);
    for (Object method : methodsStartingWithIs(valueClass)) {
      // Drops the "is" and lowers the first letter, so a method named isInAlarm gives the field
      // inAlarm.
      String nameToCamelize = ((Method)method).getName().substring(2);
      String propName = nameToCamelize.substring(0, 1).toLowerCase() + nameToCamelize.substring(1);
      format.addField(FieldFormat.create(propName, 'B', desc(propName)));
    }
    return format;
  }

  @Override
  public DataTable toTable(BitString value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    
    // Starts at 2, which expects addEncodableFieldSet to have added exactly two fields ahead of
    // the flags.
    for (int i = 2; i < format.getFieldCount(); i++) {
      FieldFormat ff = format.getField(i);
      try {
        rec.setValue(ff.getName(), PropertyUtils.getProperty(value, ff.getName()));
      } catch (Exception e) {
        // Retries with the first letter capitalized, because the bean introspector keeps names
        // such as UTC upper-case: a method isUTC gives the field uTC but the property UTC. The
        // error thrown carries the first failure as its cause.
        try {
          rec.setValue(ff.getName(), PropertyUtils.getProperty(value, WordUtils.capitalize(ff.getName())));
        } catch (Exception e1) {
          throw new IllegalStateException("Can't get " + value.getClass().getSimpleName() + " property " + ff.getName(), e);
        }
      }
    }
    
    encodeToRecord(rec, value);
    return rec.wrap();
  }

  @Override
  public BitString toBean(DataTable table) {
    DataRecord rec = table.rec();
    return (BitString)decodeFromRecord(rec);
  }

}
