/*
 * Turns a raw SQL select into a SelectStatement. It first normalizes tabs and carriage returns,
 * then runs the generated SqlParser and walks the resulting tree twice. The first walk builds a
 * ContextDescriptor for each context reference in a FROM item and replaces the reference text with
 * a generated table name. The second walk rewrites member columns into alias$column form, and it
 * needs the descriptors from the first walk. Both walks queue edits in one
 * StringReplacementHelper, which is applied to the normalized string; toStringIndex maps token
 * line and column positions into offsets in that same string.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTColumnAlias;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTContextObjectName;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTContextReference;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTDatabaseObjectName;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTFromItem;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTTableColumn;
import com.renretec.linkserver.plugin.context.queries.sql.generated.Node;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ParseException;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.Token;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextEntityReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextFunctionReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextVariableReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.SelectStatement;
import com.renretec.linkserver.plugin.context.queries.sql.model.Statement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class Parser {

  private static final char FUNCTION_PARAMETERS_START = '(';
  private static final char FUNCTION_PARAMETERS_END = ')';
  private static final char CONTEXT_REFERENCE_MEMBER_SEPARATOR = ':';
  /**
   * Tabs become four spaces and carriage returns are dropped before parsing, so the string the
   * parser sees is the same string that token positions are later mapped into.
   */
  private static final String TAB_REPLACEMENT = "    ";
  private static final String CR_REPLACEMENT = "";

  /**
   * Parses given sql string and returns {@link Statement} instance.
   *
   * @param sql raw sql string
   * @return instance of the statement.
   * @throws SyntaxErrorException   if given sql is incorrect from grammatical point of view
   * @throws IllegalArgumentException if sql is null
   */
  public static Statement parse(String sql, CallerController callerController) throws SyntaxErrorException, SQLException {
    if (sql == null) {
      throw new IllegalArgumentException("sqlSelect is null");
    }
    // This normalization must run before parseImpl, because the normalized string is also the one
    // passed to transform, where token offsets are computed.
    sql = sql.replace("\t", TAB_REPLACEMENT);
    sql = sql.replace("\r", CR_REPLACEMENT);
    SimpleNode rootNode;
    try {
      rootNode = parseImpl(sql);
    } catch (ParseException ex) {
      // The parser message is appended to the localized prefix, and the ParseException is kept as
      // the cause.
      throw new SyntaxErrorException(Lsres.get().getString("sqlQuerySyntaxNotValid") + ex.getMessage(), ex);
    }

    return transform(sql, rootNode, callerController);
  }

  private static SimpleNode parseImpl(String sqlString) throws ParseException {
    // The text is encoded as UTF-8, and the parser is told the same charset name so it decodes the
    // bytes back to the same characters.
    ByteArrayInputStream is = new ByteArrayInputStream(sqlString.getBytes(StringUtils.UTF8_CHARSET));
    SqlParser parser = new SqlParser(is, StringUtils.UTF8_CHARSET.name());
    SimpleNode rootNode = parser.parse();
    return rootNode;
  }

  private static SelectStatement transform(String sql, SimpleNode rootNode, CallerController callerController) throws SQLException {
    SelectStatement st = new SelectStatement(sql);

    StringReplacementHelper helper = new StringReplacementHelper();
    // The order matters: replaceColumnNames looks up descriptors by alias and, for unqualified
    // columns, needs exactly one descriptor, so every descriptor must exist before it runs.
    collectContextDescriptors(st, rootNode, helper, callerController);
    replaceColumnNames(st, rootNode, helper);

    // create the transformed select statement.
    st.setTransformedSelect(helper.replace(sql));
    return st;
  }

  /**
   * Depth-first walk, so descriptors are added in source order; the walk does not descend below a
   * context reference.
   */
  private static void collectContextDescriptors(SelectStatement st, Node rootNode, StringReplacementHelper helper, CallerController callerController) throws SQLException {
    // first - create context descriptors for contexts' masks
    if (rootNode instanceof ASTContextReference) {

      ASTContextReference ref = (ASTContextReference) rootNode;
      Token token = ref.getToken();
      // The grammar places a context reference under a FROM item; a second child of that item, if
      // present, is the alias written in the query.
      ASTFromItem fromItem = (ASTFromItem) ref.jjtGetParent();

      String alias = null;
      if (fromItem.jjtGetNumChildren() > 1) {
        ASTDatabaseObjectName aliasNode = ((ASTDatabaseObjectName) fromItem.jjtGetChild(1));
        alias = aliasNode.getToken().image;
      }

      String contextReference = token.image;
      // Splits at the first ':'; for example, "users.*:name:status" gives mask "users.*" and
      // members "name:status".
      String contextMask = contextReference.substring(0, contextReference.indexOf(CONTEXT_REFERENCE_MEMBER_SEPARATOR));
      String contextMembersString = contextReference.substring(contextReference.indexOf(CONTEXT_REFERENCE_MEMBER_SEPARATOR) + 1);

      LinkedHashSet<ContextEntityReference> contextMembers = parseMembers(contextMask, contextMembersString, callerController);
      AliasGenerator aliasGenerator = SQLSubsystem.getAliasGenerator();
      String tableName = aliasGenerator.generateTableName(contextMask);
      boolean generatedAlias = false;
      if (alias == null) {
        // The alias generator is given the descriptors collected so far.
        alias = aliasGenerator.generateContextAlias(contextMask, st.getContextDescriptors());

        generatedAlias = true;
      }
            //Check duplicate alias
            for(ContextDescriptor cd: st.getContextDescriptors()){
                // Generated and explicit aliases are both checked, ignoring case; a repeated alias
                // fails the whole statement with SQLException.
                if(alias.equalsIgnoreCase(cd.getAlias())){
                    throw new SQLException(Lsres.get().getString("sqlDuplicateContextAlias") + alias);
                }
            }


      ContextDescriptor contextDescriptor = new ContextDescriptor();
      contextDescriptor.setContextMask(contextMask);
      contextDescriptor.setMembers(contextMembers);
      contextDescriptor.setTableName(tableName);
      contextDescriptor.setAlias(alias);
      contextDescriptor.setGeneratedAlias(generatedAlias);

      // Token columns are 1-based and inclusive, and toStringIndex returns a 1-based character
      // count. On a single line, a token at columns 15 to 17 gives beginIndex 14 and endIndex 17,
      // which is the 0-based half-open range of that token.
      int beginIndex = (toStringIndex(st.getSqlSelect(), token.beginLine, token.beginColumn) - 1);
      int endIndex = toStringIndex(st.getSqlSelect(), token.endLine, token.endColumn);

      // Only the reference token is replaced; an alias written after it stays in the text.
      helper.addReplacement(beginIndex, endIndex, tableName);

      st.addContextDescriptor(contextDescriptor);
    } else {
      int childCount = rootNode.jjtGetNumChildren();
      for (int i = 0; i < childCount; i++) {
        Node childNode = rootNode.jjtGetChild(i);
        collectContextDescriptors(st, childNode, helper, callerController);
      }
    }
  }

  private static void replaceColumnNames(SelectStatement st, Node node, StringReplacementHelper helper) {
    if (node instanceof ASTTableColumn) {
      String columnAlias = null;
      // Looks at the column's sibling nodes for an AS alias; if there are several, the last one
      // wins because the loop does not stop early.
      int childCount = node.jjtGetParent().jjtGetNumChildren();
      for(int i=0;i<childCount;i++){
        Node childNode = node.jjtGetParent().jjtGetChild(i);
        if(childNode instanceof ASTColumnAlias){
          columnAlias = ((ASTColumnAlias)childNode).getToken().image;
        }
      }

      childCount = node.jjtGetNumChildren();
      // For a qualified column, the last two children are the table or alias name and the column
      // name.
      if (childCount > 1) { // it's a column name with dot - e.g. employee.first_name
        ASTDatabaseObjectName tableName = ((ASTDatabaseObjectName) node.jjtGetChild(childCount - 2));
        ASTContextObjectName columnName = ((ASTContextObjectName) node.jjtGetChild(childCount - 1));

        String tableNameString = tableName.getToken().image;

        Token token = columnName.getToken();
        String columnNameString = token.image;

        // This is true when the name has zero or one '$'. Names with two or more, such as
        // already-encoded Context$Entity$Column, are left unchanged.
        if (columnNameString.indexOf("$".charAt(0)) == columnNameString.lastIndexOf("$".charAt(0))) { // with '$' - avoid re-encoding Context$EntityName$ColumnName
          for (ContextDescriptor cd : st.getContextDescriptors()) {
            // Aliases match ignoring case; only the first matching descriptor is used.
            if (tableNameString.equalsIgnoreCase(cd.getAlias())) {
              int beginIndex = (toStringIndex(st.getSqlSelect(), token.beginLine, token.beginColumn) - 1);
              int endIndex = toStringIndex(st.getSqlSelect(), token.endLine, token.endColumn);

              if(columnNameString.indexOf("$".charAt(0)) > 0) {
                // member name is before '$', field name is after it
                String contextMemberName = columnNameString.substring(0, columnNameString.indexOf("$".charAt(0)));
                // For "status$value", the member is "status" and the field is "value"; since there
                // is only one '$', lastIndexOf finds the same position as indexOf.
                String fieldName = columnNameString.substring(columnNameString.lastIndexOf("$".charAt(0)) + 1, columnNameString.length());
                boolean memberExists = false;
                for(ContextEntityReference cmr : cd.getMembers()) {
                  // Member names are compared case-sensitively, unlike aliases.
                  if (!contextMemberName.equals(cmr.getName())) {
                    continue;
                  }
                  memberExists = true;
                  if(columnAlias!=null){
                    // The column alias is lowercased with Locale.ENGLISH and mapped to the
                    // descriptor, member and field it selects; this happens only when an AS alias
                    // exists.
                    st.addColumnAlias(columnAlias.toLowerCase(Locale.ENGLISH),new ContextReference(cd,cmr,fieldName));
                  }
                  break;
                }
                if(!memberExists){
                  throw new IllegalArgumentException(Lsres.get().getString("sqlMissingColumn") + contextMemberName);
                }
              }
              cd.addExplicitColumn(columnNameString);

              // Only the column token is rewritten. For example, "u.name$value" becomes
              // "u.u$name$value" because the table token before the dot is kept.
              helper.addReplacement(beginIndex, endIndex, tableNameString + "$" + columnNameString);
              // Returns after the first match and does not descend into this node's children. If
              // no alias matches, nothing is replaced.
              return;
            }
          }
        }
      } else if (childCount == 1) { // it's a column name only - e.g. STATUS
        ASTDatabaseObjectName columnName = (ASTDatabaseObjectName) node.jjtGetChild(childCount - 1);

        Token token = columnName.getToken();
        String columnNameString = token.image;
        // Only names with a '$' after the first character are rewritten, and names ending in one
        // of the three service column names are excluded.
        if (columnNameString.indexOf("$".charAt(0)) > 0 && !columnNameString.endsWith(SQLFacade.CONTEXT_ID_COLUMN) && !columnNameString.endsWith(SQLFacade.PARENT_ID_COLUMN) && !columnNameString.endsWith(SQLFacade.RECORD_INDEX_COLUMN)) { // member column without a table reference, service columns excluded
          // Without a table qualifier, the column can only be tied to a context when the query has
          // exactly one; zero or several descriptors throw.
          if (st.getContextDescriptors().size() != 1) {
            throw new IllegalArgumentException(Lsres.get().getString("sqlErrorReferringColumn"));
          }

          ContextDescriptor cd = st.getContextDescriptors().get(0);
          int beginIndex = (toStringIndex(st.getSqlSelect(), token.beginLine, token.beginColumn) - 1);
          int endIndex = toStringIndex(st.getSqlSelect(), token.endLine, token.endColumn);

          cd.addExplicitColumn(columnNameString);

          // The qualifier is the table name when the alias was generated, and the written alias
          // otherwise. With alias "u", "name$value" becomes "<qualifier>.u$name$value".
          String tableName = cd.isGeneratedAlias()?cd.getTableName():cd.getAlias();
          helper.addReplacement(beginIndex, endIndex, tableName + "." + cd.getAlias() + "$" + columnNameString);
        }
      }
    } else {
      int childCount = node.jjtGetNumChildren();
      for (int i = 0; i < childCount; i++) {
        Node childNode = node.jjtGetChild(i);
        replaceColumnNames(st, childNode, helper);
      }
    }
  }

  /**
   * Each member string becomes a function reference, the variables of an entity group, or a single
   * variable reference. The results keep the order in which they were first added.
   */
  private static LinkedHashSet<ContextEntityReference> parseMembers(String contextMask, String contextMembersString, CallerController callerController) {
    LinkedHashSet<ContextEntityReference> contextMembers = new LinkedHashSet<ContextEntityReference>();

    LinkedList<String> memberRefs = splitMembers(contextMembersString);
    for (String memberRef : memberRefs) {
      // A member counts as a function call when it contains '(' and ends with ')'; for example,
      // "avg(1, 'x')" gives name "avg" and the parameter text "1, 'x'".
      if (memberRef.contains(String.valueOf(FUNCTION_PARAMETERS_START)) && memberRef.endsWith(String.valueOf(FUNCTION_PARAMETERS_END))) {
        String name = memberRef.substring(0, memberRef.indexOf(FUNCTION_PARAMETERS_START));
        String paramsString = memberRef.substring(memberRef.indexOf(FUNCTION_PARAMETERS_START) + 1, memberRef.length() - 1);
        List params = ExpressionUtils.getFunctionParameters(paramsString, true);

        ContextFunctionReference ref = new ContextFunctionReference(name);
        ref.setParameters(params);
        contextMembers.add(ref);
      } else {
        String group = EntityGroupHelper.getGroupName(memberRef);

        if (group != null) {
          Set<String> variables = new LinkedHashSet<String>();

          // For a group member, the mask is expanded to contexts through the server's context
          // manager. The variable names of that group are gathered from every matching context,
          // and each name is kept once, in first-seen order.
          List<Context> contexts = ContextUtils.expandMaskToContexts(contextMask, Server.getContextManager(), callerController);

          for (Context<Context, ?> con : contexts) {
            for (VariableDefinition vd : con.getVariableDefinitions(callerController, group)) {
              variables.add(vd.getName());
            }
          }

          for (String variable : variables) {
            contextMembers.add(new ContextVariableReference(variable));
          }

        } else {
          ContextVariableReference ref = new ContextVariableReference(memberRef);
          contextMembers.add(ref);
        }
      }
    }

    return contextMembers;
  }

  /**
   * Splits on ':' only outside parentheses and outside single or double quotes; for example,
   * "a:f('x:y'):b" gives "a", "f('x:y')" and "b".
   */
  private static LinkedList<String> splitMembers(String contextMembersString) throws IllegalArgumentException {

    LinkedList<String> memberRefs = new LinkedList<String>();
    boolean insideFunctionParameters = false;
    boolean insideSingleQuotedLiteral = false;
    boolean insideDoubleQuotedLiteral = false;
    int memberRefStartIndex = 0;
    for (int i = 0; i < contextMembersString.length(); i++) {
      char c = contextMembersString.charAt(i);

      // Parentheses inside quotes do not change the function-parameter state.
      if (c == '(' && !insideSingleQuotedLiteral && !insideDoubleQuotedLiteral) {
        insideFunctionParameters = true;
      }

      if (c == ')' && !insideSingleQuotedLiteral && !insideDoubleQuotedLiteral) {
        insideFunctionParameters = false;
      }

      // A quote character toggles its state only when it is not inside the other kind of quote.
      if (c == '\'' && !insideDoubleQuotedLiteral) {
        insideSingleQuotedLiteral = !insideSingleQuotedLiteral;
      }

      if (c == '"' && !insideSingleQuotedLiteral) {
        insideDoubleQuotedLiteral = !insideDoubleQuotedLiteral;
      }

      if (c == CONTEXT_REFERENCE_MEMBER_SEPARATOR && !insideFunctionParameters && !insideSingleQuotedLiteral && !insideDoubleQuotedLiteral) {
        String memberRef = contextMembersString.substring(memberRefStartIndex, i);
        memberRefs.add(memberRef);
        memberRefStartIndex = i+1;
      }

    }

    // The text after the last separator is always added, so an empty string or a trailing ':'
    // yields an empty member. An unclosed quote or parenthesis throws IllegalArgumentException
    // carrying the input.
    if(!insideSingleQuotedLiteral && !insideDoubleQuotedLiteral && !insideFunctionParameters){
      // add last substring separated by members separator
      String memberRef = contextMembersString.substring(memberRefStartIndex, contextMembersString.length());
      memberRefs.add(memberRef);
    } else {
      throw new IllegalArgumentException(contextMembersString);
    }


    return memberRefs;
  }

  /**
   * Returns the 1-based count of characters read up to and including the character at the given
   * 1-based line and column. Lines are counted by '\n', and '\r' does not count toward the column.
   */
  static int toStringIndex(String s, int line, int col) {
    try {
    StringReader r = new StringReader(s);
    int index = 0;
    int lineCount = 1;
    int colCount = 0;
    for (int c; (c = r.read()) > 0; ) {
      index++;
      if (lineCount == line) {
        if (c == '\n') {
          // Hitting the line end before the requested column means the column is out of range for
          // that line.
          throw new ArrayIndexOutOfBoundsException("Column: "+col);
        }
        if (c != '\r') {
          colCount++;
        }
        if (colCount == col) {
          return index;
        }
      } else {
        if (c == '\n') {
          lineCount++;
        }
      }
    }

      // At the end of input, the error names the line if that line was never reached, and the
      // column otherwise.
      if (lineCount != line) {
        throw new ArrayIndexOutOfBoundsException("Line: "+line);
      }
      throw new ArrayIndexOutOfBoundsException("Column: "+col);
    } catch (IOException ex) {
      // Reading from a StringReader is not expected to fail, so an IOException is turned into an
      // AssertionError.
      throw new AssertionError(ex.getMessage());
    }
  }

}
