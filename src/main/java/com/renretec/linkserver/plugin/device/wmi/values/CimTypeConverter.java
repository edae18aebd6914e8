/*
 * Maps numeric CIM type codes to their symbolic names and to a one-character field format. Both
 * lookups are static map reads with no other state. Several codes share a format character: all
 * signed and unsigned 8-, 16- and 32-bit codes map to 'I', both 64-bit codes map to 'L', and
 * string, reference and char16 map to 'S'.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import java.util.HashMap;
import java.util.Map;

public class CimTypeConverter {
    static final int wbemCimtypeSint8     =  16;
    static final int wbemCimtypeUint8     =  17;
    static final int wbemCimtypeSint16    =   2;
    static final int wbemCimtypeUint16    =  18;
    static final int wbemCimtypeSint32    =   3;
    static final int wbemCimtypeUint32    =  19;
    static final int wbemCimtypeSint64    =  20;
    static final int wbemCimtypeUint64    =  21;
    static final int wbemCimtypeReal32    =   4;
    static final int wbemCimtypeReal64    =   5;
    static final int wbemCimtypeBoolean   =  11;
    static final int wbemCimtypeString    =   8;
    static final int wbemCimtypeDatetime  = 101;
    static final int wbemCimtypeReference = 102;
    static final int wbemCimtypeChar16    = 103;
    /**
     * Only the object type code is public. All the other codes are visible only inside this
     * package.
     */
    public static final int wbemCimtypeObject   =  13;

    /**
     * Each name is the constant's own identifier, which keeps log output readable. For example,
     * getNameOf(19) returns "wbemCimtypeUint32".
     */
    static final Map<Integer, String> cimTypeNames = new HashMap() {{
        put(wbemCimtypeSint8    , "wbemCimtypeSint8");
        put(wbemCimtypeUint8    , "wbemCimtypeUint8");
        put(wbemCimtypeSint16   , "wbemCimtypeSint16");
        put(wbemCimtypeUint16   , "wbemCimtypeUint16");
        put(wbemCimtypeSint32   , "wbemCimtypeSint32");
        put(wbemCimtypeUint32   , "wbemCimtypeUint32");
        put(wbemCimtypeSint64   , "wbemCimtypeSint64");
        put(wbemCimtypeUint64   , "wbemCimtypeUint64");
        put(wbemCimtypeReal32   , "wbemCimtypeReal32");
        put(wbemCimtypeReal64   , "wbemCimtypeReal64");
        put(wbemCimtypeBoolean  , "wbemCimtypeBoolean");
        put(wbemCimtypeString   , "wbemCimtypeString");
        put(wbemCimtypeDatetime , "wbemCimtypeDatetime");
        put(wbemCimtypeReference, "wbemCimtypeReference");
        put(wbemCimtypeChar16   , "wbemCimtypeChar16");
        put(wbemCimtypeObject   , "wbemCimtypeObject");
    }};

    // Field format character used for each CIM type
    private static Map<Integer, Character> fieldFormats = new HashMap() {{
        put(wbemCimtypeSint8    , 'I');
        put(wbemCimtypeUint8    , 'I');
        put(wbemCimtypeSint16   , 'I');
        put(wbemCimtypeUint16   , 'I');
        put(wbemCimtypeSint32   , 'I');
        put(wbemCimtypeUint32   , 'I');
        put(wbemCimtypeSint64   , 'L');
        put(wbemCimtypeUint64   , 'L');
        put(wbemCimtypeReal32   , 'F');
        put(wbemCimtypeReal64   , 'E');
        put(wbemCimtypeBoolean  , 'B');
        put(wbemCimtypeString   , 'S');
        put(wbemCimtypeDatetime , 'D');
        put(wbemCimtypeReference, 'S');
        put(wbemCimtypeChar16   , 'S');
        put(wbemCimtypeObject   , 'T');
    }};

    /**
     * The code must be one of the sixteen keys. For an unknown code the map returns null, and
     * unboxing that null to char throws NullPointerException. Example: getFieldFormat(21) returns
     * 'L'.
     */
    public static char getFieldFormat(int cimTypeInt) {
        return fieldFormats.get(cimTypeInt);
    }

    /**
     * Unlike getFieldFormat, this returns null for an unknown code rather than throwing.
     */
    public static String getNameOf(int cimTypeInt) {
        return cimTypeNames.get(cimTypeInt);
    }
}
