/*
 * Holds the constants shared by the ResultSetDataTable tests: the connection settings, the table
 * name and seven one-character type codes. Maps built from those codes give the column names and
 * the MySQL and HSQL column types, and two date patterns format and parse timestamps.
 */
package com.renretec.linkserver.datatable;

import java.util.HashMap;
import java.util.Map;

class ResultSetDataTableTestConstants {

    private ResultSetDataTableTestConstants() {
    }

    static final String PATH_TO_JDBC_DRIVER = "../linkserver-install/files/jar";
    static final String URL = "jdbc:mysql://localhost/aggregate?user=root&password=PASSWORD&serverTimezone=Europe/Moscow";
    static final String TABLE_NAME = "resultset_datatable_test";

    /**
     * This order sets the column order in CREATE and INSERT, and the 'I' column is the primary
     * key.
     */
    static final char[] FIELD_TYPES = {'I', 'L', 'F', 'E', 'B', 'S', 'D',};
    static final int NUM_FIELD_TYPES = FIELD_TYPES.length;

    static final Map<Character, String> FIELD_NAMES = new HashMap<>(FIELD_TYPES.length);

    static {
        for (char fieldType : FIELD_TYPES) {
            // Each name is the code plus "_field" in lower case, so 'I' gives "i_field".
            FIELD_NAMES.put(fieldType, (Character.toString(fieldType) + "_field").toLowerCase());
        }
    }

    static final Map<Character, String> MYSQL_FIELD_TYPES = new HashMap<>(FIELD_TYPES.length);

    static {
        MYSQL_FIELD_TYPES.put('I', "INT");
        MYSQL_FIELD_TYPES.put('L', "BIGINT");
        MYSQL_FIELD_TYPES.put('F', "FLOAT");
        MYSQL_FIELD_TYPES.put('E', "DOUBLE");
        MYSQL_FIELD_TYPES.put('B', "BIT");
        MYSQL_FIELD_TYPES.put('S', "VARCHAR(255)");
        MYSQL_FIELD_TYPES.put('D', "DATETIME");
    }

    static final Map<Character, String> HSQL_FIELD_TYPES = new HashMap<>(FIELD_TYPES.length);

    static {
        HSQL_FIELD_TYPES.put('I', "int");
        HSQL_FIELD_TYPES.put('L', "numeric");
        HSQL_FIELD_TYPES.put('F', "float");
        HSQL_FIELD_TYPES.put('E', "real");
        HSQL_FIELD_TYPES.put('B', "bit");
        HSQL_FIELD_TYPES.put('S', "varchar(255)");
        HSQL_FIELD_TYPES.put('D', "timestamp");
    }

    /**
     * The Java pattern and the MySQL pattern describe the same layout, so a formatted date string
     * parses back to the same second.
     */
    static final String FORMATTER_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    static final String MYSQL_TIMESTAMP_PATTERN = "%Y-%m-%d %H:%i:%s";
    static final String HSQL_TIMESTAMP_PATTERN = "YYYY-MM-DD HH24:MI:SS";

    static final String TIMEZONE = "Europe/Moscow";

}
