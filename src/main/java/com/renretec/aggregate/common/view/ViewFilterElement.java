/*
 * Models a filter as a tree: an element is either a condition or a group whose nested list holds
 * child elements. addNested turns any element into a group. The static block fills OPERATIONS, a
 * read-only map from operation code to localized title. It also builds FORMAT, whose type, logical
 * and operation fields take their selection values from the constants and that map. toDataTable
 * serializes the tree recursively, and each group's children become a nested table of the same
 * FORMAT.
 */
package com.renretec.aggregate.common.view;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One element of a view filter: a condition on a column (an operation and a value), or a group of
 * nested elements; each joins the previous ones with AND or OR.
 */
public class ViewFilterElement
{
  public static final int TYPE_CONDITION = 0;
  public static final int TYPE_GROUP = 1;
  
  public static final int LOGICAL_AND = 1;
  public static final int LOGICAL_OR = 2;
  
  public static final Map<String, String> OPERATIONS;
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    // A LinkedHashMap keeps the codes in the listed order, which becomes the order of the
    // operation field's choices.
    Map<String, String> ops = new LinkedHashMap<String, String>();
    for (String op : new String[] { "EQUALS", "DOES_NOT_EQUAL", "IS_NULL", "IS_NOT_NULL", "CONTAINS", "DOES_NOT_CONTAIN", "STARTS_WITH", "ENDS_WITH", "IS_GREATER_THAN",
        "IS_GREATER_OR_EQUAL_THAN", "IS_LESS_THAN", "IS_LESS_OR_EQUAL_THAN", "LAST_X_MONTHS", "NEXT_X_MONTHS", "LAST_X_YEARS", "NEXT_X_YEARS" })
    {
      // Each title is read under the key viewOp followed by the code.
      ops.put(op, Cres.get().getString("viewOp" + op));
    }
    // Read-only, so the map cannot drift from the choices already copied into FORMAT.
    OPERATIONS = Collections.unmodifiableMap(ops);
    
    FieldFormat type = FieldFormat.create("<type><I><A=" + TYPE_CONDITION + "><D=" + Cres.get().getString("type") + ">");
    type.addSelectionValue(TYPE_CONDITION, Cres.get().getString("condition"));
    type.addSelectionValue(TYPE_GROUP, Cres.get().getString("group"));
    FORMAT.addField(type);
    
    FieldFormat logical = FieldFormat.create("<logical><I><A=" + LOGICAL_AND + "><D=" + Cres.get().getString("viewLogical") + ">");
    logical.addSelectionValue(LOGICAL_AND, "AND");
    logical.addSelectionValue(LOGICAL_OR, "OR");
    FORMAT.addField(logical);
    
    FORMAT.addField("<column><S><F=N><D=" + Cres.get().getString("column") + ">");
    
    FieldFormat operation = FieldFormat.create("<operation><S><F=N><D=" + Cres.get().getString("viewOperation") + ">");
    for (Map.Entry<String, String> op : OPERATIONS.entrySet())
    {
      operation.addSelectionValue(op.getKey(), op.getValue());
    }
    FORMAT.addField(operation);
    
    FORMAT.addField("<value><S><F=N><D=" + Cres.get().getString("value") + ">");
    FORMAT.addField("<nested><T><F=N><D=" + Cres.get().getString("viewNested") + ">");
    // toDataRecord never sets storage or table, so they keep their record defaults.
    FORMAT.addField("<storage><S><F=NH>");
    FORMAT.addField("<table><S><F=NH>");
  }
  
  /**
   * A fresh element is a condition joined to the ones before it with AND.
   */
  private int type = TYPE_CONDITION;
  private int logical = LOGICAL_AND;
  private String column;
  private String operation;
  private String value;
  /**
   * getNested returns this list itself: elements added through it join the group but do not switch
   * type to TYPE_GROUP.
   */
  private final List<ViewFilterElement> nested = new LinkedList<ViewFilterElement>();
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setLogical(int logical)
  {
    this.logical = logical;
  }
  
  public int getLogical()
  {
    return logical;
  }
  
  public void setColumn(String column)
  {
    this.column = column;
  }
  
  public String getColumn()
  {
    return column;
  }
  
  public void setOperation(String operation)
  {
    this.operation = operation;
  }
  
  public String getOperation()
  {
    return operation;
  }
  
  public void setValue(String value)
  {
    this.value = value;
  }
  
  public String getValue()
  {
    return value;
  }
  
  /**
   * Adds an element to this one's group, making it a group.
   */
  public void addNested(ViewFilterElement element)
  {
    nested.add(element);
    // Set on every add, so a condition that gets a child becomes a group while keeping its column,
    // operation and value, which toDataRecord still writes.
    type = TYPE_GROUP;
  }
  
  public List<ViewFilterElement> getNested()
  {
    return nested;
  }
  
  /**
   * This element as a one-record table of FORMAT, its nested elements in the nested field.
   */
  public DataTable toDataTable()
  {
    DataTable res = new SimpleDataTable(FORMAT);
    res.addRecord(toDataRecord());
    return res;
  }
  
  private DataRecord toDataRecord()
  {
    DataRecord rec = new DataRecord(FORMAT);
    rec.setValue("type", type);
    rec.setValue("logical", logical);
    rec.setValue("column", column);
    rec.setValue("operation", operation);
    rec.setValue("value", value);
    
    // An empty group writes no nested table, so its nested field keeps the record default.
    if (!nested.isEmpty())
    {
      DataTable table = new SimpleDataTable(FORMAT);
      for (ViewFilterElement element : nested)
      {
        // Recursion: each child becomes one record and its own children a deeper table, so an
        // element must not be nested inside itself.
        table.addRecord(element.toDataRecord());
      }
      rec.setValue("nested", table);
    }
    
    return rec;
  }
}
