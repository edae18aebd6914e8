package com.renretec.linkserver.query.sql.generated;

/**
 * Token literal values and constants.
 */
public interface SqlParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int K_ALL = 5;
  /** RegularExpression Id. */
  int K_AND = 6;
  /** RegularExpression Id. */
  int K_ANY = 7;
  /** RegularExpression Id. */
  int K_AS = 8;
  /** RegularExpression Id. */
  int K_ASC = 9;
  /** RegularExpression Id. */
  int K_BEGIN = 10;
  /** RegularExpression Id. */
  int K_BETWEEN = 11;
  /** RegularExpression Id. */
  int K_BINARY_INTEGER = 12;
  /** RegularExpression Id. */
  int K_BOOLEAN = 13;
  /** RegularExpression Id. */
  int K_BY = 14;
  /** RegularExpression Id. */
  int K_CHAR = 15;
  /** RegularExpression Id. */
  int K_CLOSE = 16;
  /** RegularExpression Id. */
  int K_COMMENT = 17;
  /** RegularExpression Id. */
  int K_COMMIT = 18;
  /** RegularExpression Id. */
  int K_CONNECT = 19;
  /** RegularExpression Id. */
  int K_CONSTANT = 20;
  /** RegularExpression Id. */
  int K_CROSS = 21;
  /** RegularExpression Id. */
  int K_CURRENT = 22;
  /** RegularExpression Id. */
  int K_CURSOR = 23;
  /** RegularExpression Id. */
  int K_DATE = 24;
  /** RegularExpression Id. */
  int K_DECIMAL = 25;
  /** RegularExpression Id. */
  int K_DECLARE = 26;
  /** RegularExpression Id. */
  int K_DEFAULT = 27;
  /** RegularExpression Id. */
  int K_DELETE = 28;
  /** RegularExpression Id. */
  int K_DESC = 29;
  /** RegularExpression Id. */
  int K_DISTINCT = 30;
  /** RegularExpression Id. */
  int K_DO = 31;
  /** RegularExpression Id. */
  int K_ELSE = 32;
  /** RegularExpression Id. */
  int K_ELSIF = 33;
  /** RegularExpression Id. */
  int K_END = 34;
  /** RegularExpression Id. */
  int K_EXCEPTION = 35;
  /** RegularExpression Id. */
  int K_EXCEPTION_INIT = 36;
  /** RegularExpression Id. */
  int K_EXCLUSIVE = 37;
  /** RegularExpression Id. */
  int K_EXISTS = 38;
  /** RegularExpression Id. */
  int K_EXIT = 39;
  /** RegularExpression Id. */
  int K_FETCH = 40;
  /** RegularExpression Id. */
  int K_FLOAT = 41;
  /** RegularExpression Id. */
  int K_FOR = 42;
  /** RegularExpression Id. */
  int K_FROM = 43;
  /** RegularExpression Id. */
  int K_FULL = 44;
  /** RegularExpression Id. */
  int K_FUNCTION = 45;
  /** RegularExpression Id. */
  int K_GOTO = 46;
  /** RegularExpression Id. */
  int K_GROUP = 47;
  /** RegularExpression Id. */
  int K_HAVING = 48;
  /** RegularExpression Id. */
  int K_IF = 49;
  /** RegularExpression Id. */
  int K_IN = 50;
  /** RegularExpression Id. */
  int K_INDEX = 51;
  /** RegularExpression Id. */
  int K_INSERT = 52;
  /** RegularExpression Id. */
  int K_INTEGER = 53;
  /** RegularExpression Id. */
  int K_INTERSECT = 54;
  /** RegularExpression Id. */
  int K_INTO = 55;
  /** RegularExpression Id. */
  int K_IS = 56;
  /** RegularExpression Id. */
  int K_INNER = 57;
  /** RegularExpression Id. */
  int K_JOIN = 58;
  /** RegularExpression Id. */
  int K_LEVEL = 59;
  /** RegularExpression Id. */
  int K_LEFT = 60;
  /** RegularExpression Id. */
  int K_LIKE = 61;
  /** RegularExpression Id. */
  int K_LIMIT = 62;
  /** RegularExpression Id. */
  int K_LOCK = 63;
  /** RegularExpression Id. */
  int K_LOOP = 64;
  /** RegularExpression Id. */
  int K_MINUS = 65;
  /** RegularExpression Id. */
  int K_MODE = 66;
  /** RegularExpression Id. */
  int K_NATURAL = 67;
  /** RegularExpression Id. */
  int K_NOT = 68;
  /** RegularExpression Id. */
  int K_NOWAIT = 69;
  /** RegularExpression Id. */
  int K_NULL = 70;
  /** RegularExpression Id. */
  int K_NUMBER = 71;
  /** RegularExpression Id. */
  int K_OF = 72;
  /** RegularExpression Id. */
  int K_OFFSET = 73;
  /** RegularExpression Id. */
  int K_ON = 74;
  /** RegularExpression Id. */
  int K_ONLY = 75;
  /** RegularExpression Id. */
  int K_OPEN = 76;
  /** RegularExpression Id. */
  int K_OR = 77;
  /** RegularExpression Id. */
  int K_ORDER = 78;
  /** RegularExpression Id. */
  int K_OTHERS = 79;
  /** RegularExpression Id. */
  int K_OUT = 80;
  /** RegularExpression Id. */
  int K_OUTER = 81;
  /** RegularExpression Id. */
  int K_PACKAGE = 82;
  /** RegularExpression Id. */
  int K_POSITIVE = 83;
  /** RegularExpression Id. */
  int K_PRAGMA = 84;
  /** RegularExpression Id. */
  int K_PRIOR = 85;
  /** RegularExpression Id. */
  int K_PROCEDURE = 86;
  /** RegularExpression Id. */
  int K_RAISE = 87;
  /** RegularExpression Id. */
  int K_READ = 88;
  /** RegularExpression Id. */
  int K_REAL = 89;
  /** RegularExpression Id. */
  int K_RECORD = 90;
  /** RegularExpression Id. */
  int K_REF = 91;
  /** RegularExpression Id. */
  int K_RETURN = 92;
  /** RegularExpression Id. */
  int K_REVERSE = 93;
  /** RegularExpression Id. */
  int K_RIGHT = 94;
  /** RegularExpression Id. */
  int K_ROLLBACK = 95;
  /** RegularExpression Id. */
  int K_ROW = 96;
  /** RegularExpression Id. */
  int K_SAVEPOINT = 97;
  /** RegularExpression Id. */
  int K_SEGMENT = 98;
  /** RegularExpression Id. */
  int K_SELECT = 99;
  /** RegularExpression Id. */
  int K_SET = 100;
  /** RegularExpression Id. */
  int K_SHARE = 101;
  /** RegularExpression Id. */
  int K_SMALLINT = 102;
  /** RegularExpression Id. */
  int K_SQL = 103;
  /** RegularExpression Id. */
  int K_START = 104;
  /** RegularExpression Id. */
  int K_TABLE = 105;
  /** RegularExpression Id. */
  int K_THEN = 106;
  /** RegularExpression Id. */
  int K_TO = 107;
  /** RegularExpression Id. */
  int K_TRANSACTION = 108;
  /** RegularExpression Id. */
  int K_UNION = 109;
  /** RegularExpression Id. */
  int K_UPDATE = 110;
  /** RegularExpression Id. */
  int K_USE = 111;
  /** RegularExpression Id. */
  int K_USING = 112;
  /** RegularExpression Id. */
  int K_VALUES = 113;
  /** RegularExpression Id. */
  int K_VARCHAR2 = 114;
  /** RegularExpression Id. */
  int K_VARCHAR = 115;
  /** RegularExpression Id. */
  int K_WHEN = 116;
  /** RegularExpression Id. */
  int K_WHERE = 117;
  /** RegularExpression Id. */
  int K_WHILE = 118;
  /** RegularExpression Id. */
  int K_WITH = 119;
  /** RegularExpression Id. */
  int K_WORK = 120;
  /** RegularExpression Id. */
  int K_WRITE = 121;
  /** RegularExpression Id. */
  int S_NUMBER = 122;
  /** RegularExpression Id. */
  int S_FLOAT = 123;
  /** RegularExpression Id. */
  int S_INTEGER = 124;
  /** RegularExpression Id. */
  int S_DIGIT = 125;
  /** RegularExpression Id. */
  int LINE_COMMENT = 126;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 127;
  /** RegularExpression Id. */
  int S_IDENTIFIER = 128;
  /** RegularExpression Id. */
  int S_CONTEXT_IDENTIFIER = 129;
  /** RegularExpression Id. */
  int LETTER = 130;
  /** RegularExpression Id. */
  int SPECIAL_CHARS = 131;
  /** RegularExpression Id. */
  int S_BIND = 132;
  /** RegularExpression Id. */
  int S_CHAR_LITERAL = 133;
  /** RegularExpression Id. */
  int S_QUOTED_IDENTIFIER = 134;
  /** RegularExpression Id. */
  int S_CONTEXT_REFERENCE = 135;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"\\n\"",
    "\"ALL\"",
    "\"AND\"",
    "\"ANY\"",
    "\"AS\"",
    "\"ASC\"",
    "\"BEGIN\"",
    "\"BETWEEN\"",
    "\"BINARY_INTEGER\"",
    "\"BOOLEAN\"",
    "\"BY\"",
    "\"CHAR\"",
    "\"CLOSE\"",
    "\"COMMENT\"",
    "\"COMMIT\"",
    "\"CONNECT\"",
    "\"CONSTANT\"",
    "\"CROSS\"",
    "\"CURRENT\"",
    "\"CURSOR\"",
    "\"DATE\"",
    "\"DECIMAL\"",
    "\"DECLARE\"",
    "\"DEFAULT\"",
    "\"DELETE\"",
    "\"DESC\"",
    "\"DISTINCT\"",
    "\"DO\"",
    "\"ELSE\"",
    "\"ELSIF\"",
    "\"END\"",
    "\"EXCEPTION\"",
    "\"EXCEPTION_INIT\"",
    "\"EXCLUSIVE\"",
    "\"EXISTS\"",
    "\"EXIT\"",
    "\"FETCH\"",
    "\"FLOAT\"",
    "\"FOR\"",
    "\"FROM\"",
    "\"FULL\"",
    "\"FUNCTION\"",
    "\"GOTO\"",
    "\"GROUP\"",
    "\"HAVING\"",
    "\"IF\"",
    "\"IN\"",
    "\"INDEX\"",
    "\"INSERT\"",
    "\"INTEGER\"",
    "\"INTERSECT\"",
    "\"INTO\"",
    "\"IS\"",
    "\"INNER\"",
    "\"JOIN\"",
    "\"LEVEL\"",
    "\"LEFT\"",
    "\"LIKE\"",
    "\"LIMIT\"",
    "\"LOCK\"",
    "\"LOOP\"",
    "\"MINUS\"",
    "\"MODE\"",
    "\"NATURAL\"",
    "\"NOT\"",
    "\"NOWAIT\"",
    "\"NULL\"",
    "\"NUMBER\"",
    "\"OF\"",
    "\"OFFSET\"",
    "\"ON\"",
    "\"ONLY\"",
    "\"OPEN\"",
    "\"OR\"",
    "\"ORDER\"",
    "\"OTHERS\"",
    "\"OUT\"",
    "\"OUTER\"",
    "\"PACKAGE\"",
    "\"POSITIVE\"",
    "\"PRAGMA\"",
    "\"PRIOR\"",
    "\"PROCEDURE\"",
    "\"RAISE\"",
    "\"READ\"",
    "\"REAL\"",
    "\"RECORD\"",
    "\"REF\"",
    "\"RETURN\"",
    "\"REVERSE\"",
    "\"RIGHT\"",
    "\"ROLLBACK\"",
    "\"ROW\"",
    "\"SAVEPOINT\"",
    "\"SEGMENT\"",
    "\"SELECT\"",
    "\"SET\"",
    "\"SHARE\"",
    "\"SMALLINT\"",
    "\"SQL\"",
    "\"START\"",
    "\"TABLE\"",
    "\"THEN\"",
    "\"TO\"",
    "\"TRANSACTION\"",
    "\"UNION\"",
    "\"UPDATE\"",
    "\"USE\"",
    "\"USING\"",
    "\"VALUES\"",
    "\"VARCHAR2\"",
    "\"VARCHAR\"",
    "\"WHEN\"",
    "\"WHERE\"",
    "\"WHILE\"",
    "\"WITH\"",
    "\"WORK\"",
    "\"WRITE\"",
    "<S_NUMBER>",
    "<S_FLOAT>",
    "<S_INTEGER>",
    "<S_DIGIT>",
    "<LINE_COMMENT>",
    "<MULTI_LINE_COMMENT>",
    "<S_IDENTIFIER>",
    "<S_CONTEXT_IDENTIFIER>",
    "<LETTER>",
    "<SPECIAL_CHARS>",
    "<S_BIND>",
    "<S_CHAR_LITERAL>",
    "<S_QUOTED_IDENTIFIER>",
    "<S_CONTEXT_REFERENCE>",
    "\";\"",
    "\".\"",
    "\"=\"",
    "\"!=\"",
    "\"#\"",
    "\"<>\"",
    "\">\"",
    "\">=\"",
    "\"<\"",
    "\"<=\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\",\"",
    "\".*\"",
    "\"(\"",
    "\")\"",
    "\"||\"",
    "\"/\"",
    "\"**\"",
    "\"?\"",
  };

}
