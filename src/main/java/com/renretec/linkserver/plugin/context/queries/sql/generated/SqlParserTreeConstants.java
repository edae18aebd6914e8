/*
 * Gives every AST node kind a small integer id and keeps a parallel table of kind names, so a
 * node's id also serves as its position in jjtNodeName.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * Node kind ids passed as the id argument to the AST node constructors. Each id doubles as an
 * index into jjtNodeName, so the ids must stay dense and start at zero.
 */
public
interface SqlParserTreeConstants
{
  /**
   * Fields of an interface are implicitly static and final, so these ids are compile-time
   * constants copied into the classes that use them. Changing a value therefore also means
   * recompiling those classes.
   */
  public int JJTPARSE = 0;
  /**
   * Id 1 names "void", a kind that appears in jjtNodeName but has no AST class among these files.
   */
  public int JJTVOID = 1;
  public int JJTTABLECOLUMN = 2;
  public int JJTDATABASEOBJECTNAME = 3;
  public int JJTRELOP = 4;
  public int JJTTABLEREFERENCE = 5;
  public int JJTCONTEXTREFERENCE = 6;
  public int JJTCOLUMNALIAS = 7;
  public int JJTNUMORID = 8;
  public int JJTISNULLCLAUSE = 9;
  /**
   * Ids 24 through 34 cover the SQL expression kinds, from SQLExpression to SQLExpotentExpression.
   * The names at positions 24 through 34 of jjtNodeName follow the same order.
   */
  public int JJTSELECTSTATEMENT = 10;
  public int JJTSELECTLIST = 11;
  public int JJTSELECTITEM = 12;
  public int JJTINTOCLAUSE = 13;
  public int JJTINTOITEM = 14;
  public int JJTFROMCLAUSE = 15;
  public int JJTFROMITEM = 16;
  public int JJTJOINCLAUSE = 17;
  public int JJTWHERECLAUSE = 18;
  public int JJTCONNECTCLAUSE = 19;
  public int JJTGROUPBYCLAUSE = 20;
  public int JJTSETCLAUSE = 21;
  public int JJTORDERBYCLAUSE = 22;
  public int JJTFORUPDATECLAUSE = 23;
  public int JJTSQLEXPRESSION = 24;
  public int JJTSQLANDEXPRESSION = 25;
  public int JJTEXISTSCLAUSE = 26;
  public int JJTSQLEXPRESSIONLIST = 27;
  public int JJTSQLINCLAUSE = 28;
  public int JJTSQLBETWEENCLAUSE = 29;
  public int JJTSQLLIKECLAUSE = 30;
  public int JJTSQLSIMPLEEXPRESSION = 31;
  public int JJTSQLADDITIVEEXPRESSION = 32;
  public int JJTSQLMULTIPLICATIVEEXPRESSION = 33;
  public int JJTSQLEXPOTENTEXPRESSION = 34;
  public int JJTFUNCTIONCALL = 35;
  public int JJTSQLARGUMENTS = 36;
  public int JJTOUTEREXPRESSION = 37;
  public int JJTOUTERJOINEXPRESSION = 38;
  public int JJTSUBQUERY = 39;
  public int JJTCONTEXTOBJECTNAME = 40;
  /**
   * This is the highest id, so jjtNodeName holds 42 entries. A new kind takes id 42, and its name
   * must be appended at the end of the array.
   */
  public int JJTARRAYINITIALIZER = 41;


  /**
   * Entry i is the display name for node id i; for example JJTSUBQUERY = 39 maps to "SubQuery".
   * Reordering or inserting entries without renumbering the ids above shifts every later name.
   */
  public String[] jjtNodeName = {
    "parse",
    "void",
    "TableColumn",
    "DatabaseObjectName",
    "Relop",
    "TableReference",
    "ContextReference",
    "ColumnAlias",
    "NumOrID",
    "IsNullClause",
    "SelectStatement",
    "SelectList",
    "SelectItem",
    "IntoClause",
    "IntoItem",
    "FromClause",
    "FromItem",
    "JoinClause",
    "WhereClause",
    "ConnectClause",
    "GroupByClause",
    "SetClause",
    "OrderByClause",
    "ForUpdateClause",
    "SQLExpression",
    "SQLAndExpression",
    "ExistsClause",
    "SQLExpressionList",
    "SQLInClause",
    "SQLBetweenClause",
    "SQLLikeClause",
    "SQLSimpleExpression",
    "SQLAdditiveExpression",
    "SQLMultiplicativeExpression",
    "SQLExpotentExpression",
    "FunctionCall",
    "SQLArguments",
    "OuterExpression",
    "OuterJoinExpression",
    "SubQuery",
    "ContextObjectName",
    "ArrayInitializer",
  };
}
