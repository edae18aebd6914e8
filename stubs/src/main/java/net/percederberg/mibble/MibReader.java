// Part of the stand-in for the MIB parser library: reads the text of SMIv1/SMIv2 MIB modules
// (IMPORTS, type assignments, TEXTUAL-CONVENTION, OBJECT IDENTIFIER, OBJECT-TYPE and the other SNMP
// macros) into plain definitions that MibResolver turns into symbols.
package net.percederberg.mibble;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MibReader
{
  static final int IDENT  = 0;
  static final int NUMBER = 1;
  static final int STRING = 2;
  static final int BINHEX = 3;
  static final int SYMBOL = 4;

  static class Token
  {
    final int kind;
    final String text;
    final int line;

    Token(int kind, String text, int line)
    {
      this.kind = kind;
      this.text = text;
      this.line = line;
    }

    boolean is(String s)
    {
      return (kind == IDENT || kind == SYMBOL) && text.equals(s);
    }

    @Override
    public String toString()
    {
      return kind == STRING ? "\"" + text + "\"" : text;
    }
  }

  static class ParseException extends Exception
  {
    final int line;

    ParseException(int line, String message)
    {
      super(message);
      this.line = line;
    }
  }

  static class RawModule
  {
    String name;
    int line;
    final List<RawImport> imports = new ArrayList<RawImport>();
    final List<RawDef> defs = new ArrayList<RawDef>();
    final Set<String> macros = new HashSet<String>();
  }

  static class RawImport
  {
    String module;
    int line;
    List<String> symbols;
  }

  static class RawDef
  {
    String name;
    int line;
    boolean isType;
    // a type assignment: its type, or a TEXTUAL-CONVENTION
    RawType type;
    boolean textualConvention;
    String displayHint;
    String description;
    // a value assignment: "OBJECT IDENTIFIER", "OBJECT-TYPE" or the macro or type named before ::=
    String macro;
    RawType syntax;
    String access;
    final List<RawIndex> index = new ArrayList<RawIndex>();
    String augments;
    List<Token> defval;
    List<RawOidPart> oid;
    Token otherValue;
  }

  static class RawType
  {
    int line;
    int tagCategory = -1;
    int tagNumber;
    String base;
    String reference;
    String referenceModule;
    List<RawNamed> named;
    List<RawRange> size;
    final List<RawType> elements = new ArrayList<RawType>();
    RawType elementType;
  }

  static class RawNamed
  {
    String name;
    long value;
    int line;
  }

  static class RawRange
  {
    Long lower;
    Long upper;
    boolean single;
  }

  static class RawOidPart
  {
    String name;
    Integer number;
  }

  static class RawIndex
  {
    String text;
    boolean simpleName;
  }

  private final List<Token> tokens;
  private int pos;

  MibReader(String text)
  {
    this.tokens = tokenize(text);
  }

  List<RawModule> read() throws ParseException
  {
    List<RawModule> modules = new ArrayList<RawModule>();
    while (pos < tokens.size())
    {
      modules.add(readModule());
    }
    if (modules.isEmpty())
    {
      throw new ParseException(1, "no MIB module found");
    }
    return modules;
  }

  private RawModule readModule() throws ParseException
  {
    Token name = expectIdent();
    RawModule module = new RawModule();
    module.name = name.text;
    module.line = name.line;
    if (peek("{"))
    {
      collectBraces();
    }
    expect("DEFINITIONS");
    while (!peek("::="))
    {
      next();
    }
    expect("::=");
    expect("BEGIN");
    while (!peek("END"))
    {
      if (peek("EXPORTS"))
      {
        while (!next().is(";"))
        {
          // the exported names are not needed: every definition can be imported
        }
      }
      else if (peek("IMPORTS"))
      {
        readImports(module);
      }
      else
      {
        readAssignment(module);
      }
    }
    expect("END");
    return module;
  }

  private void readImports(RawModule module) throws ParseException
  {
    expect("IMPORTS");
    List<String> symbols = new ArrayList<String>();
    while (!peek(";"))
    {
      Token t = next();
      if (t.is("FROM"))
      {
        Token from = expectIdent();
        RawImport imp = new RawImport();
        imp.module = from.text;
        imp.line = from.line;
        imp.symbols = symbols;
        module.imports.add(imp);
        symbols = new ArrayList<String>();
        if (peek("{"))
        {
          collectBraces();
        }
      }
      else if (t.kind == IDENT)
      {
        symbols.add(t.text);
      }
      else if (!t.is(","))
      {
        throw new ParseException(t.line, "unexpected '" + t + "' in IMPORTS");
      }
    }
    expect(";");
  }

  private void readAssignment(RawModule module) throws ParseException
  {
    Token name = expectIdent();
    if (peek("MACRO"))
    {
      next();
      expect("::=");
      expect("BEGIN");
      while (!next().is("END"))
      {
        // a macro body only defines notation; the macros themselves are known by name
      }
      module.macros.add(name.text);
      return;
    }
    RawDef def = new RawDef();
    def.name = name.text;
    def.line = name.line;
    if (peek("::="))
    {
      next();
      def.isType = true;
      if (peek("TEXTUAL-CONVENTION"))
      {
        next();
        def.textualConvention = true;
        readTextualConvention(def);
      }
      else
      {
        def.type = readType();
      }
      module.defs.add(def);
      return;
    }
    if (peek("OBJECT") && peek(1, "IDENTIFIER"))
    {
      next();
      next();
      def.macro = "OBJECT IDENTIFIER";
    }
    else if (peek("OBJECT-TYPE"))
    {
      next();
      def.macro = "OBJECT-TYPE";
      readObjectType(def);
    }
    else
    {
      def.macro = next().text;
      int depth = 0;
      while (depth > 0 || !peek("::="))
      {
        Token t = next();
        if (t.is("{") || t.is("("))
        {
          depth++;
        }
        else if (t.is("}") || t.is(")"))
        {
          depth--;
        }
        else if (t.is("DESCRIPTION") && def.description == null && peekKind(STRING))
        {
          def.description = next().text;
        }
      }
    }
    expect("::=");
    if (peek("{"))
    {
      def.oid = readOid();
    }
    else
    {
      def.otherValue = next();
    }
    module.defs.add(def);
  }

  private void readTextualConvention(RawDef def) throws ParseException
  {
    while (true)
    {
      Token clause = expectIdent();
      if (clause.is("DISPLAY-HINT"))
      {
        def.displayHint = expectString().text;
      }
      else if (clause.is("STATUS"))
      {
        // The status is read and dropped here, and the REFERENCE text below is too; the library's
        // textual convention keeps both.
        expectIdent();
      }
      else if (clause.is("DESCRIPTION"))
      {
        def.description = expectString().text;
      }
      else if (clause.is("REFERENCE"))
      {
        expectString();
      }
      else if (clause.is("SYNTAX"))
      {
        def.type = readType();
        return;
      }
      else
      {
        throw new ParseException(clause.line, "unexpected '" + clause + "' in TEXTUAL-CONVENTION " + def.name);
      }
    }
  }

  private void readObjectType(RawDef def) throws ParseException
  {
    while (!peek("::="))
    {
      Token clause = expectIdent();
      if (clause.is("SYNTAX"))
      {
        def.syntax = readType();
      }
      else if (clause.is("DESCRIPTION"))
      {
        def.description = expectString().text;
      }
      else if (clause.is("UNITS") || clause.is("REFERENCE"))
      {
        // Units and reference text are read and dropped, and so is the STATUS below; the library's
        // OBJECT-TYPE keeps all three.
        expectString();
      }
      else if (clause.is("ACCESS") || clause.is("MAX-ACCESS"))
      {
        def.access = expectIdent().text;
      }
      else if (clause.is("STATUS"))
      {
        expectIdent();
      }
      else if (clause.is("INDEX"))
      {
        readIndex(def);
      }
      else if (clause.is("AUGMENTS"))
      {
        expect("{");
        def.augments = expectIdent().text;
        expect("}");
      }
      else if (clause.is("DEFVAL"))
      {
        def.defval = collectBraces();
      }
      else
      {
        throw new ParseException(clause.line, "unexpected '" + clause + "' in OBJECT-TYPE " + def.name);
      }
    }
  }

  private void readIndex(RawDef def) throws ParseException
  {
    expect("{");
    while (!peek("}"))
    {
      RawIndex index = new RawIndex();
      // IMPLIED only changes how the index is encoded, which the OID of the item does not show
      if (peek("IMPLIED"))
      {
        next();
      }
      StringBuilder text = new StringBuilder();
      int count = 0;
      while (!peek(",") && !peek("}"))
      {
        Token t = next();
        text.append(count++ > 0 ? " " : "").append(t.text);
        index.simpleName = count == 1 && t.kind == IDENT;
      }
      index.text = text.toString();
      def.index.add(index);
      if (peek(","))
      {
        next();
      }
    }
    expect("}");
  }

  private RawType readType() throws ParseException
  {
    RawType type = new RawType();
    type.line = current().line;
    if (peek("["))
    {
      next();
      Token t = next();
      type.tagCategory = MibTypeTag.CONTEXT_SPECIFIC_CATEGORY;
      if (t.is("UNIVERSAL"))
      {
        type.tagCategory = MibTypeTag.UNIVERSAL_CATEGORY;
        t = next();
      }
      else if (t.is("APPLICATION"))
      {
        type.tagCategory = MibTypeTag.APPLICATION_CATEGORY;
        t = next();
      }
      else if (t.is("PRIVATE"))
      {
        type.tagCategory = MibTypeTag.PRIVATE_CATEGORY;
        t = next();
      }
      if (t.kind != NUMBER)
      {
        throw new ParseException(t.line, "tag number expected, found '" + t + "'");
      }
      type.tagNumber = Integer.parseInt(t.text);
      expect("]");
      if (peek("IMPLICIT") || peek("EXPLICIT"))
      {
        next();
      }
    }
    Token base = expectIdent();
    if (base.is("INTEGER"))
    {
      type.base = "INTEGER";
    }
    else if (base.is("OCTET"))
    {
      expect("STRING");
      type.base = "OCTET STRING";
    }
    else if (base.is("OBJECT"))
    {
      expect("IDENTIFIER");
      type.base = "OBJECT IDENTIFIER";
    }
    else if (base.is("BITS"))
    {
      type.base = "BITS";
    }
    else if (base.is("BIT"))
    {
      expect("STRING");
      type.base = "BIT STRING";
    }
    else if (base.is("NULL"))
    {
      type.base = "NULL";
    }
    else if (base.is("SEQUENCE"))
    {
      if (peek("OF"))
      {
        next();
        type.base = "SEQUENCE OF";
        type.elementType = readType();
      }
      else
      {
        type.base = "SEQUENCE";
        readElements(type);
      }
    }
    else if (base.is("CHOICE"))
    {
      type.base = "CHOICE";
      readElements(type);
    }
    else
    {
      type.reference = base.text;
      if (peek(".") && peekKind(1, IDENT))
      {
        next();
        type.referenceModule = base.text;
        type.reference = next().text;
      }
    }
    if (peek("{") && type.elements.isEmpty() && type.elementType == null)
    {
      type.named = readNamedNumbers();
    }
    while (peek("("))
    {
      readConstraint(type);
    }
    return type;
  }

  private void readElements(RawType type) throws ParseException
  {
    expect("{");
    while (!peek("}"))
    {
      expectIdent();
      type.elements.add(readType());
      if (peek(","))
      {
        next();
      }
    }
    expect("}");
  }

  private List<RawNamed> readNamedNumbers() throws ParseException
  {
    List<RawNamed> named = new ArrayList<RawNamed>();
    expect("{");
    while (!peek("}"))
    {
      Token name = expectIdent();
      expect("(");
      Token number = next();
      if (number.kind != NUMBER)
      {
        throw new ParseException(number.line, "number expected for '" + name + "', found '" + number + "'");
      }
      expect(")");
      RawNamed each = new RawNamed();
      each.name = name.text;
      each.value = Long.parseLong(number.text);
      each.line = name.line;
      named.add(each);
      if (peek(","))
      {
        next();
      }
    }
    expect("}");
    return named;
  }

  private void readConstraint(RawType type) throws ParseException
  {
    expect("(");
    if (peek("SIZE"))
    {
      next();
      expect("(");
      type.size = readRanges();
      expect(")");
    }
    else
    {
      // Value ranges such as (0..65535) are only read to get past them and are not kept on the
      // type. The library keeps them as a constraint of the type; only SIZE survives here.
      readRanges();
    }
    expect(")");
  }

  private List<RawRange> readRanges() throws ParseException
  {
    List<RawRange> ranges = new ArrayList<RawRange>();
    while (true)
    {
      RawRange range = new RawRange();
      range.lower = readBound(next());
      range.single = true;
      range.upper = range.lower;
      if (peek(".."))
      {
        next();
        range.single = false;
        range.upper = readBound(next());
      }
      ranges.add(range);
      if (!peek("|"))
      {
        return ranges;
      }
      next();
    }
  }

  /**
   * A bound as a number; null for MIN, MAX or a value too large for a long.
   */
  private Long readBound(Token t) throws ParseException
  {
    BigInteger value;
    if (t.kind == NUMBER)
    {
      value = new BigInteger(t.text);
    }
    else if (t.kind == BINHEX && t.text.length() > 1)
    {
      boolean hex = t.text.endsWith("H");
      String digits = t.text.substring(0, t.text.length() - 1);
      value = digits.isEmpty() ? BigInteger.ZERO : new BigInteger(digits, hex ? 16 : 2);
    }
    else if (t.kind == IDENT)
    {
      return null;
    }
    else
    {
      throw new ParseException(t.line, "range bound expected, found '" + t + "'");
    }
    return value.bitLength() < 64 ? Long.valueOf(value.longValue()) : null;
  }

  private List<RawOidPart> readOid() throws ParseException
  {
    List<RawOidPart> parts = new ArrayList<RawOidPart>();
    expect("{");
    while (!peek("}"))
    {
      Token t = next();
      RawOidPart part = new RawOidPart();
      if (t.kind == IDENT)
      {
        part.name = t.text;
        if (peek("("))
        {
          next();
          part.number = Integer.valueOf(expectNumber().text);
          expect(")");
        }
      }
      else if (t.kind == NUMBER)
      {
        part.number = Integer.valueOf(t.text);
      }
      else
      {
        throw new ParseException(t.line, "unexpected '" + t + "' in OBJECT IDENTIFIER value");
      }
      parts.add(part);
    }
    expect("}");
    return parts;
  }

  /**
   * The tokens between a pair of braces, without the outer braces.
   */
  private List<Token> collectBraces() throws ParseException
  {
    List<Token> inner = new ArrayList<Token>();
    expect("{");
    int depth = 1;
    while (true)
    {
      Token t = next();
      if (t.is("{"))
      {
        depth++;
      }
      else if (t.is("}") && --depth == 0)
      {
        return inner;
      }
      inner.add(t);
    }
  }

  private Token current() throws ParseException
  {
    if (pos >= tokens.size())
    {
      throw new ParseException(tokens.isEmpty() ? 1 : tokens.get(tokens.size() - 1).line, "unexpected end of file");
    }
    return tokens.get(pos);
  }

  private Token next() throws ParseException
  {
    Token t = current();
    pos++;
    return t;
  }

  private boolean peek(String s)
  {
    return peek(0, s);
  }

  private boolean peek(int ahead, String s)
  {
    return pos + ahead < tokens.size() && tokens.get(pos + ahead).is(s);
  }

  private boolean peekKind(int kind)
  {
    return peekKind(0, kind);
  }

  private boolean peekKind(int ahead, int kind)
  {
    return pos + ahead < tokens.size() && tokens.get(pos + ahead).kind == kind;
  }

  private void expect(String s) throws ParseException
  {
    Token t = next();
    if (!t.is(s))
    {
      throw new ParseException(t.line, "'" + s + "' expected, found '" + t + "'");
    }
  }

  private Token expectIdent() throws ParseException
  {
    return expectKind(IDENT, "identifier");
  }

  private Token expectString() throws ParseException
  {
    return expectKind(STRING, "quoted string");
  }

  private Token expectNumber() throws ParseException
  {
    return expectKind(NUMBER, "number");
  }

  private Token expectKind(int kind, String what) throws ParseException
  {
    Token t = next();
    if (t.kind != kind)
    {
      throw new ParseException(t.line, what + " expected, found '" + t + "'");
    }
    return t;
  }

  /**
   * Splits the text into tokens, dropping white space and comments. A comment runs from "--" to the
   * end of the line or to the next "--" that is not part of a longer run of dashes.
   */
  static List<Token> tokenize(String text)
  {
    List<Token> result = new ArrayList<Token>();
    int n = text.length();
    int i = 0;
    int line = 1;
    while (i < n)
    {
      char c = text.charAt(i);
      if (c == '\n')
      {
        line++;
        i++;
      }
      else if (Character.isWhitespace(c))
      {
        i++;
      }
      else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-')
      {
        i = skipComment(text, i);
      }
      else if (c == '"')
      {
        int start = line;
        int end = text.indexOf('"', i + 1);
        if (end < 0)
        {
          end = n;
        }
        String content = text.substring(i + 1, end);
        for (int k = 0; k < content.length(); k++)
        {
          if (content.charAt(k) == '\n')
          {
            line++;
          }
        }
        result.add(new Token(STRING, normalizeString(content), start));
        i = end + 1;
      }
      else if (c == '\'')
      {
        int end = text.indexOf('\'', i + 1);
        if (end < 0 || end + 1 >= n)
        {
          result.add(new Token(SYMBOL, "'", line));
          i++;
        }
        else
        {
          String digits = text.substring(i + 1, end).replaceAll("\\s", "");
          char suffix = Character.toUpperCase(text.charAt(end + 1));
          result.add(new Token(BINHEX, digits + suffix, line));
          i = end + 2;
        }
      }
      else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(text.charAt(i + 1))))
      {
        int start = i;
        i++;
        while (i < n && Character.isDigit(text.charAt(i)))
        {
          i++;
        }
        result.add(new Token(NUMBER, text.substring(start, i), line));
      }
      else if (Character.isLetter(c))
      {
        int start = i;
        i++;
        while (i < n)
        {
          char d = text.charAt(i);
          if (Character.isLetterOrDigit(d) || d == '_' || (d == '-' && !(i + 1 < n && text.charAt(i + 1) == '-')))
          {
            i++;
          }
          else
          {
            break;
          }
        }
        result.add(new Token(IDENT, text.substring(start, i), line));
      }
      else if (text.startsWith("::=", i))
      {
        result.add(new Token(SYMBOL, "::=", line));
        i += 3;
      }
      else if (text.startsWith("..", i))
      {
        result.add(new Token(SYMBOL, "..", line));
        i += 2;
      }
      else
      {
        result.add(new Token(SYMBOL, String.valueOf(c), line));
        i++;
      }
    }
    return result;
  }

  private static int skipComment(String text, int start)
  {
    int n = text.length();
    int i = start + 2;
    boolean dashRun = i < n && text.charAt(i) == '-';
    while (i < n && text.charAt(i) != '\n')
    {
      if (!dashRun && text.charAt(i) == '-' && i + 1 < n && text.charAt(i + 1) == '-' && text.charAt(i - 1) != '-'
          && !(i + 2 < n && text.charAt(i + 2) == '-'))
      {
        return i + 2;
      }
      i++;
    }
    return i;
  }

  /**
   * Trims each line of a quoted string and joins the lines with "\n".
   */
  private static String normalizeString(String content)
  {
    String[] lines = content.replace("\r", "").split("\n", -1);
    StringBuilder sb = new StringBuilder();
    for (int k = 0; k < lines.length; k++)
    {
      if (k > 0)
      {
        sb.append('\n');
      }
      sb.append(lines[k].trim());
    }
    return sb.toString().trim();
  }
}
