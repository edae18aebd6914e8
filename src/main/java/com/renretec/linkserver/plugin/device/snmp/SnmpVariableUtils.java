/*
 * Converts between Mibble MIB metadata, SNMP4J variables and the data-table model. It derives
 * field and table formats from MIB symbols, turns polled Variables into plain Java values for
 * records, and builds Variables back from plain values. For tables, createVariables runs first and
 * groups polled column entities under their table symbol. createTableVariableFormat and
 * buildTableVariableDataTable then turn each group into a format and its records. The MIBDirectory
 * singleton is the shared source for symbol lookups by OID and name and for descriptions.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.linkserver.plugin.device.snmp.displayhint.DisplayHint;
import com.renretec.linkserver.plugin.device.snmp.displayhint.UnsupportedDisplayHintFormat;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibTypeTag;
import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpTextualConvention;
import net.percederberg.mibble.snmp.SnmpType;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class SnmpVariableUtils {
  /**
   * Name of the hidden string field that createTableVariableFormat appends last to every table
   * format.
   */
  public static final String FIELD_ENTRY_INDEX = "entryIndex";
  /**
   * Maps InetAddressType integer values to the names of textual conventions whose DISPLAY-HINT
   * renders an InetAddress; a type value missing here makes convertToInetAddress give up and
   * return null.
   */
  static Map<Integer, String> addressTypes = new HashMap<Integer, String>() {
    {
      put(1, "InetAddressIPv4");
      put(2, "InetAddressIPv6");
      put(3, "InetAddressIPv4z");
      put(4, "InetAddressIPv6z");
    }
  };
  /**
   * Compared with the name of a column syntax's reference symbol in readFieldValue; DisplayString
   * matches by substring, IpAddress only by exact name.
   */
  public static final String DISPLAY_STRING = "DisplayString";
  public static final String IP_ADDRESS = "IpAddress";

  /**
   * Compared against MibType.getName() to decide whether a symbol becomes a typed field or a plain
   * nullable string field.
   */
  public static String OBJECT_TYPE = "OBJECT-TYPE";
  public static String OBJECT_IDENTIFIER = "OBJECT IDENTIFIER";

  /**
   * Returned by canReadVariable and canWriteVariable for symbols that are not OBJECT-TYPEs; these
   * statics are not final, so changing them affects every caller.
   */
  public static boolean DEFAULT_CAN_READ = true;
  public static boolean DEFAULT_CAN_WRITE = true;

  /**
   * Builds a format for a scalar that holds exactly one record. OBJECT-TYPE gets a full non-key
   * field, OBJECT IDENTIFIER gets a nullable string field named after the symbol, and any other
   * type yields null.
   */
  public static TableFormat createSingleFieldVariableFormat(MibValueSymbol symbol, Variable var) {
    TableFormat rf = null;

    MibType type = symbol.getType();

    if (type.getName().equals(OBJECT_TYPE)) {
      rf = new TableFormat(createFieldFormat(symbol, var, false));
    } else if (type.getName().equals(OBJECT_IDENTIFIER)) {
      StringFieldFormat ff = new StringFieldFormat(symbol.getName());
      ff.setNullable(true);
      rf = new TableFormat(ff);
    }

    if (rf == null) {
      return null;
    }

    rf.setMaxRecords(1);
    rf.setMinRecords(1);

    return rf;

  }

  public static boolean canReadVariable(MibValueSymbol symbol) {
    if (symbol.getType().getName().equals(OBJECT_TYPE)) {
      // The cast assumes that a type whose name is OBJECT-TYPE is an SnmpObjectType; access then
      // follows the MIB's access clause.
      SnmpObjectType st = (SnmpObjectType) symbol.getType();

      return st.getAccess().canRead();
    }

    return DEFAULT_CAN_READ;
  }

  public static boolean canWriteVariable(MibValueSymbol symbol) {
    if (symbol.getType().getName().equals(OBJECT_TYPE)) {
      SnmpObjectType st = (SnmpObjectType) symbol.getType();

      return st.getAccess().canWrite();
    }

    return DEFAULT_CAN_WRITE;
  }

  /**
   * Value must already have the Java class its syntax expects: String for OID, OctetString and
   * IpAddress, Integer for Integer32, Long for Counter32, Gauge32 and TimeTicks. Otherwise a
   * ClassCastException is thrown. Unlisted syntaxes fall back to an OctetString of toString(), so
   * Boolean true becomes "true".
   */
  public static Variable getNewVariableValue(int syntax, Object value) {
    if (value == null) {
      return null;
    }

    switch (syntax) {
      case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
        return new OID((String) value);
      case SMIConstants.SYNTAX_INTEGER32:
        return new Integer32(((Integer) value).intValue());
      case SMIConstants.SYNTAX_OCTET_STRING:
        return new OctetString((String) value);
      case SMIConstants.SYNTAX_IPADDRESS:
        return new IpAddress((String) value);
      case SMIConstants.SYNTAX_COUNTER32:
        return new Counter32(((Long) value).longValue());
      case SMIConstants.SYNTAX_GAUGE32:
        return new UnsignedInteger32(((Long) value).longValue());
      case SMIConstants.SYNTAX_TIMETICKS:
        return new TimeTicks(((Long) value).longValue());
      default:
        return new OctetString(value.toString());
    }
  }

  /**
   * Returns null for a null symbol or for a type that is neither OBJECT IDENTIFIER nor
   * OBJECT-TYPE. The key flag is only ever set, never cleared.
   */
  public static FieldFormat createFieldFormat(MibValueSymbol symbol, Variable var, boolean isKeyfieldBoolean) {
    if (symbol == null) {
      return null;
    }

    FieldFormat ff = null;

    MibType type = symbol.getType();

    if (type.getName().equals(OBJECT_IDENTIFIER)) {
      ff = createObjectIdentifierFieldFormat(symbol);
    } else if (type.getName().equals(OBJECT_TYPE)) {
      ff = createObjectTypeFieldFormat(symbol, var, type);
    }

    if (ff == null) {
      return null;
    }

    // setting also description
    ff.setDescription(MIBDirectory.getMibDirectory().extractDescription(symbol));
    // setting also help
    ff.setHelp(getVariableHelpFromSymbol(symbol));

    if (isKeyfieldBoolean) {
      ff.setKeyField(true);
    }

    return ff;
  }

  public static FieldFormat createObjectIdentifierFieldFormat(MibValueSymbol symbol) {
    FieldFormat ff = new StringFieldFormat(symbol.getName());
    ff.setNullable(true);
    return ff;
  }

  /**
   * Field type follows the polled Variable's syntax through getSNMPVariableType, not the MIB
   * syntax, so a null var gives a string field. The MIB default value is converted to that same
   * type.
   */
  public static FieldFormat createObjectTypeFieldFormat(MibValueSymbol symbol, Variable var, MibType type) {
    FieldFormat ff = FieldFormat.create(symbol.getName(), getSNMPVariableType(var));
    ff.setNullable(true);

    SnmpObjectType sot = (SnmpObjectType) type;
    ff.setDefault(convertMibValue(sot.getDefaultValue(), ff));

    // Selection values
    Map<Object, String> sv = new HashMap<Object, String>();

    // accumulating selection values for all entities with the same OID
    MibValueSymbol[] vals = getSelectionValuesFromType(sot);

    // Text OID used to find every directory symbol registered at the same OID, which may come from
    // several MIB modules.
    String oid = (getOidOf(symbol)).toString();

    // Selection values are collected only when this symbol's own syntax is an INTEGER or BITS type
    // with at least one named value.
    if ((vals != null) && (vals.length != 0)) {
      MIBDirectory dir = MIBDirectory.getMibDirectory();
      List<MibValueSymbol> allSymbols = dir.findSymbolByOid(oid);
      // Named values of all same-OID symbols are merged into one map keyed by the converted value.
      // When two symbols name the same number, the one met later wins: up(1) followed by
      // enabled(1) leaves 1 → "enabled".
      for (MibValueSymbol nextSymbol : allSymbols) {
        MibValueSymbol[] nexVals;
        if (nextSymbol != symbol) {
          // Symbols sharing the OID that are not OBJECT-TYPEs, or that have no enumerated
          // syntax, contribute no selection values.
          if (!(nextSymbol.getType() instanceof SnmpObjectType)) {
            continue;
          }
          SnmpObjectType nextSot = (SnmpObjectType) nextSymbol.getType();
          nexVals = getSelectionValuesFromType(nextSot);
        } else {
          nexVals = vals;
        }
        if (nexVals == null) {
          continue;
        }
        for (MibValueSymbol val : nexVals) {
          sv.put(convertMibValue(val.getValue(), ff), val.getName());
        }
      }

      ff.setSelectionValues(sv);
      ff.setExtendableSelectionValues(true);
    }

    // Read-only follows the MIB access clause: any object the clause does not allow to be written
    // becomes a read-only field.
    ff.setReadonly(!sot.getAccess().canWrite());

    ff.setHidden(false);

    return ff;
  }

  /**
   * Returns the named values of an INTEGER or BITS syntax and null for any other syntax; callers
   * treat null and an empty array alike as having no enumeration.
   */
  private static MibValueSymbol[] getSelectionValuesFromType(SnmpObjectType sot) {
    MibValueSymbol[] vals = (MibValueSymbol[]) null;
    if (sot.getSyntax() instanceof IntegerType) {
      vals = ((IntegerType) sot.getSyntax()).getAllSymbols();
    } else if (sot.getSyntax() instanceof BitSetType) {
      vals = ((BitSetType) sot.getSyntax()).getAllSymbols();
    }
    return vals;
  }

  /**
   * Parses the value's text into the Java class of the field type. Example: "5" gives 5 for an
   * integer field. A non-numeric integer is logged at debug and becomes 0. Unparsable text for a
   * long field throws NumberFormatException to the caller. Field types other than string, integer
   * and long give null.
   */
  private static Object convertMibValue(MibValue value, FieldFormat ff) {
    if (value == null) {
      return null;
    }

    if (ff.getType() == FieldFormat.STRING_FIELD) {
      return value.toString();
    } else if (ff.getType() == FieldFormat.INTEGER_FIELD) {
      try {
        return Integer.parseInt(value.toString());
      } catch (NumberFormatException ex) {
        Logger.getLogger("ag.device.snmp").debug(
            "Unable to parse int from \"" + value.toString() + "\":" + ex.getMessage(),
            ex);

        return Integer.valueOf(0);
      }
    } else if (ff.getType() == FieldFormat.LONG_FIELD) {
      return Long.parseLong(value.toString());
    }

    return null;
  }

  /**
   * Integer32 maps to integer fields; Counter32, Gauge32 and TimeTicks hold unsigned 32-bit values
   * and map to long. Every other syntax, and a null var, gives a string field.
   */
  public static char getSNMPVariableType(Variable var) {
    char type = FieldFormat.STRING_FIELD;
    if (var == null) {
      return type;
    }
    switch (var.getSyntax()) {
      case SMIConstants.SYNTAX_INTEGER32:
        type = FieldFormat.INTEGER_FIELD;
        break;
      case SMIConstants.SYNTAX_COUNTER32:
        type = FieldFormat.LONG_FIELD;
        break;
      case SMIConstants.SYNTAX_GAUGE32:
        type = FieldFormat.LONG_FIELD;
        break;
      case SMIConstants.SYNTAX_TIMETICKS:
        type = FieldFormat.LONG_FIELD;
        break;
      default:
        break;
    }
    return type;
  }

  /**
   * Builds one line of help text: the description with CR and LF replaced by spaces, then " SNMP
   * Type: …", " OID: …" and "/" followed by a dotted path of names.
   */
  public static String getVariableHelpFromSymbol(MibValueSymbol symbol) {
    SnmpType st = (symbol.getType() instanceof SnmpType) ? (SnmpType) symbol.getType() : null;

    String help = (st == null) ? "" : st.getDescription();

    if (help == null) {
      help = "";
    }

    help = help.replaceAll("\n", " ");
    help = help.replaceAll("\r", " ");

    help += " SNMP Type: " + getTypeOf(symbol);
    help += " OID: " + getOidOf(symbol);

    // dotted name path from the root, skipping table rows
    String name = null;
    MibValueSymbol parent = symbol;
    // Walks from the symbol up to the root and prepends each name, skipping table rows. Example:
    // column c under row b under a gives "a.c".
    while (parent != null) {
      if (!parent.isTableRow()) {
        if (name == null) {
          name = parent.getName();
        } else {
          name = parent.getName() + "." + name;
        }
      }
      parent = parent.getParent();
    }
    help += "/" + name;

    return help;
  }

  /**
   * Gives the type name and, for OBJECT-TYPE, adds the syntax name and its tag, if any, in
   * parentheses: "OBJECT-TYPE (" + syntax + " " + tag + ")".
   */
  public static String getTypeOf(MibValueSymbol symbol) {
    MibType type = symbol.getType();
    String typeString = type.getName();
    if (type instanceof SnmpObjectType) {
      SnmpObjectType objectType = (SnmpObjectType) type;
      MibType syntax = objectType.getSyntax();
      typeString += (" (" + syntax.getName());
      MibTypeTag tag = syntax.getTag();
      if (tag != null) {
        typeString += (" " + tag.toString());
      }
      typeString += ")";
    }
    return typeString;
  }

  /**
   * Checks run in order, and the first match wins. Null or a Null variable gives null. TimeTicks
   * gives the raw tick count as a Long. An OID gives the name of the exactly matching symbol, or
   * else the dotted text. An OctetString is interpreted through the column's textual convention.
   * Anything else gives toString().
   */
  public static Object readFieldValue(SnmpEntity anSnmpEntity, List<SnmpEntity> recordSnmpEntities) {
    Variable var = anSnmpEntity.getVariable();
    String oid = anSnmpEntity.getOid();
    if (var == null) {
      return null;
    }
    if (var instanceof Null) {
      return null;
    }
    if (var.getSyntax() == SMIConstants.SYNTAX_TIMETICKS) {
      return var.toLong();
    }
    if (var.getSyntax() == SMIConstants.SYNTAX_OBJECT_IDENTIFIER) {
      MibValueSymbol symbol = MIBDirectory.getMibDirectory().findEqualSymbolByOid(var.toString());
      if (symbol == null) {
        return var.toString();
      }

      return symbol.getName();
    }
    if (var instanceof OctetString) {
      List<MibValueSymbol> symbols = MIBDirectory.getMibDirectory().findSymbolByOid(oid);
      // With no directory symbol at this OID, or a first match that is not an OBJECT-TYPE, the
      // value is converted by the length-based heuristic.
      if (symbols.size() <= 0 || !(symbols.get(0).getType() instanceof SnmpObjectType)) {
        return convertOctetStringWithUnknownSyntax((OctetString) var);
      }
      // Reference symbol is the named type the column syntax was declared with. When it is null,
      // as for a bare OCTET STRING, the value falls through to toString().
      MibSymbol refSymbol = ((SnmpObjectType)symbols.get(0).getType()).getSyntax().getReferenceSymbol();
      if (refSymbol != null) {
        String syntaxName = refSymbol.getName();
        // Decodes with the platform default charset.
        if (syntaxName.contains(DISPLAY_STRING)) {
          byte[] bytes = ((OctetString) var).toByteArray();
          return new String(bytes);
        }
        if (syntaxName.equals(IP_ADDRESS)) {
          return convertToIpAddress(var);
        }
        // If no address type can be resolved, the check goes on to PhysAddress and then to the
        // DISPLAY-HINT of the InetAddress convention itself.
        if (syntaxName.equals("InetAddress")) {
          Object val = convertToInetAddress(anSnmpEntity, recordSnmpEntities);
          if (val != null) {
            return val;
          }
        }
        if (syntaxName.equals("PhysAddress")) {
          return ((OctetString) var).toHexString();
        }
        // DISPLAY-HINT is applied only for textual conventions; a null result from a missing,
        // unsupported or failing hint falls through to toString().
        String displayHint = getDisplayHint(refSymbol);
        String hintedValue = getHintedValueOrNull(var, oid, displayHint);
        if (hintedValue != null) {
          return hintedValue;
        }
      }
    }
    return var.toString();
  }

  /**
   * Parsing failures, both UnsupportedDisplayHintFormat and any other exception, are logged at
   * debug and give null, so the caller falls back.
   */
  private static String getHintedValueOrNull(Variable var, String oid, String displayHintString) {
    if (displayHintString == null) {
      return null;
    }
    DisplayHint displayHint;
    try {
      displayHint = new DisplayHint(displayHintString);
    } catch (UnsupportedDisplayHintFormat ex) {
      Logger.getLogger("ag.device.snmp").debug("Unsupported DISPLAY-HINT " + displayHintString + " in " + oid, ex);
      return null;
    } catch (Exception ex) {
      Logger.getLogger("ag.device.snmp").debug("Error while applying DISPLAY-HINT " + displayHintString + " to " + oid + " with value " + var, ex);
      return null;
    }
    return getHintedValueOrNull(var, displayHint);
  }

  /**
   * The cast holds because readFieldValue reaches this only for OctetString values; an IOException
   * while representing is logged and gives null.
   */
  private static String getHintedValueOrNull(Variable var, DisplayHint displayHint) {
    try {
      return displayHint.represent((OctetString) var);
    } catch (IOException ex) {
      Logger.getLogger("ag.device.snmp").error("Error while applying representing " + var + " using " + displayHint.toString());
      return null;
    }
  }

  /**
   * Resolves the InetAddressType entity of the same record, maps its integer through addressTypes
   * to a convention name, and renders the bytes with that convention's hint. Example: type 1 uses
   * the hint of "InetAddressIPv4". Any missing step returns null so the caller can continue. A
   * rendering exception falls back to convertOctetStringWithUnknownSyntax.
   */
  private static Object convertToInetAddress(SnmpEntity anSnmpEntity, List<SnmpEntity> recordSnmpEntities) {
    if (recordSnmpEntities == null) {
      return null;
    }

    SnmpEntity inetAddressType = getCorrespondingAddressTypeForIn(anSnmpEntity, recordSnmpEntities);
    if (inetAddressType == null) {
      return null;
    }

    Variable addressTypeVariable = inetAddressType.getVariable();
    if (addressTypeVariable == null) {
      Logger.getLogger("ag.device.snmp").error("Address Type variable " + inetAddressType + " is null while converting " + anSnmpEntity + " to InetAddress");
      return null;
    }
    String name = addressTypes.get(addressTypeVariable.toInt());
    if (name == null) {
      return null;
    }
    String displayHint = getDisplayHint(MIBDirectory.getMibDirectory().findSymbolByName(name));
    if (displayHint == null) {
      return null;
    }
    OctetString octetString = (OctetString) anSnmpEntity.getVariable();
    try {
      return (new DisplayHint(displayHint)).represent(octetString);
    } catch (Exception ex) {
      Logger.getLogger("ag.device.snmp").error("Unable to represent Octet String " + octetString + " using DISPLAY-HINT " + displayHint);
    }
    return convertOctetStringWithUnknownSyntax(octetString);
  }

  /**
   * Returns the last entity flagged as an address type seen before reaching anSnmpEntity, compared
   * by identity, in list order. The record list must therefore keep the type column ahead of its
   * address. If the entity is not in the list, an error is logged and null returned.
   */
  private static SnmpEntity getCorrespondingAddressTypeForIn(SnmpEntity anSnmpEntity, List<SnmpEntity> recordSnmpEntities) {
    SnmpEntity result = null;
    for (SnmpEntity each : recordSnmpEntities) {
      if (each.isInetAddressType()) {
        result = each;
      }
      if (each == anSnmpEntity) {
        return result;
      }
    }
    Logger.getLogger("ag.device.snmp").error("Unreachable code in SnmpVariableUtils >> getCorrespondingAddressTypeForIn for " + anSnmpEntity.getOid());
    return null;
  }

  private static Object convertToIpAddress(Variable var) {
    byte[] bytes = ((OctetString) var).toByteArray();
    String addr = "";
    for (int i = 0; i < bytes.length; i++) {
      if (i > 0) {
        if (i > 3) {
          addr += ":";
        } else {
          addr += ".";
        }
      }
      addr += (bytes[i] & 0xFF);
    }
    return addr;
  }

  /**
   * Returns a hint only for a type symbol defined as a TEXTUAL-CONVENTION; anything else,
   * including null, gives null.
   */
  private static String getDisplayHint(MibSymbol refSymbol) {
    String displayHint = null;
    if (refSymbol instanceof MibTypeSymbol) {
      MibTypeSymbol typeSymbol = (MibTypeSymbol) refSymbol;
      MibType type = typeSymbol.getType();
      if (type instanceof SnmpTextualConvention) {
        SnmpTextualConvention tc = (SnmpTextualConvention) type;
        displayHint = tc.getDisplayHint();
      }
    }
    return displayHint;
  }

  /**
   * Values of 4 or 5 bytes are treated as an address in the same dotted format, so text such as
   * "eth0" comes out as four numbers. All other lengths are decoded with the platform default
   * charset.
   */
  public static Object convertOctetStringWithUnknownSyntax(OctetString var) {
    byte[] bytes = var.toByteArray();
    if (bytes.length == 4 || bytes.length == 5) {
      String addr = "";
      for (int i = 0; i < bytes.length; i++) {
        if (i > 0) {
          if (i > 3) {
            addr += ":";
          } else {
            addr += ".";
          }
        }
        addr += (bytes[i] & 0xFF);
      }
      return addr;
    } else {
      return new String(bytes);
    }
  }

  /**
   * Synchronized on the class. Output follows the iteration order of the symbols map by first
   * occurrence. Each table gets a new entity with its columns, which is registered in anSnmpData,
   * and every column receives its parent's name and record index. For a scalar, the OID must
   * already be present in anSnmpData, because that entity is renamed, given its symbol and
   * re-added.
   */
  public static synchronized List<SnmpEntity> createVariables(Map<String, MibValueSymbol> symbols, SnmpData anSnmpData) {
    Map<MibValueSymbol, List<SnmpEntity>> structure = new LinkedHashMap<MibValueSymbol, List<SnmpEntity>>();
    Map<MibValueSymbol, String> oidSymbolRelations = new LinkedHashMap<MibValueSymbol, String>();
    Map<String, String> augments = new LinkedHashMap<String, String>();

    fillStructureAndRelationsAndAugments(symbols, anSnmpData, structure, oidSymbolRelations, augments);

    List<SnmpEntity> variables = new LinkedList<SnmpEntity>();
    for (MibValueSymbol eachMibValueSymbol : structure.keySet()) {
      String oid = oidSymbolRelations.get(eachMibValueSymbol);
      SnmpEntity entity = null;
      if (structure.get(eachMibValueSymbol) != null) {
        // Table entity carries the OID of the table named in its row's AUGMENTS clause, or null
        // when there is none.
        entity = new SnmpEntity(oid, eachMibValueSymbol, augments.get(oid));
        entity.addColumns(structure.get(eachMibValueSymbol));

        anSnmpData.add(entity);

        for (SnmpEntity field : entity.getColumnarEntities()) {
          field.setParentName(eachMibValueSymbol.getName());
          field.setRecordIndex(entity.getFieldIndex(field));
        }
      } else {
        entity = anSnmpData.atOid(oid);
        entity.setName(eachMibValueSymbol.getName());
        entity.setSymbol(eachMibValueSymbol);
        anSnmpData.add(entity);
      }
      variables.add(entity);
    }

    return variables;
  }

  /**
   * Splits the symbols into tables and scalars. A table cell adds its source entity, with its
   * entry index set, to the list of its table and records the table OID the first time that table
   * is seen. A cell with no source entity is warned about and skipped. A scalar is stored with a
   * null list, which createVariables uses to tell scalars apart.
   */
  private static void fillStructureAndRelationsAndAugments(Map<String, MibValueSymbol> symbols, SnmpData sourceSnmpData, Map<MibValueSymbol, List<SnmpEntity>> structure,
                                                          Map<MibValueSymbol, String> oidSymbolRelations,
                                                          Map<String, String> augments) {
    for (String oid : symbols.keySet()) {
      MibValueSymbol symbol = symbols.get(oid);
      if (isTableCell(symbol)) {
        findAndCollectAugments(augments, symbol);

        // Climbs two real parents, column to row to table. Example: 1.3.6.1.2.1.2.2.1.2 →
        // 1.3.6.1.2.1.2.2.1 → 1.3.6.1.2.1.2.2.
        MibValueSymbol parentSymbol = getRealParentOf(getRealParentOf(symbol));
        SnmpEntity entity = sourceSnmpData.atOid(oid);
        if (entity == null) {
          Logger.getLogger("ag.device.snmp").warn("No entity in sourceSnmpData for OID " + oid + " in table " + symbol.getName());
          continue;
        }

        entity.setEntryIndexUsing(symbol);

        List<SnmpEntity> entities = structure.get(parentSymbol);
        if (entities == null) {
          entities = new LinkedList<SnmpEntity>();
          structure.put(parentSymbol, entities);
          oidSymbolRelations.put(parentSymbol, getOidOf(parentSymbol).toString());
        }
        entities.add(entity);
      } else {
        structure.put(symbol, null);
        oidSymbolRelations.put(symbol, oid);
      }
    }
  }

  /**
   * For a cell whose parent OBJECT-TYPE has an AUGMENTS clause, maps this table's OID to the OID
   * of the table it augments. Both sides are lifted from row to table when the parent is a row.
   * The augmented symbol is sought first in the cell's own Mib by value, then by OID across the
   * whole directory. If both fail, a warning is logged and no entry is made.
   */
  private static void findAndCollectAugments(Map<String, String> augments, MibValueSymbol symbol) {
    MibValueSymbol parentSymbol = symbol.getParent();

    if (parentSymbol != null
            && !augments.containsKey(parentSymbol)
            && parentSymbol.getType() != null
            && parentSymbol.getType() instanceof SnmpObjectType) {

      String augmentedOid;

      if (parentSymbol.isTableRow()) {
        augmentedOid = getOidOf(parentSymbol.getParent()).toString();
      } else {
        augmentedOid = getOidOf(parentSymbol).toString();
      }

      MibValue augment = ((SnmpObjectType) parentSymbol.getType()).getAugments();
      if (augment != null) {
        MibValueSymbol augmentSymbol = symbol.getMib().getSymbolByValue(augment);
        if (augmentSymbol == null) {
          Logger.getLogger("ag.device.snmp").debug("Failed to fetch augment symbol by value " +
                  augment.getName() + "(" + augment.toString() + ")" +
                  " for variable " + parentSymbol.getName() +
                  " direct way. Using common searching mechanism within the whole mib directory.");
          augmentSymbol = MIBDirectory.getMibDirectory().findEqualSymbolByOid(augment.toString());
        }
        if (augmentSymbol == null) {
          Logger.getLogger("ag.device.snmp").warn("Failed to fetch augment symbol by OID " + augment.toString()
                  + " for variable " + parentSymbol.getName() + " within the whole mib directory." +
                  " This augment relation will be ignored.");
        } else {
          String augmentOid;

          if (parentSymbol.isTableRow()) {
            augmentOid = getOidOf(augmentSymbol.getParent()).toString();
          } else {
            augmentOid = getOidOf(augmentSymbol).toString();
          }

          augments.put(augmentedOid, augmentOid);
        }
      }
    }
  }

  /**
   * Records are produced by SnmpTableBuilder from the entities and written into a new table of the
   * given format.
   */
  public static DataTable buildTableVariableDataTable(TableFormat format, Collection<SnmpEntity> fields) {
    DataTable dt = new DataTable(format);
    SnmpTableBuilder builder = new SnmpTableBuilder(fields, format);
    builder.addRecordsTo(dt);
    return dt;
  }

  /**
   * Grouping 0 uses the MIB module's description as the group; any other value derives the group
   * from the OID path.
   */
  public static String getVariableGroupName(MibValueSymbol symbol, int grouping) {
    if (grouping == 0) {
      return MIBDirectory.getMibDirectory().getMibDescription(symbol.getMib().getName());
    }
    return getVaraibleGroupNameByOid(symbol);
  }

  /**
   * Ancestors, not the symbol itself, are collected root-first. The first five are joined by '.'
   * and the rest by '|', after a '|'. Example: p1..p7 gives "p1.p2.p3.p4.p5|p6|p7", and exactly
   * five give "p1.p2.p3.p4.p5|". At least five ancestors are required, or get throws
   * IndexOutOfBoundsException.
   */
  public static String getVaraibleGroupNameByOid(MibValueSymbol symbol) {
    List<MibValueSymbol> path = new LinkedList<MibValueSymbol>();
    MibValueSymbol currentSymbol = symbol;
    do {
      currentSymbol = currentSymbol.getParent();
      if (currentSymbol != null) {
        path.add(0, currentSymbol);
      }
    } while (currentSymbol != null);

    String baseGroupName = "";

    for (int i = 0; i < 5; i++) {
      if (path.get(i) != null) {
        if (baseGroupName.length() > 0) {
          baseGroupName += ".";
        }
        baseGroupName += path.get(i).getName();
      }
    }

    String subGroupName = "";
    for (int i = 5; i < path.size(); i++) {
      if (subGroupName.length() > 0) {
        subGroupName += "|";
      }
      subGroupName += path.get(i).getName();
    }

    String groupName = baseGroupName + "|" + subGroupName;
    return groupName;
  }

  /**
   * Table definitions are always readable and writable and are grouped under "remote|" plus the
   * MIB description.
   */
  public static VariableDefinition createTableVariableDefinition(MibValueSymbol symbol, TableFormat format, String mibDescr) {
    boolean readable = true;
    boolean writable = true;

      VariableDefinition definition = new VariableDefinition(symbol.getName(), format, readable, writable, MIBDirectory.getMibDirectory().extractDescription(symbol), "remote|" + mibDescr);
    return definition;
  }

  public static TableFormat createTableVariableFormat(Collection<SnmpEntity> snmpFields) {
    // Collection must be non-empty, since index columns are taken from the first entity's symbol.
    SnmpTableIndices indices = new SnmpTableIndices(snmpFields.iterator().next().getSymbol());

    TableFormat format = new TableFormat();
    for (SnmpEntity field : snmpFields) {
      // Only the first entity with a given name yields a field; entities whose format cannot be
      // built are skipped with a debug message.
      if (format.getField(field.getName()) != null) {
        continue;
      }
      FieldFormat ff = SnmpVariableUtils.createFieldFormat(field.getSymbol(), field.getVariable(), indices.contains(field));
      if (ff == null) {
        Logger.getLogger("ag.device.snmp").debug("Unable to create field format for " + field);
        continue;
      }
      Logger.getLogger("ag.device.snmp").debug("Adding new field: " + field.getOid() + " name: " + field.getName());
      format.addField(ff);
    }

    format.addField(FieldFormat.create(FIELD_ENTRY_INDEX, FieldFormat.STRING_FIELD).setHidden(true));
    format.setUnresizable(true);

    return format;
  }

  /**
   * A cell is either a declared table column or any symbol whose real parent is a table row.
   */
  public static boolean isTableCell(MibValueSymbol symb) {
    if (symb.isTableColumn()) {
      return true;
    }

    MibValueSymbol parent = getRealParentOf(symb);
    if (parent == null) {
      return false;
    }

    return parent.isTableRow();
  }

  /**
   * Re-resolves the parent by its OID within the symbol's own Mib. Null is returned when there is
   * no Mib, when the parent has no OID, or when that Mib has no symbol at that OID.
   */
  public static MibValueSymbol getRealParentOf(MibValueSymbol aMibSymbol) {
    Mib mib = aMibSymbol.getMib();
    if (mib == null) {
      return null;
    }

    ObjectIdentifierValue oid = getOidOf(aMibSymbol.getParent());
    if (oid == null) {
      return null;
    }

    MibValueSymbol parent = mib.getSymbolByOid(oid.toString());

    return parent;
  }

  /**
   * Returns null for anything that is not a value symbol, including null, and for values that are
   * not object identifiers.
   */
  public static ObjectIdentifierValue getOidOf(MibSymbol aMibSymbol) {
    if (!(aMibSymbol instanceof MibValueSymbol)) {
      return null;
    }

    MibValue value = ((MibValueSymbol) aMibSymbol).getValue();
    if (!(value instanceof ObjectIdentifierValue)) {
      return null;
    }

    return (ObjectIdentifierValue) value;
  }

  /**
   * Maps the text OID to its value for every symbol of the Mib that has one, in symbol order. A
   * repeated OID keeps its first position and its last value.
   */
  public static LinkedHashMap extractOids(Mib mib) {
    LinkedHashMap map = new LinkedHashMap();

    Iterator iter = mib.getAllSymbols().iterator();

    while (iter.hasNext()) {
      MibSymbol symbol = (MibSymbol) iter.next();

      MibValue value = getOidOf(symbol);

      if (value != null) {
        map.put(value.toString(), value);
      }
    }

    return map;
  }
}
