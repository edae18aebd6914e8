/*
 * Builds the Hibernate mapping parts for one column at a time: a Column, a SimpleValue of a named
 * type that wraps it, and a Property that carries the value. It adds the column to the table and
 * returns all three as a PropertyMapping. The shorter createPropertyMapping overloads pass null
 * for the arguments they lack. getHibernateTypeName translates the single-character type code of a
 * field format into a Hibernate type name through TYPES_MAP.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.cfg.Mappings;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;

public class MappingHelper
{
    /**
     * A LinkedHashMap keeps the codes in insertion order for callers of getTypesMap. Both 'C' and
     * 'S' map to "string"; codes not listed have no Hibernate type.
     */
    private static final Map<Character, String> TYPES_MAP = new LinkedHashMap<Character, String>();

    static
    {
	TYPES_MAP.put('B', "boolean");
	TYPES_MAP.put('C', "string");
	TYPES_MAP.put('D', "timestamp");
	TYPES_MAP.put('F', "float");
	TYPES_MAP.put('E', "double");
	TYPES_MAP.put('I', "integer");
	TYPES_MAP.put('L', "long");
	TYPES_MAP.put('S', "string");
    }

    public static Map<Character, String> getTypesMap()
    {
	// Returns the map itself, so any change made through it also changes what getHibernateTypeName
	// returns.
	return TYPES_MAP;
    }

    public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName, String typeName)
    {
	return createPropertyMapping(mappings, table, columnName, propertyName, typeName, null, null, null);
    }

    public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName, String typeName, Boolean nullable)
    {
	return createPropertyMapping(mappings, table, columnName, propertyName, typeName, nullable, null, null);
    }

    public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName, String typeName, Boolean nullable, Integer length)
    {
	return createPropertyMapping(mappings, table, columnName, propertyName, typeName, nullable, length, null);
    }

    public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName, String typeName, Boolean nullable, Integer length, FieldFormat ff)
    {
	Column column = new Column(columnName);

	// Nullability comes first from the FieldFormat, then from the explicit flag, and otherwise
	// defaults to NOT NULL: with ff null and nullable null, the column is not nullable.
	if (ff != null)
	    column.setNullable(ff.isNullable());
	else
	{
	    if (nullable != null)
		column.setNullable(nullable);
	    else
		column.setNullable(false);
	}

	// A null length leaves Hibernate's default column length.
	if (length != null)
	    column.setLength(length);

	SimpleValue value = new SimpleValue(mappings, table);
	value.setTypeName(typeName);
	value.addColumn(column);
	// The column is added to the table here, so callers must not add it again.
	table.addColumn(column);

	Property property = new Property();
	property.setName(propertyName);
	property.setValue(value);

	return new PropertyMapping(column, value, property);
    }

    public static String getHibernateTypeName(FieldFormat ff)
    {
	// The char type code is boxed for the lookup: 'I' gives "integer", and an unlisted code gives
	// null, which callers treat as unsupported.
	if (TYPES_MAP.containsKey(ff.getType()))
	    return TYPES_MAP.get(ff.getType());

	return null;
    }
}
