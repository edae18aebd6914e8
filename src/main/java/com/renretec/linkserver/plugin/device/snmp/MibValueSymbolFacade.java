/*
 * Wraps a Mibble MibValueSymbol to answer table questions: which column symbols a table has,
 * including columns of a table it augments, and which SNMP4J Variable a column's syntax maps to.
 * getAllFieldSymbols joins the augmented table's columns with this table's own, taken as the
 * children of its first child (the row entry). The augmented table is found first through the
 * entry's AUGMENTS clause, then through an INDEX column that lies outside this table. Augment
 * targets are looked up by OID string, first in this symbol's MIB and then in its imports. Type
 * mapping runs from OBJECT-TYPE syntax to its tag, packed into a BER type code for createVariable.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibImport;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;
import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpIndex;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.apache.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Variable;

public class MibValueSymbolFacade
{

  /**
   * Wraps the symbol attached to the given OID value; the constructor only logs a null symbol and
   * does not reject it.
   */
  public static MibValueSymbolFacade create(ObjectIdentifierValue value) {
    MibValueSymbol mibValueSymbol = value.getSymbol();
    MibValueSymbolFacade symbol = new MibValueSymbolFacade(mibValueSymbol);
    return symbol;
  }

  private final MibValueSymbol symbol;



  public MibValueSymbolFacade(MibValueSymbol aSymbol)
  {
    if (aSymbol == null) {
      SnmpLog.build().debug("Creating a null MibValueSymbol instance");
    }
    this.symbol = aSymbol;
  }

  public MibValue getValue() {
    return this.symbol.getValue();
  }

  public String getOidString() {
    return getValue().toString();
  }

  public SnmpObjectType getType() {
    MibType type = this.symbol.getType();
    if (!(type instanceof SnmpObjectType)) {
      return null;
    }
    return (SnmpObjectType)type;
  }

  public String getName() {
    return this.symbol.getName();
  }

  public MibValueSymbol getSymbol() {
    return this.symbol;
  }

  /**
   * Arrays.asList gives a fixed-size list, which is why getAllFieldSymbols appends these fields to
   * the augmented list rather than the other way round.
   */
  public List<MibValueSymbol> getOwnFields() {
    MibValueSymbolFacade entriesSymbol = getEntriesSymbol();
    if (entriesSymbol == null) {
      return new LinkedList();
    }
    MibValueSymbol[] fieldSymbols = entriesSymbol.getChildren();
    return Arrays.asList(fieldSymbols);
  }

  private MibValueSymbol[] getChildren() {
    return this.symbol.getChildren();
  }

  /**
   * Takes the first child of a table as its row entry; returns null with a warning when the symbol
   * has no children.
   */
  public MibValueSymbolFacade getEntriesSymbol() {
    if (this.symbol.getChildCount() < 1) {
      SnmpLog.build().warn("Symbol " + this + " appears to have no children while extracting entries symbol");

      return null;
    }
    return new MibValueSymbolFacade(this.symbol.getChild(0));
  }

  /**
   * The name check stops a table that names itself from recursing endlessly through
   * getAllFieldSymbols. Chains are followed: if A augments B and B augments C, A gets C's columns,
   * then B's.
   */
  public List<MibValueSymbol> getAugmentedFields() {
    MibValueSymbolFacade augmentedSymbol = getAugmentedSymbol();
    if (augmentedSymbol == null) {
      return new LinkedList();
    }
    if (augmentedSymbol.getName().equals(getName())) {
      SnmpLog.build().debug("Symbol " + getName() + " augments itself!");
      return new LinkedList();
    }
    return augmentedSymbol.getAllFieldSymbols();
  }

  /**
   * An explicit AUGMENTS clause on the entry wins; only without one is a foreign INDEX column
   * used.
   */
  public MibValueSymbolFacade getAugmentedSymbol() {
    MibValueSymbolFacade augment = getImplicitAugmentedSymbol();
    if (augment != null) {
      return augment;
    }
    return extractAugmentedSymbolFromIndex();
  }

  /**
   * Only the first foreign index is used. Its value is the OID of a column in another table, say
   * U.1.3, whose parent U.1 is that table's entry; obtainParentOf lifts the entry to its table U,
   * which is accepted only if it really is a table.
   */
  public MibValueSymbolFacade extractAugmentedSymbolFromIndex() {
    List<SnmpIndex> foreignIndices = getExternalIndices();
    if (foreignIndices.isEmpty()) {
      return null;
    }
    if (foreignIndices.size() > 1) {
      SnmpLog.build().debug("MIB value symbol has several foreign indices: " + foreignIndices);
    }
    MibValue augmnent = foreignIndices.get(0).getValue();
    if (augmnent == null) {
      return null;
    }
    ObjectIdentifierValue augmentValue = ((ObjectIdentifierValue)augmnent).getParent();
    MibValueSymbolFacade augmentSymbol = obtainParentOf(augmentValue.toString());
    return augmentSymbol != null && augmentSymbol.isTable() ? augmentSymbol : null;
  }

  /**
   * The AUGMENTS value names another table's entry, and obtainParentOf turns it into that table.
   * getChild is still guarded, returning null if it throws despite the child-count check.
   */
  public MibValueSymbolFacade getImplicitAugmentedSymbol() {
    if (this.symbol.getChildCount() < 1) {
      SnmpLog.build().warn("Symbol " + this + " appears to have no children while extracting augmented symbol");
      return null;
    }

    MibValueSymbol childSymbol = null;
    try {
    	childSymbol = this.symbol.getChild(0);
    }
    catch (IndexOutOfBoundsException ex) {
    	return null;
    }
    MibType childType = childSymbol.getType();
    if (!(childType instanceof SnmpObjectType)) {
      return null;
    }
    MibValue augmentValue = ((SnmpObjectType)childType).getAugments();
    if (augmentValue == null) {
      return null;
    }
    return obtainParentOf(augmentValue.toString());
  }

  /**
   * Returns the parent of the found symbol, so an entry OID yields its table; returns null when no
   * MIB in reach defines the OID.
   */
  private MibValueSymbolFacade obtainParentOf(String oidString) {
    MibValueSymbol baseSymbol = getSymbolByValue(oidString);
    if (baseSymbol == null) {
      SnmpLog.build().debug("Symbol " + oidString + " (as AUGMENT for " + getName() + ") was not found in " + getMib().getName());

      return null;
    }

    return new MibValueSymbolFacade(baseSymbol.getParent());
  }

  /**
   * Searches this symbol's own MIB before each imported MIB in the order getAllImports gives; the
   * first match wins.
   */
  private MibValueSymbol getSymbolByValue(String oidString) {
    MibValueSymbol foundSymbol = getMib().getSymbolByValue(oidString);
    if (foundSymbol != null) {
      return foundSymbol;
    }
    Collection<MibImport> imports = getMib().getAllImports();
    for (MibImport eachImport : imports) {
      Mib importedMib = eachImport.getMib();
      foundSymbol = importedMib.getSymbolByValue(oidString);
      if (foundSymbol != null) {
        return foundSymbol;
      }
    }
    return null;
  }

  private Mib getMib() {
    return this.symbol.getMib();
  }

  /**
   * An INDEX entry of the row counts as foreign when its value's string does not start with this
   * table's OID string. For table T, an index on T.1.2 is skipped as this table's own, while one
   * on U.1.3 is returned; null indices and null values are logged and left out.
   */
  public List<SnmpIndex> getExternalIndices() {
    List<SnmpIndex> foreignIndices = new LinkedList();
    for (SnmpIndex index : getEntriesIndices()) {
      if (index == null) {
        SnmpLog.build().debug("Null index detected in " + this);
      }
      else
      {
        if (index.getValue() == null) {
          SnmpLog.build().debug("Null value in index " + index + " of " + this);
        }
        else
        {
          if (index.getValue().toString().startsWith(getOidString())) continue;
          foreignIndices.add(index);
        }
      }
    }
    return foreignIndices;
  }

  /**
   * Order is the augmented table's columns first, then this table's own; the list is always a
   * fresh LinkedList, so appending to it is fine.
   */
  public List<MibValueSymbol> getAllFieldSymbols()
  {
    List allFields = getAugmentedFields();
    allFields.addAll(getOwnFields());
    return allFields;
  }

  /**
   * Non-tables give an empty list, even if the symbol has children.
   */
  public List<MibValueSymbolFacade> getAllFields() {
    List allFields = new LinkedList();
    if (!isTable()) {
      return allFields;
    }
    for (MibValueSymbol each : getAllFieldSymbols()) {
      allFields.add(new MibValueSymbolFacade(each));
    }
    return allFields;
  }

  public boolean isTable() {
    return this.symbol.isTable();
  }

  /**
   * Linear search by exact name over the same columns as getAllFieldSymbols; returns the first
   * match or null.
   */
  public MibValueSymbolFacade getFieldNamed(String fieldName) {
    for (MibValueSymbol each : getAllFieldSymbols()) {
      if (each.getName().equals(fieldName)) {
        return new MibValueSymbolFacade(each);
      }
    }
    return null;
  }

  public MibValueSymbolFacade getParent() {
    MibValueSymbol parent = this.symbol.getParent();
    if (parent == null) {
      return null;
    }
    return new MibValueSymbolFacade(parent);
  }

  public String toString() {
    return getName().toString();
  }

  /**
   * Null, with a warning, when the symbol's type is not an SNMP OBJECT-TYPE.
   */
  public MibType getSyntax() {
    SnmpObjectType type = getType();
    if (type == null) {
      SnmpLog.build().warn("No syntax for symbol " + getName() + " as it is not OBJECT TYPE");

      return null;
    }
    return type.getSyntax();
  }

  public MibTypeTag getTag() {
    MibType syntax = getSyntax();
    if (syntax == null) {
      SnmpLog.build().warn("Symbol " + getName() + " has no tag");
      return null;
    }
    return syntax.getTag();
  }

  /**
   * Returns -1 when there is no syntax tag.
   */
  public int getSyntaxTagValue() {
    MibTypeTag tag = getTag();
    if (tag == null) {
      return -1;
    }
    return tag.getValue();
  }

  /**
   * Puts the tag category in the top two bits and ORs in the tag number, as in a BER identifier
   * octet: category 1 with value 2 gives 64 | 2 = 66. Returns -1 without a tag.
   */
  public int getBerEncodedType() {
    MibTypeTag tag = getTag();
    if (tag == null) {
      return -1;
    }
    return tag.getCategory() << 6 | tag.getValue();
  }

  /**
   * Returns a number only for a string syntax whose constraint is a SizeConstraint with exactly
   * one value of class ValueConstraint (subclasses fail the equals check) and whose text parses as
   * an integer, e.g. SIZE (6) gives 6. Ranges, several alternatives, non-size constraints (the
   * ClassCastException) and non-numeric text all give null.
   */
  public Integer getSizeConstraint() {
    StringType stringSyntaxType = getStringSyntaxTypeOrNull();
    if (stringSyntaxType == null) {
      return null;
    }
    if (!stringSyntaxType.hasConstraint()) {
      return null;
    }
    try
    {
      SizeConstraint constraint = (SizeConstraint)stringSyntaxType.getConstraint();
      ArrayList constraintValues = constraint.getValues();
      if (constraintValues.size() != 1) {
        return null;
      }
      Object constraintValue = constraintValues.get(0);
      Class constraintClass = constraintValue.getClass();
      if (!constraintClass.equals(ValueConstraint.class)) {
        return null;
      }
      try
      {
        return new Integer(((ValueConstraint)constraintValue).toString());
      }
      catch (NumberFormatException ex)
      {
      }

      return null;
    } catch (ClassCastException ex) {
    }
    return null;
  }

  public StringType getStringSyntaxTypeOrNull()
  {
    MibType syntaxType = getSyntax();
    if (!(syntaxType instanceof StringType)) {
      return null;
    }
    return (StringType)syntaxType;
  }

  /**
   * An unsupported code, including -1 from a missing tag, makes SNMP4J throw
   * IllegalArgumentException; this is logged and null is returned.
   */
  public Variable createVariable() {
    int syntaxCode = getBerEncodedType();
    try {
      return AbstractVariable.createFromSyntax(syntaxCode);
    }
    catch (IllegalArgumentException ex) {
      Logger.getLogger("ag.device.snmp").debug("Unable to build variable from symbol  " + this, ex);
    }
    return null;
  }

  /**
   * Reads the INDEX clause of this symbol itself, so it is meant to be called on an entry; a
   * non-OBJECT-TYPE gives an empty list.
   */
  public ArrayList<SnmpIndex> getIndices()
  {
    MibType type = this.symbol.getType();
    if (!(type instanceof SnmpObjectType)) {
      return new ArrayList();
    }
    ArrayList newIndices = null;
    newIndices = ((SnmpObjectType)type).getIndex();


    return newIndices;
  }

  /**
   * Same as getIndices but read from this table's row entry; empty when there is no entry or the
   * entry is not an OBJECT-TYPE.
   */
  private ArrayList<SnmpIndex> getEntriesIndices()
  {
    MibValueSymbolFacade entriesSymbol = getEntriesSymbol();
    if (entriesSymbol == null) {
      return new ArrayList();
    }
    SnmpObjectType type = entriesSymbol.getType();
    if (type == null) {
      return new ArrayList();
    }
    return type.getIndex();
  }
}
