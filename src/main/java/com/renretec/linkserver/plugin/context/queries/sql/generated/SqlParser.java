/*
 * Parses one SELECT statement by recursive descent over the full text held in memory, with a lexer
 * that makes tokens on demand. The field current is the one-token lookahead: rules test it with
 * isKeyword and isPunct, consume it with next, and see one token further with peek. Each rule
 * opens its node, which takes current as its token, parses its parts into it and closes it into
 * the parent, so children keep source order. contextReference and nextObjectName read the raw text
 * directly instead of going through the token rules. Create a parser and call parse once.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Parser of the SELECT statements of queries. It reads the whole statement and builds the parse
 * tree of SqlParserTreeConstants nodes. A context reference (a context mask followed by ':' and
 * the context members, as in "users.*:childInfo:status") may stand wherever a table may in a FROM
 * item; it becomes one ASTContextReference node whose token holds its text and position.
 * 
 * Expression nodes are made only where they join more than one operand, so a plain column of a
 * select item is a direct child of the item, beside its alias.
 */
public class SqlParser implements SqlParserConstants, SqlParserTreeConstants
{
  /**
   * The whole statement; pos and token offsets index into it.
   */
  private final String text;
  
  private int pos = 0;
  private int line = 1;
  /**
   * Characters read so far on the current line, so the next character is at column + 1.
   */
  private int column = 0;
  
  /**
   * The lookahead token, null until parse calls next.
   */
  private Token current;
  private Token previous;
  
