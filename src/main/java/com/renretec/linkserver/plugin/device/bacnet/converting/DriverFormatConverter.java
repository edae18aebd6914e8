/*
 * Contract for two-way conversion between a value type and DataTables: a format for each value
 * class, building a table with a given format, and rebuilding the value.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public interface DriverFormatConverter<T> {
    
    public Class<T> getValueClass();
    
    public TableFormat formatFor(Class<? extends T> encodableClass, String name, String description);
    
    public DataTable toTable(T value, TableFormat format);
    
    public T toBean(DataTable table);
    
}
