// Stands in for HA-JDBC's Dialect: the kind of database a cluster runs on. This replacement synchronizes through
// plain JDBC metadata, so a dialect only names the database kind.
package net.sf.hajdbc.dialect;

public interface Dialect
{
}
