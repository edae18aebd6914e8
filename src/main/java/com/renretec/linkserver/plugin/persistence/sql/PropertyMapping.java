/*
 * Holds the Column, SimpleValue and Property that MappingHelper creates together in final fields.
 * Callers attach the property to a class and reuse the column, for example for a primary key.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import org.hibernate.mapping.Column;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;

public class PropertyMapping
{
    private final Column column;
    private final SimpleValue value;
    private final Property property;

    public PropertyMapping(Column column, SimpleValue value, Property property)
    {
	this.column = column;
	this.value = value;
	this.property = property;
    }

    public Column getColumn()
    {
	return column;
    }

    public SimpleValue getValue()
    {
	return value;
    }

    public Property getProperty()
    {
	return property;
    }
}
