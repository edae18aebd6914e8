/*
 * Builds the fixed catalogue of database monitoring queries that this tool group offers, covering
 * SQL Server, Oracle, MySQL and PostgreSQL. Each entry pairs a key, a localized description looked
 * up by that same key, a query resource name and a JDBC URL prefix. Later, a starts-with test of
 * that prefix against the device's connection URL decides which entries apply to a given database
 * device. The list is filled once in a static initializer, so every query file named here is read
 * when the class is first initialized. The two PostgreSQL entries are the exception: their text is
 * chosen per server version. Each group instance receives that same list.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.databases;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

/**
 * Tool group that adds no behaviour of its own beyond handing its title and the shared query list
 * to the parent.
 */
public class DatabaseMonitoringGroup extends AbstractToolGroup
{

    /**
     * The constructor passes this very list object, so any change made to it after class
     * initialization is seen by groups created afterwards.
     */
    public static List<NetworkManagementToolSpecification> TOOL_TYPES;

    static
    {
        // The adds run inside the instance initializer of an anonymous LinkedList subclass, so the
        // list is fully populated before it is assigned here. The order of the adds is the order
        // the list keeps.
        TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>()
        {
            {
                // SQL Server entries. Each key is used three times: as tool name, as the resource
                // key for the localized description, and as the query file name, which
                // QuerySpecification resolves to key + ".txt" among the resources of Queries. If
                // the three drift apart, the tool loads a different text from the one its name
                // suggests.
                add(new QuerySpecification("msSqlOperationStatistics",
                        Lres.get().getString("msSqlOperationStatistics"), "msSqlOperationStatistics",
                        "jdbc:sqlserver"));
                add(new QuerySpecification("msSqlFileRead", Lres.get().getString("msSqlFileRead"), "msSqlFileRead",
                        "jdbc:sqlserver"));
                add(new QuerySpecification("msSqlFileWrite", Lres.get().getString("msSqlFileWrite"), "msSqlFileWrite",
                        "jdbc:sqlserver"));
                add(new QuerySpecification("msSqlMemory", Lres.get().getString("msSqlMemory"), "msSqlMemory",
                        "jdbc:sqlserver"));
                add(new QuerySpecification("msSqlUserConnectionsCount",
                        Lres.get().getString("msSqlUserConnectionsCount"), "msSqlUserConnectionsCount",
                        "jdbc:sqlserver"));
                add(new QuerySpecification("msSqlUserConnections", Lres.get().getString("msSqlUserConnections"),
                        "msSqlUserConnections", "jdbc:sqlserver"));
                add(new QuerySpecification("msSqlSystemMemory", Lres.get().getString("msSqlSystemMemory"),
                        "msSqlSystemMemory", "jdbc:sqlserver"));
                add(new QuerySpecification("msSqlDatabaseFiles", Lres.get().getString("msSqlDatabaseFiles"),
                        "msSqlDatabaseFiles", "jdbc:sqlserver"));
                add(new QuerySpecification("msSqlDatabases", Lres.get().getString("msSqlDatabases"), "msSqlDatabases",
                        "jdbc:sqlserver"));
                add(new QuerySpecification("msSqlBufferHitRatio", Lres.get().getString("msSqlBufferHitRatio"),
                        "msSqlBufferHitRatio", "jdbc:sqlserver"));
                add(new QuerySpecification("msSqlStatistics", Lres.get().getString("msSqlStatistics"), "msSqlStatistics",
                        "jdbc:sqlserver"));

                // Oracle entries, offered only for devices whose connection URL starts with
                // jdbc:oracle.
                add(new QuerySpecification("oracleSessions", Lres.get().getString("oracleSessions"), "oracleSessions",
                        "jdbc:oracle"));
                add(new QuerySpecification("oracleBufferHitRatio", Lres.get().getString("oracleBufferHitRatio"),
                        "oracleBufferHitRatio", "jdbc:oracle"));
                add(new QuerySpecification("oracleRollbackSegment", Lres.get().getString("oracleRollbackSegment"),
                        "oracleRollbackSegment", "jdbc:oracle"));
                add(new QuerySpecification("oracleSga", Lres.get().getString("oracleSga"), "oracleSga", "jdbc:oracle"));
                add(new QuerySpecification("oracleSusaux", Lres.get().getString("oracleSusaux"), "oracleSusaux",
                        "jdbc:oracle"));
                add(new QuerySpecification("oracleTablespace", Lres.get().getString("oracleTablespace"),
                        "oracleTablespace", "jdbc:oracle"));
                add(new QuerySpecification("oraclePhysicalIO", Lres.get().getString("oraclePhysicalIO"),
                        "oraclePhysicalIO", "jdbc:oracle"));
                add(new QuerySpecification("oracleLogicalIO", Lres.get().getString("oracleLogicalIO"),
                        "oracleLogicalIO", "jdbc:oracle"));
                add(new QuerySpecification("oracleOverview", Lres.get().getString("oracleOverview"), "oracleOverview",
                        "jdbc:oracle"));
                add(new QuerySpecification("oracleUsers", Lres.get().getString("oracleUsers"), "oracleUsers",
                        "jdbc:oracle"));
                add(new QuerySpecification("oracleTablespaceUsage", Lres.get().getString("oracleTablespaceUsage"),
                        "oracleTablespaceUsage", "jdbc:oracle"));
                add(new QuerySpecification("oracleRedoLogsUsage", Lres.get().getString("oracleRedoLogsUsage"),
                        "oracleRedoLogsUsage", "jdbc:oracle"));
                add(new QuerySpecification("oracleBlockingLocks", Lres.get().getString("oracleBlockingLocks"),
                        "oracleBlockingLocks", "jdbc:oracle"));
                add(new QuerySpecification("oracleServerProcesses", Lres.get().getString("oracleServerProcesses"),
                        "oracleServerProcesses", "jdbc:oracle"));

                // MySQL entries, matched on the jdbc:mysql prefix.
                add(new QuerySpecification("mySqlShowFunctionStatus",
                        Lres.get().getString("mySqlShowFunctionStatus"), "mySqlShowFunctionStatus", "jdbc:mysql"));
                add(new QuerySpecification("mySqlShowOpenTables", Lres.get().getString("mySqlShowOpenTables"),
                        "mySqlShowOpenTables", "jdbc:mysql"));
                add(new QuerySpecification("mySqlShowStatistics", Lres.get().getString("mySqlShowStatistics"),
                        "mySqlShowStatistics", "jdbc:mysql"));
                add(new QuerySpecification("mySqlShowProcess", Lres.get().getString("mySqlShowProcess"),
                        "mySqlShowProcess", "jdbc:mysql"));
                add(new QuerySpecification("mySqlShowServerConfiguration",
                        Lres.get().getString("mySqlShowServerConfiguration"), "mySqlShowServerConfiguration",
                        "jdbc:mysql"));
                add(new QuerySpecification("mySqlShowVariable", Lres.get().getString("mySqlShowVariable"),
                        "mySqlShowVariable", "jdbc:mysql"));
                add(new QuerySpecification("mySqlShowDatabaseSize", Lres.get().getString("mySqlShowDatabaseSize"),
                        "mySqlShowDatabaseSize", "jdbc:mysql"));

                // PostgreSQL entries use the prefix jdbc:postgresq. Because matching is a
                // starts-with test, any URL beginning with that text, including one starting
                // jdbc:postgresql, is accepted.
                add(new QuerySpecification("postgreSqlBufferRate", Lres.get().getString("postgreSqlBufferRate"),
                        "postgreSqlBufferRate", "jdbc:postgresq"));
                add(new QuerySpecification("postgreSqlOperationRate", Lres.get().getString("postgreSqlOperationRate"),
                        "postgreSqlOperationRate", "jdbc:postgresq"));
                add(new QuerySpecification("postgreSqlStatistics", Lres.get().getString("postgreSqlStatistics"),
                        "postgreSqlStatistics", "jdbc:postgresq"));
                add(new QuerySpecification("postgreSqlTriggers", Lres.get().getString("postgreSqlTriggers"),
                        "postgreSqlTriggers", "jdbc:postgresq"));
                add(new QuerySpecification("postgreSqlIndexes", Lres.get().getString("postgreSqlIndexes"),
                        "postgreSqlIndexes", "jdbc:postgresq"));
                // Version-dependent entry: no file name reaches the parent constructor, so its
                // text stays null until isSupported picks a variant. The first variant covers
                // servers up to 9.1 (encoded 901), and the _v9_2 variant covers 9.2 (902) and
                // later. For example, a 9.1 server gives 901 and takes the first variant, while a
                // 10.4 server gives 1004 and takes the second.
                add(new PostgresQuerySpecification("postgreSqlActiveUsersCount",
                        Lres.get().getString("postgreSqlActiveUsersCount"), "jdbc:postgresq")
                        .add("postgreSqlActiveUsersCount", null, "9.1")
                        .add("postgreSqlActiveUsersCount_v9_2", "9.2", null));
                // Same two-range split as the count entry above, for the tabular view. The first
                // variant whose range matches wins, so keep the older range listed first.
                add(new PostgresQuerySpecification("postgreSqlActiveUsersTable",
                        Lres.get().getString("postgreSqlActiveUsersTable"), "jdbc:postgresq")
                        .add("postgreSqlActiveUsersTable", null, "9.1")
                        .add("postgreSqlActiveUsersTable_v9_2", "9.2", null));
                add(new QuerySpecification("postgreSqlLocks", Lres.get().getString("postgreSqlLocks"),
                        "postgreSqlLocks", "jdbc:postgresq"));
                add(new QuerySpecification("postgreSqlTablesCount", Lres.get().getString("postgreSqlTablesCount"),
                        "postgreSqlTablesCount", "jdbc:postgresq"));
                add(new QuerySpecification("postgreSqlDatabaseSize", Lres.get().getString("postgreSqlDatabaseSize"),
                        "postgreSqlDatabaseSize", "jdbc:postgresq"));

            }
        };
    }

    public DatabaseMonitoringGroup()
    {
        // The title is looked up again on each construction, while the tool list is the one built
        // once in the static block.
        super(Lres.get().getString("databaseMonitoringGroup"), null, TOOL_TYPES);
    }

}
