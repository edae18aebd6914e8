// Part of the stand-in for the MIB parser library: turns the definitions MibReader read from one MIB
// module into a Mib, resolving names against the module itself, the MIBs it imports (already loaded)
// and the OID roots.
package net.percederberg.mibble;

import net.percederberg.mibble.MibReader.RawDef;
import net.percederberg.mibble.MibReader.RawImport;
import net.percederberg.mibble.MibReader.RawIndex;
import net.percederberg.mibble.MibReader.RawModule;
import net.percederberg.mibble.MibReader.RawNamed;
import net.percederberg.mibble.MibReader.RawOidPart;
import net.percederberg.mibble.MibReader.RawRange;
import net.percederberg.mibble.MibReader.RawType;
import net.percederberg.mibble.MibReader.Token;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpIndex;
import net.percederberg.mibble.snmp.SnmpMacroType;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpTextualConvention;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.ConstructedType;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.ObjectIdentifierType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.NumberValue;
import net.percederberg.mibble.value.ObjectIdentifierValue;
import net.percederberg.mibble.value.StringValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MibResolver
{
  private static final MibTypeTag INTEGER_TAG  = new MibTypeTag(MibTypeTag.UNIVERSAL_CATEGORY, 2);
  private static final MibTypeTag BITS_TAG     = new MibTypeTag(MibTypeTag.UNIVERSAL_CATEGORY, 3);
  private static final MibTypeTag STRING_TAG   = new MibTypeTag(MibTypeTag.UNIVERSAL_CATEGORY, 4);
  private static final MibTypeTag NULL_TAG     = new MibTypeTag(MibTypeTag.UNIVERSAL_CATEGORY, 5);
  private static final MibTypeTag OID_TAG      = new MibTypeTag(MibTypeTag.UNIVERSAL_CATEGORY, 6);
  private static final MibTypeTag SEQUENCE_TAG = new MibTypeTag(MibTypeTag.UNIVERSAL_CATEGORY, 16);

  private final MibLoader loader;
  private final RawModule raw;
  private final File file;
  private final MibLoaderLog log;
  private final Mib mib;

  private final Map<String, RawDef> defs = new HashMap<String, RawDef>();
  private final Map<String, Mib> importedFrom = new HashMap<String, Mib>();
  private final Set<String> typesInProgress = new HashSet<String>();
  private final Set<String> typesDone = new HashSet<String>();
  private final Set<String> oidsInProgress = new HashSet<String>();
  private final Set<String> oidsDone = new HashSet<String>();

  MibResolver(MibLoader loader, RawModule raw, File file, MibLoaderLog log)
  {
    this.loader = loader;
    this.raw = raw;
    this.file = file;
    this.log = log;
    this.mib = new Mib(raw.name, file);
  }

  Mib resolve()
  {
    for (String each : raw.macros)
    {
      mib.addMacro(each);
    }
    for (RawImport each : raw.imports)
    {
      Mib imported = loader.getMib(each.module);
      if (imported == null)
      {
        log.addError(file, each.line, "couldn't find referenced MIB '" + each.module + "'");
        continue;
      }
      mib.addImport(new MibImport(imported));
      for (String symbol : each.symbols)
      {
        if (!imported.defines(symbol))
        {
          log.addWarning(file, each.line, "symbol '" + symbol + "' not defined in MIB '" + each.module + "'");
        }
        else if (!importedFrom.containsKey(symbol))
        {
          importedFrom.put(symbol, imported);
        }
      }
    }
    for (RawDef each : raw.defs)
    {
      if (mib.getSymbol(each.name) != null)
      {
        log.addWarning(file, each.line, "symbol '" + each.name + "' redefined, the first definition is kept");
        continue;
      }
      defs.put(each.name, each);
      mib.addSymbol(each.isType ? new MibTypeSymbol(each.name, mib, each.line) : new MibValueSymbol(each.name, mib, each.line));
    }
    for (RawDef each : raw.defs)
    {
      if (each.isType)
      {
        resolveTypeSymbol(each.name);
      }
    }
    for (RawDef each : raw.defs)
    {
      if (!each.isType)
      {
        resolveValueSymbol(each);
      }
    }
    return mib;
  }

  private void resolveTypeSymbol(String name)
  {
    if (typesDone.contains(name))
    {
      return;
    }
    RawDef def = defs.get(name);
    if (!typesInProgress.add(name))
    {
      log.addError(file, def.line, "circular definition of type '" + name + "'");
      return;
    }
    MibType type = resolveType(def.type, def.textualConvention ? null : name);
    if (def.textualConvention && type != null)
    {
      type = new SnmpTextualConvention(def.displayHint, def.description, type);
    }
    ((MibTypeSymbol)mib.getSymbol(name)).setType(type);
    typesInProgress.remove(name);
    typesDone.add(name);
  }

  /**
   * @param assignedName the name of a type assignment that gives the type a tag of its own (as
   *          "IpAddress ::= [APPLICATION 0] IMPLICIT OCTET STRING"); the type then takes that name
   */
  private MibType resolveType(RawType raw, String assignedName)
  {
    if (raw == null)
    {
      return null;
    }
    MibType type;
    if (raw.base != null)
    {
      type = resolveBaseType(raw);
    }
    else
    {
      MibTypeSymbol reference = findTypeSymbol(raw.reference, raw.referenceModule);
      if (reference == null)
      {
        log.addError(file, raw.line, "undefined type '" + raw.reference + "'");
        return null;
      }
      MibType target = reference.getType();
      if (target instanceof SnmpTextualConvention)
      {
        target = ((SnmpTextualConvention)target).getSyntax();
      }
      if (target == null)
      {
        return null;
      }
      if (raw.named != null && target instanceof IntegerType)
      {
        target = new IntegerType(target.getName(), target.getTag(), namedSymbols(raw.named));
      }
      else if (raw.named != null && target instanceof BitSetType)
      {
        target = new BitSetType(target.getName(), target.getTag(), namedSymbols(raw.named));
      }
      if (raw.size != null && target instanceof StringType)
      {
        target = ((StringType)target).withConstraint(sizeConstraint(raw.size));
      }
      type = target.derive(null, null, reference);
    }
    if (type != null && raw.tagCategory >= 0)
    {
      type = type.derive(assignedName, new MibTypeTag(raw.tagCategory, raw.tagNumber), type.getReferenceSymbol());
    }
    return type;
  }

  private MibType resolveBaseType(RawType raw)
  {
    String base = raw.base;
    if (base.equals("INTEGER"))
    {
      return new IntegerType(base, INTEGER_TAG, namedSymbols(raw.named));
    }
    if (base.equals("OCTET STRING"))
    {
      return new StringType(base, STRING_TAG, raw.size == null ? null : sizeConstraint(raw.size));
    }
    if (base.equals("OBJECT IDENTIFIER"))
    {
      return new ObjectIdentifierType(base, OID_TAG);
    }
    if (base.equals("BITS"))
    {
      // SNMP carries BITS as an OCTET STRING
      return new BitSetType(base, STRING_TAG, namedSymbols(raw.named));
    }
    if (base.equals("BIT STRING"))
    {
      return new BitSetType(base, BITS_TAG, namedSymbols(raw.named));
    }
    if (base.equals("NULL"))
    {
      return new ConstructedType(base, NULL_TAG, ConstructedType.NULL);
    }
    if (base.equals("SEQUENCE OF"))
    {
      return new ConstructedType(base, SEQUENCE_TAG, ConstructedType.SEQUENCE_OF);
    }
    if (base.equals("SEQUENCE"))
    {
      return new ConstructedType(base, SEQUENCE_TAG, ConstructedType.SEQUENCE);
    }
    // CHOICE: a choice of one alternative (as NetworkAddress) is that alternative
    if (raw.elements.size() == 1)
    {
      return resolveType(raw.elements.get(0), null);
    }
    return new ConstructedType(base, null, ConstructedType.CHOICE);
  }

  private MibValueSymbol[] namedSymbols(List<RawNamed> named)
  {
    if (named == null)
    {
      return new MibValueSymbol[0];
    }
    MibValueSymbol[] symbols = new MibValueSymbol[named.size()];
    for (int i = 0; i < symbols.length; i++)
    {
      RawNamed each = named.get(i);
      symbols[i] = new MibValueSymbol(each.name, mib, each.line);
      symbols[i].setValue(new NumberValue(each.name, Long.valueOf(each.value)));
    }
    return symbols;
  }

  private SizeConstraint sizeConstraint(List<RawRange> ranges)
  {
    List<Constraint> values = new ArrayList<Constraint>();
    for (RawRange each : ranges)
    {
      if (each.single && each.lower != null)
      {
        values.add(new ValueConstraint(each.lower.longValue()));
      }
      else
      {
        values.add(new ValueRangeConstraint(each.lower, each.upper));
      }
    }
    return new SizeConstraint(values);
  }

  private MibTypeSymbol findTypeSymbol(String name, String module)
  {
    if (module != null)
    {
      Mib other = loader.getMib(module);
      MibSymbol symbol = other == null ? null : other.getSymbol(name);
      return symbol instanceof MibTypeSymbol ? (MibTypeSymbol)symbol : null;
    }
    if (defs.containsKey(name) && defs.get(name).isType)
    {
      resolveTypeSymbol(name);
      return (MibTypeSymbol)mib.getSymbol(name);
    }
    Mib other = importedFrom.get(name);
    MibSymbol symbol = other == null ? null : other.getSymbol(name);
    return symbol instanceof MibTypeSymbol ? (MibTypeSymbol)symbol : null;
  }

  private void resolveValueSymbol(RawDef def)
  {
    MibValueSymbol symbol = (MibValueSymbol)mib.getSymbol(def.name);
    if (def.oid != null)
    {
      resolveOid(def.name);
    }
    else if (def.otherValue != null && def.otherValue.kind == MibReader.NUMBER)
    {
      symbol.setValue(new NumberValue(def.name, Long.valueOf(def.otherValue.text)));
    }
    else if (def.otherValue != null)
    {
      symbol.setValue(new StringValue(def.otherValue.text));
    }

    if (def.macro.equals("OBJECT IDENTIFIER"))
    {
      symbol.setType(new ObjectIdentifierType("OBJECT IDENTIFIER", OID_TAG));
    }
    else if (def.macro.equals("OBJECT-TYPE"))
    {
      MibType syntax = resolveType(def.syntax, null);
      if (def.syntax == null)
      {
        log.addError(file, def.line, "no SYNTAX for OBJECT-TYPE '" + def.name + "'");
      }
      List<SnmpIndex> index = new ArrayList<SnmpIndex>();
      for (RawIndex each : def.index)
      {
        index.add(new SnmpIndex(each.simpleName ? findOid(each.text) : null, each.text));
      }
      MibValue augments = null;
      if (def.augments != null)
      {
        augments = findOid(def.augments);
        if (augments == null)
        {
          log.addWarning(file, def.line, "undefined AUGMENTS '" + def.augments + "' of '" + def.name + "'");
        }
      }
      symbol.setType(new SnmpObjectType(syntax, new SnmpAccess(def.access), def.description, index, augments, defaultValue(def.defval, syntax)));
    }
    else
    {
      symbol.setType(new SnmpMacroType(def.macro, def.description));
    }
  }

  private MibValue defaultValue(List<Token> tokens, MibType syntax)
  {
    if (tokens == null || tokens.isEmpty())
    {
      return null;
    }
    if (tokens.size() > 1)
    {
      StringBuilder sb = new StringBuilder();
      for (Token each : tokens)
      {
        sb.append(sb.length() > 0 && !each.is(",") ? " " : "").append(each.text);
      }
      return new StringValue(sb.toString());
    }
    Token t = tokens.get(0);
    if (t.kind == MibReader.NUMBER)
    {
      return new NumberValue(null, Long.valueOf(t.text));
    }
    if (t.kind == MibReader.IDENT)
    {
      MibValueSymbol[] named = syntax instanceof IntegerType ? ((IntegerType)syntax).getAllSymbols() : new MibValueSymbol[0];
      for (MibValueSymbol each : named)
      {
        if (each.getName().equals(t.text))
        {
          return each.getValue();
        }
      }
      MibValue oid = findOid(t.text);
      if (oid != null)
      {
        return oid;
      }
    }
    if (t.kind == MibReader.BINHEX)
    {
      return new StringValue(t.text.substring(0, t.text.length() - 1));
    }
    return new StringValue(t.text);
  }

  /**
   * The OID value of a name: a value symbol of this module, of an imported MIB, or an OID root;
   * null when none is known.
   */
  private ObjectIdentifierValue findOid(String name)
  {
    if (defs.containsKey(name) && !defs.get(name).isType)
    {
      resolveOid(name);
      MibValue value = ((MibValueSymbol)mib.getSymbol(name)).getValue();
      return value instanceof ObjectIdentifierValue ? (ObjectIdentifierValue)value : null;
    }
    Mib other = importedFrom.get(name);
    MibSymbol symbol = other == null ? null : other.getSymbol(name);
    if (symbol instanceof MibValueSymbol && ((MibValueSymbol)symbol).getValue() instanceof ObjectIdentifierValue)
    {
      return (ObjectIdentifierValue)((MibValueSymbol)symbol).getValue();
    }
    return loader.getRoot(name);
  }

  private void resolveOid(String name)
  {
    if (oidsDone.contains(name))
    {
      return;
    }
    RawDef def = defs.get(name);
    if (def.oid == null)
    {
      oidsDone.add(name);
      return;
    }
    if (!oidsInProgress.add(name))
    {
      log.addError(file, def.line, "circular OID reference in '" + name + "'");
      return;
    }
    MibValueSymbol symbol = (MibValueSymbol)mib.getSymbol(name);
    ObjectIdentifierValue value = buildOid(def, symbol);
    if (value != null)
    {
      value.setSymbol(symbol);
      symbol.setValue(value);
      mib.addOwnValue(value);
      mib.addSymbolOid(value.toString(), symbol);
    }
    oidsInProgress.remove(name);
    oidsDone.add(name);
  }

  private ObjectIdentifierValue buildOid(RawDef def, MibValueSymbol symbol)
  {
    List<RawOidPart> parts = def.oid;
    if (parts.isEmpty())
    {
      log.addError(file, def.line, "empty OID value of '" + def.name + "'");
      return null;
    }
    RawOidPart first = parts.get(0);
    ObjectIdentifierValue parent;
    if (first.number == null)
    {
      parent = findOid(first.name);
      if (parent == null)
      {
        log.addError(file, def.line, "undefined symbol '" + first.name + "' in OID value of '" + def.name + "'");
        return null;
      }
    }
    else
    {
      parent = loader.getRoot(first.number.intValue());
      if (parent == null)
      {
        log.addError(file, def.line, "no OID root numbered " + first.number + " in OID value of '" + def.name + "'");
        return null;
      }
    }
    if (parts.size() == 1)
    {
      // an alias of another node
      return new ObjectIdentifierValue(parent.getParent(), parent.getValue(), def.name);
    }
    for (int i = 1; i < parts.size() - 1; i++)
    {
      RawOidPart part = parts.get(i);
      if (part.number == null)
      {
        log.addError(file, def.line, "no number for '" + part.name + "' in OID value of '" + def.name + "'");
        return null;
      }
      ObjectIdentifierValue node = new ObjectIdentifierValue(parent, part.number.intValue(), part.name);
      if (part.name != null)
      {
        MibValueSymbol implicit = new MibValueSymbol(part.name, mib, def.line);
        implicit.setType(new ObjectIdentifierType("OBJECT IDENTIFIER", OID_TAG));
        implicit.setValue(node);
        node.setSymbol(implicit);
      }
      mib.addOwnValue(node);
      parent = node;
    }
    RawOidPart last = parts.get(parts.size() - 1);
    if (last.number == null)
    {
      log.addError(file, def.line, "no number for '" + last.name + "' in OID value of '" + def.name + "'");
      return null;
    }
    return new ObjectIdentifierValue(parent, last.number.intValue(), def.name);
  }
}