  public SqlParser(InputStream stream, String encoding)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // Reads to the end of the stream; the stream is not closed here.
      for (int n; (n = stream.read(buf)) > 0;)
      {
        bos.write(buf, 0, n);
      }
      // A null encoding uses the platform default charset.
      text = encoding != null ? bos.toString(encoding) : bos.toString();
    }
    catch (UnsupportedEncodingException ex)
    {
      // An unknown encoding becomes IllegalArgumentException and a read failure becomes
      // IllegalStateException, so the constructor declares no checked exception.
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  public SqlParser(String text)
  {
    this.text = text;
  }
  
  /**
   * parse := SelectStatement [';'] EOF
   */
  public SimpleNode parse() throws ParseException
  {
    // The root is not opened through open, so it has no token.
    ASTparse root = new ASTparse(this, JJTPARSE);
    // Loads the first token; the lexer position is never reset, so a second parse call starts at
    // the end of the text and fails expecting SELECT.
    next();
    selectStatement(root);
    if (isPunct(";"))
    {
      next();
    }
    // Trailing text is rejected: in SELECT a FROM t; x the error names x.
    if (current.kind != EOF)
    {
      throw unexpected();
    }
    return root;
  }
  
  // Statements and clauses
  
  private void selectStatement(SimpleNode parent) throws ParseException
  {
    // Clauses are matched only in this order, and one out of place ends the statement early so
    // that parse reports it; e.g. SELECT a FROM t ORDER BY a WHERE b fails at WHERE.
    SimpleNode node = open(new ASTSelectStatement(this, JJTSELECTSTATEMENT));
    expectKeyword(K_SELECT);
    if (isKeyword(K_ALL) || isKeyword(K_DISTINCT))
    {
      next();
    }
    selectList(node);
    if (isKeyword(K_INTO))
    {
      intoClause(node);
    }
    if (isKeyword(K_FROM))
    {
      fromClause(node);
    }
    if (isKeyword(K_WHERE))
    {
      // Opened before next, so the node's token is WHERE; the other clause nodes likewise hold
      // their first keyword.
      SimpleNode where = open(new ASTWhereClause(this, JJTWHERECLAUSE));
      next();
      sqlExpression(where);
      close(node, where);
    }
    if (isKeyword(K_START) || isKeyword(K_CONNECT))
    {
      connectClause(node);
    }
    if (isKeyword(K_GROUP))
    {
      groupByClause(node);
    }
    // The operator keyword leaves no node, and the right-hand SELECT becomes a child of this one.
    // That nested call also takes any ORDER BY, LIMIT or FOR UPDATE that follows, so in S1 UNION
    // S2 ORDER BY x the ORDER BY ends up in S2's node.
    if (isKeyword(K_UNION) || isKeyword(K_INTERSECT) || isKeyword(K_MINUS))
    {
      next();
      if (isKeyword(K_ALL))
      {
        next();
      }
      selectStatement(node);
    }
    if (isKeyword(K_ORDER))
    {
      orderByClause(node);
    }
    if (isKeyword(K_LIMIT))
    {
      // LIMIT n OFFSET m, LIMIT n, m and OFFSET n each add one NumOrID child per value, in the
      // order written.
      next();
      numberOrParameter(node);
      if (isKeyword(K_OFFSET) || isPunct(","))
      {
        next();
      }
      if (current.kind == S_NUMBER || current.kind == S_QUERY_PARAMETER)
      {
        numberOrParameter(node);
      }
    }
    else if (isKeyword(K_OFFSET))
    {
      next();
      numberOrParameter(node);
    }
    if (isKeyword(K_FOR))
    {
      SimpleNode forUpdate = open(new ASTForUpdateClause(this, JJTFORUPDATECLAUSE));
      next();
      expectKeyword(K_UPDATE);
      if (isKeyword(K_OF))
      {
        next();
        tableColumn(forUpdate);
        while (isPunct(","))
        {
          next();
          tableColumn(forUpdate);
        }
      }
      close(node, forUpdate);
    }
    close(parent, node);
  }
  
  private void numberOrParameter(SimpleNode parent) throws ParseException
  {
    if (current.kind != S_NUMBER && current.kind != S_QUERY_PARAMETER)
    {
      throw unexpected();
    }
    SimpleNode node = open(new ASTNumOrID(this, JJTNUMORID));
    next();
    close(parent, node);
  }
  
  private void selectList(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTSelectList(this, JJTSELECTLIST));
    // A lone '*' gives an empty SelectList and ends the list, so in SELECT *, a the ',' is left
    // over and parse rejects it.
    if (isPunct("*"))
    {
      next();
    }
    else
    {
      selectItem(node);
      while (isPunct(","))
      {
        next();
        selectItem(node);
      }
    }
    close(parent, node);
  }
  
  private void selectItem(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTSelectItem(this, JJTSELECTITEM));
    sqlSimpleExpression(node);
    // Without AS, only an identifier or quoted identifier is taken as an alias, so a keyword such
    // as FROM ends the item.
    if (isKeyword(K_AS))
    {
      next();
      columnAlias(node);
    }
    else if (isName())
    {
      columnAlias(node);
    }
    close(parent, node);
  }
  
  private void columnAlias(SimpleNode parent) throws ParseException
  {
    if (!isName())
    {
      throw unexpected();
    }
    SimpleNode node = open(new ASTColumnAlias(this, JJTCOLUMNALIAS));
    next();
    close(parent, node);
  }
  
  private void intoClause(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTIntoClause(this, JJTINTOCLAUSE));
    next();
    do
    {
      // The ',' that kept the loop going is consumed here on the next pass; a child count of 0
      // marks the first pass, whose INTO was already consumed above.
      if (node.jjtGetNumChildren() > 0)
      {
        next();
      }
      SimpleNode item = open(new ASTIntoItem(this, JJTINTOITEM));
      tableColumn(item);
      close(node, item);
    }
    while (isPunct(","));
    close(parent, node);
  }
  
  private void fromClause(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTFromClause(this, JJTFROMCLAUSE));
    next();
    fromItem(node);
    // Items and joins may mix in any order; each JoinClause is a sibling of the FromItem nodes and
    // holds only its right-hand item.
    while (true)
    {
      if (isPunct(","))
      {
        next();
        fromItem(node);
      }
      else if (isJoinStart())
      {
        joinClause(node);
      }
      else
      {
        break;
      }
    }
    close(parent, node);
  }
  
  private boolean isJoinStart()
  {
    return isKeyword(K_JOIN) || isKeyword(K_INNER) || isKeyword(K_LEFT) || isKeyword(K_RIGHT) || isKeyword(K_FULL) || isKeyword(K_CROSS) || isKeyword(K_NATURAL);
  }
  
  private void joinClause(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTJoinClause(this, JJTJOINCLAUSE));
    // Join words are skipped in any number and order until JOIN, as in LEFT OUTER JOIN. They leave
    // no node, but the JoinClause token is the first of them.
    while (!isKeyword(K_JOIN))
    {
      if (isKeyword(K_NATURAL) || isKeyword(K_INNER) || isKeyword(K_LEFT) || isKeyword(K_RIGHT) || isKeyword(K_FULL) || isKeyword(K_CROSS) || isKeyword(K_OUTER))
      {
        next();
      }
      else
      {
        throw unexpected();
      }
    }
    next();
    fromItem(node);
    // ON and USING are both optional; their condition or columns follow the FromItem as children.
    if (isKeyword(K_ON))
    {
      next();
      sqlExpression(node);
    }
    else if (isKeyword(K_USING))
    {
      next();
      expectPunct("(");
      tableColumn(node);
      while (isPunct(","))
      {
        next();
        tableColumn(node);
      }
      expectPunct(")");
    }
    close(parent, node);
  }
  
  /**
   * FromItem := (ContextReference | '(' SubQuery ')' | TableReference) [[AS] alias]
   */
  private void fromItem(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTFromItem(this, JJTFROMITEM));
    
    // Tried first because a mask such as users.* would otherwise lex as a name followed by '.*';
    // when it returns a token, pos already stands after the reference.
    Token reference = contextReference();
    if (reference != null)
    {
      SimpleNode ref = open(new ASTContextReference(this, JJTCONTEXTREFERENCE));
      ref.setToken(reference);
      next();
      close(node, ref);
    }
    else if (isPunct("("))
    {
      next();
      SimpleNode sub = open(new ASTSubQuery(this, JJTSUBQUERY));
      selectStatement(sub);
      expectPunct(")");
      close(node, sub);
    }
    else
    {
      // Each dotted part is a DatabaseObjectName child, e.g. schema.tab gives two.
      SimpleNode table = open(new ASTTableReference(this, JJTTABLEREFERENCE));
      databaseObjectName(table);
      while (isPunct("."))
      {
        next();
        databaseObjectName(table);
      }
      close(node, table);
    }
    
    // The alias follows as another DatabaseObjectName child, e.g. users.*:status u gives a
    // FromItem with a ContextReference and a DatabaseObjectName.
    if (isKeyword(K_AS))
    {
      next();
      databaseObjectName(node);
    }
    else if (isName())
    {
      databaseObjectName(node);
    }
    close(parent, node);
  }
  
  private void connectClause(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTConnectClause(this, JJTCONNECTCLAUSE));
    // START WITH may come before or after CONNECT BY; both expressions become children in the
    // order written, with no node marking which is which.
    if (isKeyword(K_START))
    {
      next();
      expectKeyword(K_WITH);
      sqlExpression(node);
    }
    expectKeyword(K_CONNECT);
    expectKeyword(K_BY);
    sqlExpression(node);
    if (isKeyword(K_START))
    {
      next();
      expectKeyword(K_WITH);
      sqlExpression(node);
    }
    close(parent, node);
  }
  
  private void groupByClause(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTGroupByClause(this, JJTGROUPBYCLAUSE));
    next();
    expectKeyword(K_BY);
    sqlExpression(node);
    while (isPunct(","))
    {
      next();
      sqlExpression(node);
    }
    // HAVING adds its condition as the last child of GroupByClause, not as a node of its own.
    if (isKeyword(K_HAVING))
    {
      next();
      sqlExpression(node);
    }
    close(parent, node);
  }
  
  private void orderByClause(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTOrderByClause(this, JJTORDERBYCLAUSE));
    next();
    expectKeyword(K_BY);
    do
    {
      if (isPunct(","))
      {
        next();
      }
      sqlSimpleExpression(node);
      // ASC and DESC leave no node.
      if (isKeyword(K_ASC) || isKeyword(K_DESC))
      {
        next();
      }
    }
    while (isPunct(","));
    close(parent, node);
  }
  
  // Expressions
  
  private void sqlExpression(SimpleNode parent) throws ParseException
  {
    // Precedence rises from OR through AND, NOT and EXISTS, comparisons, + - ||, * /, and ** up to
    // signs and primaries. Only operands are kept in the tree, not the signs between them.
    SimpleNode node = open(new ASTSQLExpression(this, JJTSQLEXPRESSION));
    sqlAndExpression(node);
    while (isKeyword(K_OR))
    {
      next();
      sqlAndExpression(node);
    }
    closeIfMany(parent, node);
  }
  
  private void sqlAndExpression(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTSQLAndExpression(this, JJTSQLANDEXPRESSION));
    sqlUnaryLogicalExpression(node);
    while (isKeyword(K_AND))
    {
      next();
      sqlUnaryLogicalExpression(node);
    }
    closeIfMany(parent, node);
  }
  
  private void sqlUnaryLogicalExpression(SimpleNode parent) throws ParseException
  {
    // A leading NOT is consumed here and adds no node.
    if (isKeyword(K_NOT))
    {
      next();
    }
    if (isKeyword(K_EXISTS))
    {
      // A plain SimpleNode of kind JJTEXISTSCLAUSE, with the subquery as its only child.
      SimpleNode node = open(new SimpleNode(this, JJTEXISTSCLAUSE));
      next();
      expectPunct("(");
      SimpleNode sub = open(new ASTSubQuery(this, JJTSUBQUERY));
      selectStatement(sub);
      close(node, sub);
      expectPunct(")");
      close(parent, node);
      return;
    }
    sqlRelationalExpression(parent);
  }
  
  private void sqlRelationalExpression(SimpleNode parent) throws ParseException
  {
    // The left operand goes into a throwaway holder so it can be attached under whichever node the
    // next token calls for. The holder gets exactly one child, since sqlSimpleExpression always
    // adds one node.
    SimpleNode holder = new SimpleNode(this, JJTVOID);
    sqlSimpleExpression(holder);
    SimpleNode left = (SimpleNode) holder.jjtGetChild(0);
    
    if (isRelop())
    {
      // Opened after the left operand, so its token is the operator rather than the start of the
      // expression; its children are left, Relop and right.
      SimpleNode node = open(new SimpleNode(this, JJTSQLSIMPLEEXPRESSION));
      close(node, left);
      SimpleNode relop = open(new ASTRelop(this, JJTRELOP));
      next();
      close(node, relop);
      if (isKeyword(K_ANY) || isKeyword(K_ALL))
      {
        next();
      }
      // peekKeyword looks past the '(', so only a SELECT there makes a subquery; other parentheses
      // go to sqlSimpleExpression.
      if (isPunct("(") && peekKeyword(K_SELECT))
      {
        next();
        SimpleNode sub = open(new ASTSubQuery(this, JJTSUBQUERY));
        selectStatement(sub);
        close(node, sub);
        expectPunct(")");
      }
      else
      {
        sqlSimpleExpression(node);
      }
      close(parent, node);
      return;
    }
    
    // NOT here must precede IN, BETWEEN, LIKE or IS and adds no node; in a NOT x the error names
    // x.
    boolean not = false;
    if (isKeyword(K_NOT))
    {
      next();
      not = true;
    }
    
    if (isKeyword(K_IN))
    {
      SimpleNode node = open(new SimpleNode(this, JJTSQLINCLAUSE));
      close(node, left);
      next();
      expectPunct("(");
      if (isKeyword(K_SELECT))
      {
        SimpleNode sub = open(new ASTSubQuery(this, JJTSUBQUERY));
        selectStatement(sub);
        close(node, sub);
      }
      else
      {
        SimpleNode list = open(new SimpleNode(this, JJTSQLEXPRESSIONLIST));
        sqlSimpleExpression(list);
        while (isPunct(","))
        {
          next();
          sqlSimpleExpression(list);
        }
        close(node, list);
      }
      expectPunct(")");
      close(parent, node);
    }
    else if (isKeyword(K_BETWEEN))
    {
      SimpleNode node = open(new SimpleNode(this, JJTSQLBETWEENCLAUSE));
      close(node, left);
      next();
      sqlSimpleExpression(node);
      // Simple expressions never take AND, so in a BETWEEN 1 AND 2 AND b the first AND closes the
      // range and the second goes to sqlAndExpression.
      expectKeyword(K_AND);
      sqlSimpleExpression(node);
      close(parent, node);
    }
    else if (isKeyword(K_LIKE))
    {
      SimpleNode node = open(new ASTSQLLikeClause(this, JJTSQLLIKECLAUSE));
      close(node, left);
      next();
      sqlSimpleExpression(node);
      close(parent, node);
    }
    else if (isKeyword(K_IS))
    {
      SimpleNode node = open(new ASTIsNullClause(this, JJTISNULLCLAUSE));
      close(node, left);
      next();
      if (isKeyword(K_NOT))
      {
        next();
      }
      expectKeyword(K_NULL);
      close(parent, node);
    }
    else if (not)
    {
      throw unexpected();
    }
    else
    {
      // With no operator, the left operand goes straight to the parent.
      close(parent, left);
    }
  }
  
  private boolean isRelop()
  {
    return isPunct("=") || isPunct("!=") || isPunct("#") || isPunct("<>") || isPunct(">") || isPunct(">=") || isPunct("<") || isPunct("<=");
  }
  
  private void sqlSimpleExpression(SimpleNode parent) throws ParseException
  {
    sqlAdditiveExpression(parent);
  }
  
  private void sqlAdditiveExpression(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTSQLAdditiveExpression(this, JJTSQLADDITIVEEXPRESSION));
    sqlMultiplicativeExpression(node);
    // '||' shares this level with + and -, so a + b - c gives one node with three operands.
    while (isPunct("+") || isPunct("-") || isPunct("||"))
    {
      next();
      sqlMultiplicativeExpression(node);
    }
    closeIfMany(parent, node);
  }
  
  private void sqlMultiplicativeExpression(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new SimpleNode(this, JJTSQLMULTIPLICATIVEEXPRESSION));
    sqlExpotentExpression(node);
    while (isPunct("*") || isPunct("/"))
    {
      next();
      sqlExpotentExpression(node);
    }
    closeIfMany(parent, node);
  }
  
  private void sqlExpotentExpression(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTSQLExpotentExpression(this, JJTSQLEXPOTENTEXPRESSION));
    sqlUnaryExpression(node);
    while (isPunct("**"))
    {
      next();
      sqlUnaryExpression(node);
    }
    closeIfMany(parent, node);
  }
  
  private void sqlUnaryExpression(SimpleNode parent) throws ParseException
  {
    // A leading sign adds no node and is not part of the operand's token.
    if (isPunct("+") || isPunct("-"))
    {
      next();
    }
    sqlPrimaryExpression(parent);
  }
  
  private void sqlPrimaryExpression(SimpleNode parent) throws ParseException
  {
    switch (current.kind)
    {
      // Literals, '?', :name binds and NULL all become NumOrID; the token kind tells them apart.
      case S_NUMBER:
      case S_CHAR_LITERAL:
      case S_HEX_INTEGER:
      case S_BINARY_INTEGER:
      case S_QUERY_PARAMETER:
      case S_BIND:
      case K_NULL:
      {
        SimpleNode node = open(new ASTNumOrID(this, JJTNUMORID));
        next();
        close(parent, node);
        return;
      }
      case K_ARRAY:
      {
        SimpleNode node = open(new ASTArrayInitializer(this, JJTARRAYINITIALIZER));
        next();
        expectPunct("[");
        // ARRAY[] with no elements gives a node without children.
        if (!isPunct("]"))
        {
          sqlSimpleExpression(node);
          while (isPunct(","))
          {
            next();
            sqlSimpleExpression(node);
          }
        }
        expectPunct("]");
        close(parent, node);
        return;
      }
      default:
    }
    
    if (isPunct("("))
    {
      next();
      if (isKeyword(K_SELECT))
      {
        SimpleNode sub = open(new ASTSubQuery(this, JJTSUBQUERY));
        selectStatement(sub);
        close(parent, sub);
      }
      else
      {
        SimpleNode outer = open(new ASTOuterExpression(this, JJTOUTEREXPRESSION));
        sqlExpression(outer);
        // sqlExpression always adds exactly one node to outer, so outer is dropped and parentheses
        // leave no node; (a + b) * c gives the multiplicative node over the additive node and c.
        closeIfMany(parent, outer);
      }
      expectPunct(")");
      return;
    }
    
    // LEFT and RIGHT may name a function or column; a following '(' makes any name a function
    // call.
    if (isName() || isKeyword(K_LEFT) || isKeyword(K_RIGHT))
    {
      if (peekPunct("("))
      {
        functionCall(parent);
      }
      else
      {
        tableColumn(parent);
      }
      return;
    }
    
    throw unexpected();
  }
  
  private void functionCall(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTFunctionCall(this, JJTFUNCTIONCALL));
    next();
    expectPunct("(");
    SimpleNode args = open(new ASTSQLArguments(this, JJTSQLARGUMENTS));
    // DISTINCT and ALL are dropped, and COUNT(*) or an empty list leaves SQLArguments without
    // children; each argument is a full expression.
    if (isKeyword(K_DISTINCT) || isKeyword(K_ALL))
    {
      next();
    }
    if (isPunct("*"))
    {
      next();
    }
    else if (!isPunct(")"))
    {
      sqlExpression(args);
      while (isPunct(","))
      {
        next();
        sqlExpression(args);
      }
    }
    close(node, args);
    expectPunct(")");
    close(parent, node);
  }
  
  /**
   * TableColumn := name ['.' name]... ['.*']. With a qualifier the last part is an
   * ASTContextObjectName, which may start with a digit and hold '$' (as in
   * "info.childInfo$name"); a single name is an ASTDatabaseObjectName.
   */
  private void tableColumn(SimpleNode parent) throws ParseException
  {
    SimpleNode node = open(new ASTTableColumn(this, JJTTABLECOLUMN));
    if (!isName() && !isKeyword(K_LEFT) && !isKeyword(K_RIGHT))
    {
      throw unexpected();
    }
    Token first = current;
    next();
    
    if (!isPunct(".") && !isPunct(".*"))
    {
      SimpleNode name = open(new ASTDatabaseObjectName(this, JJTDATABASEOBJECTNAME));
      // Set explicitly because current has already moved past first.
      name.setToken(first);
      close(node, name);
      close(parent, node);
      return;
    }
    
    SimpleNode qualifier = open(new ASTDatabaseObjectName(this, JJTDATABASEOBJECTNAME));
    qualifier.setToken(first);
    close(node, qualifier);
    
    // In a.b.c, a is the qualifier; b, with another '.' after it, becomes a DatabaseObjectName; c,
    // the last part, becomes the ContextObjectName.
    while (isPunct("."))
    {
      Token objectName = nextObjectName();
      boolean more = isPunct(".") || isPunct(".*");
      SimpleNode name = more ? open(new ASTDatabaseObjectName(this, JJTDATABASEOBJECTNAME)) : open(new ASTContextObjectName(this, JJTCONTEXTOBJECTNAME));
      name.setToken(objectName);
      close(node, name);
    }
    // For t.* the '.*' is one token right after t, so the loop does not run and the TableColumn
    // holds only the qualifier.
    if (isPunct(".*"))
    {
      next();
    }
    close(parent, node);
  }
  
  private void databaseObjectName(SimpleNode parent) throws ParseException
  {
    if (!isName())
    {
      throw unexpected();
    }
    SimpleNode node = open(new ASTDatabaseObjectName(this, JJTDATABASEOBJECTNAME));
    next();
    close(parent, node);
  }
  
  // Tree building
  
  private SimpleNode open(SimpleNode node)
  {
    // A node's token is thus its first token, unless the node is opened after part of its text was
    // read, as in sqlRelationalExpression, or the caller sets the token later.
    node.setToken(current);
    node.jjtOpen();
    return node;
  }
  
  private void close(SimpleNode parent, SimpleNode node)
  {
    node.jjtClose();
    node.jjtSetParent(parent);
    // Appends at the child count, so children stay in parse order without gaps.
    parent.jjtAddChild(node, parent.jjtGetNumChildren());
  }
  
  /**
   * Adds the node only when it joins several operands; a single operand goes straight to the
   * parent.
   */
  private void closeIfMany(SimpleNode parent, SimpleNode node)
  {
    // For a alone the AND node has one child, so a is attached and the AND node is dropped; a AND
    // b attaches the AND node with two children.
    if (node.jjtGetNumChildren() == 1)
    {
      close(parent, (SimpleNode) node.jjtGetChild(0));
    }
    else
    {
      close(parent, node);
    }
  }
  
  // Token checks
  
  private boolean isKeyword(int kind)
  {
    return current.kind == kind;
  }
  
  private boolean isPunct(String image)
  {
    // Every kind above FUNCTION_PARAMETER is punctuation compared by image, so callers pass the
    // sign itself.
    return current.kind > FUNCTION_PARAMETER && current.image.equals(image);
  }
  
  private boolean isName()
  {
    // Keywords are not names, so a keyword used as a table or alias must be quoted.
    return current.kind == S_IDENTIFIER || current.kind == S_QUOTED_IDENTIFIER;
  }
  
  private void expectKeyword(int kind) throws ParseException
  {
    if (current.kind != kind)
    {
      throw new ParseException(current, "Encountered \"" + current.image + "\" at line " + current.beginLine + ", column " + current.beginColumn + ". Was expecting: "
          + tokenImage[kind]);
    }
    next();
  }
  
  private void expectPunct(String image) throws ParseException
  {
    if (!isPunct(image))
    {
      throw new ParseException(current, "Encountered \"" + current.image + "\" at line " + current.beginLine + ", column " + current.beginColumn + ". Was expecting: \"" + image + "\"");
    }
    next();
  }
  
  private ParseException unexpected()
  {
    // End of input is shown as <EOF>.
    String found = current.kind == EOF ? "<EOF>" : current.image;
    return new ParseException(current, "Encountered \"" + found + "\" at line " + current.beginLine + ", column " + current.beginColumn + ".");
  }
  
  // Lexer
  
  private void next() throws ParseException
  {
    previous = current;
    current = readToken(false);
  }
  
  /**
   * Looks at the token after the current one without consuming anything.
   */
  private Token peek() throws ParseException
  {
    // Saves and restores the lexer position and leaves current alone, so next reads the same token
    // again; a lexical error in that token is already thrown by the peek.
    int savedPos = pos, savedLine = line, savedColumn = column;
    Token t = readToken(false);
    pos = savedPos;
    line = savedLine;
    column = savedColumn;
    return t;
  }
  
  private boolean peekPunct(String image) throws ParseException
  {
    Token t = peek();
    return t.kind > FUNCTION_PARAMETER && t.image.equals(image);
  }
  
  private boolean peekKeyword(int kind) throws ParseException
  {
    return peek().kind == kind;
  }
  
  /**
   * Called with the current token being "." right after a name: reads the object name that follows
   * the dot, which may start with a digit, and makes the token after it current.
   */
  private Token nextObjectName() throws ParseException
  {
    Token dot = current;
    // Reads the raw character after the '.' with no blank skipping, so t. col fails at the dot; a
    // digit may come first, so t.1st gives the name 1st.
    if (pos < text.length() && isObjectNameChar(text.charAt(pos)))
    {
      // Kind S_IDENTIFIER without keywordKind, so a keyword after a dot, as in t.from, is read as
      // a name.
      Token t = startToken(S_IDENTIFIER);
      int start = pos;
      while (pos < text.length() && isObjectNameChar(text.charAt(pos)))
      {
        advance();
      }
      finishToken(t, start);
      previous = t;
      current = t;
      current = readToken(false);
      return t;
    }
    if (pos < text.length() && text.charAt(pos) == '"')
    {
      // A quoted name goes through the normal lexer; next then makes it previous and reads the
      // token after it.
      current = readToken(false);
      Token t = current;
      next();
      return t;
    }
    // current goes back to the dot so the error points at it.
    current = dot;
    throw unexpected();
  }
  
  /**
   * At the start of a FROM item: when the current token begins a context reference (a mask
   * followed by ':'), re-reads it as one S_CONTEXT_REFERENCE token and returns it; otherwise
   * returns null.
   */
  private Token contextReference() throws ParseException
  {
    if (current.kind == EOF || isPunct("("))
    {
      return null;
    }
    
    int start = current.offset;
    int i = start;
    while (i < text.length() && isContextPathChar(text.charAt(i)))
    {
      i++;
    }
    // users.*:childInfo:status stops at the first ':' and is a reference; t u stops at the blank
    // and is not.
    if (i >= text.length() || text.charAt(i) != ':')
    {
      return null;
    }
    
    // Rewinds to the start of the current token and reads the whole reference
    pos = start;
    // startToken adds 1 to column, so this gives the reference the same begin position as the
    // token it replaces.
    line = current.beginLine;
    column = current.beginColumn - 1;
    
    Token t = startToken(S_CONTEXT_REFERENCE);
    while (pos < text.length() && isContextPathChar(text.charAt(pos)))
    {
      advance();
    }
    
    // Members: name[(parameters)] separated by ':'
    while (pos < text.length() && text.charAt(pos) == ':')
    {
      advance();
      while (pos < text.length() && isObjectNameChar(text.charAt(pos)))
      {
        advance();
      }
      if (pos < text.length() && text.charAt(pos) == '(')
      {
        // Starts on '(' so depth is 1 after the first step; parentheses inside quotes do not
        // count, so :f('a)b') ends at the last ')'.
        int depth = 0;
        char quote = 0;
        do
        {
          char c = text.charAt(pos);
          if (quote != 0)
          {
            if (c == quote)
            {
              quote = 0;
            }
          }
          else if (c == '\'' || c == '"')
          {
            quote = c;
          }
          else if (c == '(')
          {
            depth++;
          }
          else if (c == ')')
          {
            depth--;
          }
          advance();
        }
        while (depth > 0 && pos < text.length());
        if (depth > 0)
        {
          throw new ParseException(t, "Unclosed function parameters in context reference at line " + t.beginLine + ", column " + t.beginColumn + ".");
        }
      }
    }
    finishToken(t, start);
    
    // The token after the reference becomes the one read by the caller's next()
    current = t;
    return t;
  }
  
  private static boolean isContextPathChar(char c)
  {
    // Unlike name characters, '.', '*', '%', '?' and '-' also belong to a mask, so users.* is one
    // run.
    return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '*' || c == '%' || c == '?' || c == '-' || c == '$' || c == '#';
  }
  
  private static boolean isObjectNameChar(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
  }
  
  private static boolean isIdentifierStart(char c)
  {
    // Digits and '#' cannot start an identifier, so 1a lexes as the number 1 followed by the name
    // a.
    return Character.isLetter(c) || c == '_' || c == '$';
  }
  
  private void advance()
  {
    // All reading goes through here to keep line and column right; after a newline, the next
    // character is at column 1.
    char c = text.charAt(pos++);
    if (c == '\n')
    {
      line++;
      column = 0;
    }
    else
    {
      column++;
    }
  }
  
  private Token startToken(int kind)
  {
    Token t = new Token();
    t.kind = kind;
    t.beginLine = line;
    // beginColumn is 1-based; offset indexes text and is what followsName and contextReference
    // use.
    t.beginColumn = column + 1;
    t.offset = pos;
    return t;
  }
  
  private void finishToken(Token t, int start)
  {
    // Quoted tokens keep their quotes in the image; endColumn is the last character's column, so
    // abc read from column 1 ends at 3.
    t.image = text.substring(start, pos);
    t.endLine = line;
    t.endColumn = column;
  }
  
  private Token readToken(boolean unused) throws ParseException
  {
    skipBlanksAndComments();
    
    // At the end of the text an EOF token is returned on every call, so further next calls are
    // harmless.
    if (pos >= text.length())
    {
      Token t = startToken(EOF);
      t.image = "";
      t.endLine = line;
      t.endColumn = column;
      return t;
    }
    
    int start = pos;
    char c = text.charAt(pos);
    char n = pos + 1 < text.length() ? text.charAt(pos + 1) : 0;
    
    // Hex and binary literals: X'0AF', B'0101'
    if ((c == 'X' || c == 'x' || c == 'B' || c == 'b') && n == '\'')
    {
      // Must stay before the identifier branch, or X'0A' would lex as the name X followed by a
      // string.
      Token t = startToken(c == 'X' || c == 'x' ? S_HEX_INTEGER : S_BINARY_INTEGER);
      advance();
      readQuoted('\'', t);
      finishToken(t, start);
      return t;
    }
    
    if (isIdentifierStart(c))
    {
      Token t = startToken(S_IDENTIFIER);
      while (pos < text.length() && isObjectNameChar(text.charAt(pos)))
      {
        advance();
      }
      finishToken(t, start);
      // Keywords match case-insensitively on the whole word, so selected stays a name.
      t.kind = keywordKind(t.image);
      return t;
    }
    
    // A '.' starts a number only when it does not directly follow a name: .5 is a number, but the
    // '.' of t.5 is punctuation.
    if (Character.isDigit(c) || (c == '.' && Character.isDigit(n) && !followsName()))
    {
      Token t = startToken(S_NUMBER);
      while (pos < text.length() && Character.isDigit(text.charAt(pos)))
      {
        advance();
      }
      if (pos < text.length() && text.charAt(pos) == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))
      {
        advance();
        while (pos < text.length() && Character.isDigit(text.charAt(pos)))
        {
          advance();
        }
      }
      if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E'))
      {
        // An exponent needs digits: in 2e+x, e and + are given back and the number is 2.
        int save = pos, saveColumn = column;
        advance();
        if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
        {
          advance();
        }
        if (pos < text.length() && Character.isDigit(text.charAt(pos)))
        {
          while (pos < text.length() && Character.isDigit(text.charAt(pos)))
          {
            advance();
          }
        }
        else
        {
          pos = save;
          column = saveColumn;
        }
      }
      finishToken(t, start);
      return t;
    }
    
    if (c == '\'')
    {
      Token t = startToken(S_CHAR_LITERAL);
      readQuoted('\'', t);
      finishToken(t, start);
      return t;
    }
    
    if (c == '"')
    {
      Token t = startToken(S_QUOTED_IDENTIFIER);
      readQuoted('"', t);
      finishToken(t, start);
      return t;
    }
    
    if (c == '?')
    {
      Token t = startToken(S_QUERY_PARAMETER);
      advance();
      finishToken(t, start);
      return t;
    }
    
    // Any other ':' matches no punctuation and is a lexical error.
    if (c == ':' && isIdentifierStart(n))
    {
      Token t = startToken(S_BIND);
      advance();
      while (pos < text.length() && isObjectNameChar(text.charAt(pos)))
      {
        advance();
      }
      finishToken(t, start);
      return t;
    }
    
    // Two-character signs come first, so <= is not read as < followed by =.
    String[] punctuation = { "!=", "<>", ">=", "<=", "||", "**", ".*", ";", ".", "=", "#", ">", "<", "*", ",", "(", ")", "+", "-", "/", "[", "]" };
    for (String p : punctuation)
    {
      if (text.startsWith(p, pos))
      {
        // ".*" only after a name, as in "alias.*"
        if (p.equals(".*") && !followsName())
        {
          continue;
        }
        Token t = startToken(punctuationKind(p));
        for (int i = 0; i < p.length(); i++)
        {
          advance();
        }
        finishToken(t, start);
        return t;
      }
    }
    
    // The error token has kind EOF and the unmatched character as its image.
    Token t = startToken(EOF);
    t.image = String.valueOf(c);
    t.endLine = line;
    t.endColumn = column + 1;
    throw new ParseException(t, "Lexical error at line " + line + ", column " + (column + 1) + ". Encountered: \"" + c + "\"");
  }
  
  private boolean followsName()
  {
    // True after t in t.5 but not in t .5; during peek, current is the token before the one being
    // read.
    return current != null && pos == current.offset + current.image.length() && (current.kind == S_IDENTIFIER || current.kind == S_QUOTED_IDENTIFIER);
  }
  
  private void readQuoted(char quote, Token t) throws ParseException
  {
    advance();
    while (true)
    {
      if (pos >= text.length())
      {
        // The error gives the position where the literal began.
        throw new ParseException(t, "Unclosed literal at line " + t.beginLine + ", column " + t.beginColumn + ".");
      }
      char c = text.charAt(pos);
      advance();
      if (c == quote)
      {
        // A doubled quote stands for the quote itself
        if (pos < text.length() && text.charAt(pos) == quote)
        {
          advance();
          continue;
        }
        return;
      }
    }
  }
  
  private void skipBlanksAndComments()
  {
    while (pos < text.length())
    {
      char c = text.charAt(pos);
      if (Character.isWhitespace(c))
      {
        advance();
      }
      else if (text.startsWith("--", pos))
      {
        while (pos < text.length() && text.charAt(pos) != '\n')
        {
          advance();
        }
      }
      else if (text.startsWith("/*", pos))
      {
        int end = text.indexOf("*/", pos + 2);
        // An unclosed comment runs to the end of the text without an error.
        int stop = end < 0 ? text.length() : end + 2;
        while (pos < stop)
        {
          advance();
        }
      }
      else
      {
        return;
      }
    }
  }
  
  private static int keywordKind(String image)
  {
    // Locale.ENGLISH makes the upper-casing independent of the default locale; tokenImage holds
    // keywords in quotes.
    String upper = "\"" + image.toUpperCase(Locale.ENGLISH) + "\"";
    // Only kinds K_ALL to K_WITH are searched; any other word is an identifier.
    for (int kind = K_ALL; kind <= K_WITH; kind++)
    {
      if (tokenImage[kind].equals(upper))
      {
        return kind;
      }
    }
    return S_IDENTIFIER;
  }
  
  private static int punctuationKind(String image)
  {
    String quoted = "\"" + image + "\"";
    for (int kind = FUNCTION_PARAMETER + 1; kind < tokenImage.length; kind++)
    {
      if (tokenImage[kind].equals(quoted))
      {
        return kind;
      }
    }
    // An image that is not found still gets a kind above FUNCTION_PARAMETER, so isPunct matches it
    // by image.
    return FUNCTION_PARAMETER + 1;
  }
}
