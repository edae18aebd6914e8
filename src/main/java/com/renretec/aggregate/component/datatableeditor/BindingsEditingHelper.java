/*
 * Converts between a table format's bindings and an editable two-column table of target and
 * expression strings. A static template format defines the two columns with reorderable rows. Each
 * builder works on a clone of it and fills the target column's selection values from the source
 * table's fields. createBindingsList and createBindingFromRecord do the reverse, rebuilding
 * Binding objects from the two string fields of each row.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedList;
import java.util.List;

public class BindingsEditingHelper
{
  public static final String FIELD_EXPRESSION = "expression";
  public static final String FIELD_TARGET = "target";

  private static TableFormat BINDINGS_FORMAT = new TableFormat();

  static
  {
    BINDINGS_FORMAT.setReorderable(true);
    FieldFormat targF = FieldFormat.create(FIELD_TARGET, 'S');
    targF.setDescription(Cres.get().getString("target"));
    targF.setExtendableSelectionValues(true);
    BINDINGS_FORMAT.addField(targF);
    FieldFormat exprF = FieldFormat.create(FIELD_EXPRESSION, 'S');
    exprF.setDescription(Cres.get().getString("expression"));
    exprF.setEditor("expression");
    BINDINGS_FORMAT.addField(exprF);
  }

  public static DataTable createBindingsTable(DataTable source)
  {
    TableFormat format = BINDINGS_FORMAT.clone();

    for (FieldFormat ff : source.getFormat())
    {
      // Hidden fields are not offered as targets in this variant.
      if (ff.isHidden())
        continue;

      // The stored value is the field name, shown with the field's detailed string.
      format.getField(FIELD_TARGET).addSelectionValue(ff.getName(),
              ff.toDetailedString());
    }

    DataTable bindings = new DataTable(format);

    // One row per binding, in the format's order: reference image first, then expression text.
    for (Binding binding : source.getFormat().getBindings())
    {
      bindings.addRecord(new Object[]{
                binding.getReference().getImage(),
                binding.getExpression().getText()
              });
    }
    return bindings;
  }

  public static List<Binding> createBindingsList(DataTable source)
  {
    List<Binding> bindings = new LinkedList<Binding>();
    // Bindings are returned in row order, so reordering rows in the editor changes the list order.
    for (DataRecord rec : source)
    {
      Binding binding = new Binding(rec.getString(FIELD_TARGET), rec.getString(FIELD_EXPRESSION));
      bindings.add(binding);
    }
    return bindings;
  }
  
  public static DataTable createBindingsTable(List<Binding> source, DataTable dataTable){
    TableFormat bindingsFormat = BINDINGS_FORMAT.clone();
        FieldFormat target = bindingsFormat.getField(FIELD_TARGET);
        // Unlike the other builder, every field is offered, hidden ones included, labelled by its
        // description.
        for (int i = 0; i < dataTable.getFieldCount(); i++){
            target.addSelectionValue(dataTable.getFormat(i).getName(), dataTable.getFormat(i).getDescription());
        }
    DataTable bindingsTable = new DataTable(bindingsFormat);
    for (Binding binding : source){
         DataRecord record = new DataRecord(bindingsFormat);
         // Null parts become empty strings so each record still gets exactly two values in column
         // order, target then expression.
         if(binding.getReference().getImage() != null)
            record.addString(binding.getReference().getImage());         
         else
             record.addString("");
         if(binding.getExpression().getText() != null)
            record.addString(binding.getExpression().getText());
        else
          record.addString("");
        bindingsTable.addRecord(record);
    }
   
    return bindingsTable;
  }  
  
  public static Binding createBindingFromRecord(DataRecord record)
  {
    return new Binding(record.getString(FIELD_TARGET), record.getString(FIELD_EXPRESSION));

  }

  public TableFormat getFormat()
  {
    return BINDINGS_FORMAT.clone();
  }
}
