/*
 * Holds the integer token kinds shared by the SQL lexer and parser, plus tokenImage, which gives a
 * display string for each kind at the index equal to that kind. Code that reports or compares
 * tokens depends on each constant's value matching its position in tokenImage.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public interface SqlParserConstants {

	/**
	 * EOF is kind 0. Kinds 1 to 4 are the space, tab, carriage-return and newline entries of
	 * tokenImage and have no named constant here.
	 */
	int EOF = 0;
	/**
	 * Keyword kinds run without gaps from 5 to 50, so a kind k is a keyword exactly when 5 <= k <=
	 * 50.
	 */
	int K_ALL = 5;
	int K_AND = 6;
	int K_ANY = 7;
	int K_ARRAY = 8;
	int K_AS = 9;
	int K_ASC = 10;
	int K_BETWEEN = 11;
	int K_BY = 12;
	int K_CONNECT = 13;
	int K_CROSS = 14;
	int K_DESC = 15;
	int K_DISTINCT = 16;
	int K_EXISTS = 17;
	int K_FOR = 18;
	int K_FROM = 19;
	int K_FULL = 20;
	int K_GROUP = 21;
	int K_HAVING = 22;
	int K_IN = 23;
	int K_INTERSECT = 24;
	int K_INTO = 25;
	int K_IS = 26;
	int K_INNER = 27;
	int K_JOIN = 28;
	int K_LEFT = 29;
	int K_LIKE = 30;
	int K_LIMIT = 31;
	int K_MINUS = 32;
	int K_NATURAL = 33;
	int K_NOT = 34;
	int K_NULL = 35;
	int K_OF = 36;
	int K_OFFSET = 37;
	int K_ON = 38;
	int K_OR = 39;
	int K_ORDER = 40;
	int K_OUTER = 41;
	int K_PRIOR = 42;
	int K_RIGHT = 43;
	int K_SELECT = 44;
	int K_START = 45;
	int K_UNION = 46;
	int K_UPDATE = 47;
	int K_USING = 48;
	int K_WHERE = 49;
	int K_WITH = 50;
	/**
	 * Kinds 51 to 74 are named token classes rather than fixed words, so their tokenImage entries
	 * appear in angle brackets.
	 */
	int S_NUMBER = 51;
	int S_FLOAT = 52;
	int S_INTEGER = 53;
	int S_DIGIT = 54;
	int S_HEX_INTEGER = 55;
	int S_HEX_DIGIT = 56;
	int S_BINARY_INTEGER = 57;
	int S_BINARY_DIGIT = 58;
	int LINE_COMMENT = 59;
	int MULTI_LINE_COMMENT = 60;
	int S_IDENTIFIER = 61;
	int S_CONTEXT_IDENTIFIER = 62;
	int LETTER = 63;
	int SPECIAL_CHAR = 64;
	int S_BIND = 65;
	int S_CHAR_LITERAL = 66;
	int S_QUOTED_IDENTIFIER = 67;
	/**
	 * Unlike its neighbours, this kind's image is the literal "?" and not a bracketed name.
	 */
	int S_QUERY_PARAMETER = 68;
	int S_CONTEXT_REFERENCE = 69;
	int CONTEXT_PATH = 70;
	int CONTEXT_ENTITIES = 71;
	int CONTEXT_ENTITY = 72;
	int FUNCTION_PARAMETERS = 73;
	int FUNCTION_PARAMETER = 74;
	/**
	 * DEFAULT has the same value, 0, as EOF, so the two cannot be told apart by value alone.
	 */
	int DEFAULT = 0;

	/**
	 * Each entry's index is its kind: tokenImage[K_SELECT] is tokenImage[44], the quoted word
	 * SELECT, while tokenImage[S_IDENTIFIER] is "<S_IDENTIFIER>". Entries 75 to 96, from ";" to
	 * "]", have no named constant, so any code referring to them must use the raw index.
	 */
	String[] tokenImage = {
			"<EOF>",
			"\" \"",
			"\"\\t\"",
			"\"\\r\"",
			"\"\\n\"",
			"\"ALL\"",
			"\"AND\"",
			"\"ANY\"",
			"\"ARRAY\"",
			"\"AS\"",
			"\"ASC\"",
			"\"BETWEEN\"",
			"\"BY\"",
			"\"CONNECT\"",
			"\"CROSS\"",
			"\"DESC\"",
			"\"DISTINCT\"",
			"\"EXISTS\"",
			"\"FOR\"",
			"\"FROM\"",
			"\"FULL\"",
			"\"GROUP\"",
			"\"HAVING\"",
			"\"IN\"",
			"\"INTERSECT\"",
			"\"INTO\"",
			"\"IS\"",
			"\"INNER\"",
			"\"JOIN\"",
			"\"LEFT\"",
			"\"LIKE\"",
			"\"LIMIT\"",
			"\"MINUS\"",
			"\"NATURAL\"",
			"\"NOT\"",
			"\"NULL\"",
			"\"OF\"",
			"\"OFFSET\"",
			"\"ON\"",
			"\"OR\"",
			"\"ORDER\"",
			"\"OUTER\"",
			"\"PRIOR\"",
			"\"RIGHT\"",
			"\"SELECT\"",
			"\"START\"",
			"\"UNION\"",
			"\"UPDATE\"",
			"\"USING\"",
			"\"WHERE\"",
			"\"WITH\"",
			"<S_NUMBER>",
			"<S_FLOAT>",
			"<S_INTEGER>",
			"<S_DIGIT>",
			"<S_HEX_INTEGER>",
			"<S_HEX_DIGIT>",
			"<S_BINARY_INTEGER>",
			"<S_BINARY_DIGIT>",
			"<LINE_COMMENT>",
			"<MULTI_LINE_COMMENT>",
			"<S_IDENTIFIER>",
			"<S_CONTEXT_IDENTIFIER>",
			"<LETTER>",
			"<SPECIAL_CHAR>",
			"<S_BIND>",
			"<S_CHAR_LITERAL>",
			"<S_QUOTED_IDENTIFIER>",
			"\"?\"",
			"<S_CONTEXT_REFERENCE>",
			"<CONTEXT_PATH>",
			"<CONTEXT_ENTITIES>",
			"<CONTEXT_ENTITY>",
			"<FUNCTION_PARAMETERS>",
			"<FUNCTION_PARAMETER>",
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
			"\"*\"",
			"\",\"",
			"\".*\"",
			"\"(\"",
			"\")\"",
			"\"+\"",
			"\"-\"",
			"\"||\"",
			"\"/\"",
			"\"**\"",
			"\"[\"",
			"\"]\""
			};
}
