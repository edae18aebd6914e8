/*
 * Turns a SQL select that names contexts in its FROM clause into plain SQL over generated tables,
 * returned as a SelectStatement. parse normalises tabs and runs the generated grammar, then
 * transform walks the syntax tree twice. The first pass builds one ContextDescriptor per context
 * reference and records a replacement of the reference text with a generated table name. The
 * second pass looks up those descriptors by alias and records replacements for matching column
 * names. All replacements are recorded as string ranges, taken from token line and column
 * positions, and are applied to the parsed text together at the end.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTColumnAlias;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTContextReference;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTDatabaseObjectName;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTFromItem;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ASTTableColumn;
import com.renretec.linkserver.plugin.context.queries.sql.generated.Node;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ParseException;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.Token;
import com.renretec.linkserver.query.sql.model.ContextDescriptor;
import com.renretec.linkserver.query.sql.model.ContextMemberReference;
import com.renretec.linkserver.query.sql.model.ContextReference;
import com.renretec.linkserver.query.sql.model.FunctionMemberReference;
import com.renretec.linkserver.query.sql.model.SelectStatement;
import com.renretec.linkserver.query.sql.model.Statement;
import com.renretec.linkserver.query.sql.model.VariableMemberReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * SQL parser for special use in the SQL subsystem. Context references in the
 * FROM clause (context mask followed by ':'-separated members) are replaced
 * with generated table names, and context member columns are rewritten to
 * refer to those tables.
 */
public abstract class Parser {

  /**
   * Delimiters for the member list after the context mask, for example "mask:member:func(args)".
   */
  private static final char FUNCTION_PARAMETERS_START = '(';
  private static final char FUNCTION_PARAMETERS_END = ')';
  private static final char CONTEXT_REFERENCE_MEMBER_SEPARATOR = ':';
  /**
   * Each tab becomes four spaces so that every character of the text takes exactly one column,
   * which is what toStringIndex assumes when it maps token columns back to string offsets.
   */
  private static final String TAB_REPLACEMENT = "    ";
  
  /**
   * The tab-replaced text is both parsed and stored in the statement, so token positions and
   * replacement ranges always refer to the same string; a null argument is rejected and grammar
   * errors come back as SyntaxErrorException with a localised prefix.
   */
  public static Statement parse(String sql, CallerController callerController) throws SyntaxErrorException, SQLException {
    if (sql == null)
      throw new IllegalArgumentException("sqlSelect is null");
    
    sql = sql.replace("\t", TAB_REPLACEMENT); // Substituting tabs
    
    SimpleNode rootNode;
    
    
    try {
      rootNode = parseImpl(sql);
      
      
    } catch (ParseException ex) {
      throw new SyntaxErrorException(Lsres.get().getString("sqlQuerySyntaxNotValid") + ex.getMessage(), ex);
    }
    
    return transform(sql, rootNode, callerController);
    
  }
  
  private static SimpleNode parseImpl(String sqlString) throws ParseException {
    
    
    // The text is encoded as UTF-8 and the parser is told the same charset, so what it decodes
    // matches the string that positions are later computed against.
    ByteArrayInputStream is = new ByteArrayInputStream(sqlString.getBytes(StringUtils.UTF8_CHARSET));
    
    SqlParser parser = new SqlParser(is, StringUtils.UTF8_CHARSET.name());
    
    SimpleNode rootNode = parser.parse();
    
    return rootNode;
    
  }
  
  
  
  private static SelectStatement transform(String sql, SimpleNode rootNode, CallerController callerController) throws SQLException {
    
    SelectStatement st = new SelectStatement(sql);

    StringReplacementHelper helper = new StringReplacementHelper();
    
    // Descriptors must be collected first: replaceColumnNames finds each descriptor by alias and
    // returns early when none exist yet.
    collectContextDescriptors(st, rootNode, helper, callerController);
    replaceColumnNames(st, rootNode, helper);
    
    // Applies the ranges recorded by both passes to the parsed text to produce the query that is
    // actually run.
    st.setTransformedSelect(helper.replace(sql));
    
    return st;
    
  }
  
  /**
   * Depth-first search for context references; a matching node is handled in full and its children
   * are not visited.
   */
  private static void collectContextDescriptors(SelectStatement st, Node rootNode, StringReplacementHelper helper, CallerController callerController) throws SQLException {
    
    if (rootNode instanceof ASTContextReference) {
      
      ASTContextReference ref = (ASTContextReference) rootNode;

      Token token = ref.getToken();

      // The reference is expected to sit inside a FROM item whose optional second child is the
      // alias written after it.
      ASTFromItem fromItem = (ASTFromItem) ref.jjtGetParent();

      String alias = null;
      
      if (fromItem.jjtGetNumChildren() > 1) {
        ASTDatabaseObjectName aliasNode = (ASTDatabaseObjectName) fromItem.jjtGetChild(1);
        alias = aliasNode.getToken().image;
      }
      
      
      
      String contextReference = token.image;
      
      
      // Splits at the first ':' only, so "users.*:name:f(a:b)" gives mask "users.*" and member
      // text "name:f(a:b)", which splitMembers then separates.
      String contextMask = contextReference.substring(0, contextReference.indexOf(CONTEXT_REFERENCE_MEMBER_SEPARATOR));
      
      String contextMembersString = contextReference.substring(contextReference.indexOf(CONTEXT_REFERENCE_MEMBER_SEPARATOR) + 1);
      
      
      LinkedHashSet<ContextMemberReference> contextMembers = parseMembers(contextMask, contextMembersString, callerController);
      
      
      AliasGenerator aliasGenerator = SQLSubsystem.getAliasGenerator();
      
      
      // A table name is always generated from the mask, but an alias is generated only when the
      // query gives none; the generator sees the descriptors collected so far.
      String tableName = aliasGenerator.generateTableName(contextMask);
      
      boolean generatedAlias = false;
      
      if (alias == null) {
        alias = aliasGenerator.generateContextAlias(contextMask, st.getContextDescriptors());
        generatedAlias = true;
      }
      
      
      // Aliases must be unique ignoring case, whether written or generated, because column
      // qualifiers are later matched against them with equalsIgnoreCase.
      for (ContextDescriptor cd : st.getContextDescriptors()) {
        
        if (alias.equalsIgnoreCase(cd.getAlias()))
          throw new SQLException(Lsres.get().getString("sqlDuplicateContextAlias") + alias);
        
      }
      
      
      ContextDescriptor contextDescriptor = new ContextDescriptor();
      contextDescriptor.setContextMask(contextMask);
      contextDescriptor.setMembers(contextMembers);
      contextDescriptor.setTableName(tableName);
      contextDescriptor.setAlias(alias);
      contextDescriptor.setGeneratedAlias(generatedAlias);
      
      
      // toStringIndex returns 1-based positions, so begin minus one and end as is form a 0-based
      // half-open range; for "SELECT * FROM a:b" the token spans columns 15 to 17, giving the
      // range 14 to 17, which covers "a:b".
      int beginIndex = toStringIndex(st.getSqlSelect(), token.beginLine, token.beginColumn) - 1;
      int endIndex = toStringIndex(st.getSqlSelect(), token.endLine, token.endColumn);
      
      helper.addReplacement(beginIndex, endIndex, tableName);
      
      // Added only after the duplicate check, so later references in the same query are checked
      // against it.
      st.addContextDescriptor(contextDescriptor);
      
      
    } else {
      
      int childCount = rootNode.jjtGetNumChildren();

      for (int i = 0; i < childCount; i++) {
        Node childNode = rootNode.jjtGetChild(i);
        collectContextDescriptors(st, childNode, helper, callerController);
      }
    }
    
    
    
  }
  
  /**
   * Rewrites column tokens that refer to context descriptors; the sibling scan first captures any
   * select-list alias given to the column so the alias can later be resolved to its context
   * member.
   */
  private static void replaceColumnNames(SelectStatement st, Node rootNode, StringReplacementHelper helper) {
    
    if (rootNode instanceof ASTTableColumn) {
      
      String columnAlias = null;
      
      int childCount = rootNode.jjtGetParent().jjtGetNumChildren();
      
      for (int i = 0; i < childCount; i++) {
        Node childNode = rootNode.jjtGetParent().jjtGetChild(i);
        
        if (childNode instanceof ASTColumnAlias) {
          columnAlias = ((ASTColumnAlias)childNode).getToken().image;
        }
      }


      
      
      childCount = rootNode.jjtGetNumChildren();
      
      // A qualified column such as "u.name$value": the last two name children are the qualifier
      // and the column.
      if (childCount > 1) {

        ASTDatabaseObjectName columnName = (ASTDatabaseObjectName) rootNode.jjtGetChild(childCount - 1);
        ASTDatabaseObjectName tableName = (ASTDatabaseObjectName) rootNode.jjtGetChild(childCount - 2);
        
        String tableNameString = tableName.getToken().image;
        
        Token token = columnName.getToken();
        
        String columnNameString = token.image;
        
        // Equal first and last positions mean the name has at most one '$'; names with two or
        // more, such as "u$name$value" produced by this method, are left untouched.
        if (columnNameString.indexOf('$') == columnNameString.lastIndexOf('$')) { // Check for already transformed request
          
          // Finds the descriptor whose alias equals the qualifier ignoring case; if none matches,
          // the column belongs to an ordinary table and nothing is recorded.
          Iterator iterator = st.getContextDescriptors().iterator();
          ContextDescriptor cd;
          do {
            
            if (!iterator.hasNext())
              return;
            
            cd = (ContextDescriptor) iterator.next();
            
          } while (!tableNameString.equalsIgnoreCase(cd.getAlias()));
          
          
          int beginIndex = toStringIndex(st.getSqlSelect(), token.beginLine, token.beginColumn) - 1;
          int endIndex = toStringIndex(st.getSqlSelect(), token.endLine, token.endColumn);
          
          // A '$' after the first character splits the name, so "name$value" gives member "name"
          // and field "value"; the member must be among the descriptor's members.
          if (columnNameString.indexOf('$') > 0) {
            
            String contextMemberName = columnNameString.substring(0, columnNameString.indexOf('$'));
            
            String fieldName = columnNameString.substring(columnNameString.lastIndexOf('$') + 1, columnNameString.length());
            
            boolean memberExists = false;
            
            // Member names are compared case-sensitively, unlike aliases, and the select-list
            // alias is stored lowercased with the English locale so lookups do not depend on the
            // default locale.
            for (ContextMemberReference cmr : cd.getMembers()) {
              
              if (!contextMemberName.equals(cmr.getName()))
                continue;
              
              memberExists = true;
              if (columnAlias  != null) {
                
                st.getColumnAliases().put(columnAlias.toLowerCase(Locale.ENGLISH), new ContextReference(cd, cmr, fieldName));
                
              }
              break;
            }
            
            if (!memberExists)
              throw new IllegalArgumentException(Lsres.get().getString("sqlMissingColumn") + contextMemberName);
            
          }
          
          cd.addExplicitColumn(columnNameString);

          // Only the column token is replaced, so "u.name$value" becomes "u.u$name$value"; the
          // result has two '$' and would be skipped by the check above.
          helper.addReplacement(beginIndex, endIndex, tableNameString + "$" + columnNameString);
        }

      } else {
        // An unqualified name is rewritten only if it has a '$' after its first character and does
        // not end with one of the three fixed columns; it is then bound to the single context
        // descriptor, and any other descriptor count is rejected.
        if (childCount == 1) {
          ASTDatabaseObjectName columnName = (ASTDatabaseObjectName) rootNode.jjtGetChild(childCount - 1);
          Token token = columnName.getToken();
          
          String columnNameString = token.image;

          if (columnNameString.indexOf('$') > 0 && !columnNameString.endsWith(SQLFacade.CONTEXT_ID_COLUMN) && !columnNameString.endsWith(SQLFacade.PARENT_ID_COLUMN) && !columnNameString.endsWith(SQLFacade.RECORD_INDEX_COLUMN)) {

            // Referring column like "text$someVariable"
            
            if (st.getContextDescriptors().size() != 1) {
              
              throw new IllegalArgumentException(Lsres.get().getString("sqlErrorReferringColumn"));
              
            }
            
            ContextDescriptor cd = st.getContextDescriptors().get(0);
            
            int beginIndex = toStringIndex(st.getSqlSelect(), token.beginLine, token.beginColumn) - 1;
            int endIndex = toStringIndex(st.getSqlSelect(), token.endLine, token.endColumn);
            
            cd.addExplicitColumn(columnNameString);
           
            // With a written alias "u", "name$value" becomes "u.u$name$value"; with a generated
            // alias the generated table name is used as the qualifier instead.
            String tableName = cd.isGeneratedAlias() ? cd.getTableName() : cd.getAlias();

            helper.addReplacement(beginIndex, endIndex, tableName + "." + cd.getAlias() + "$" + columnNameString);

          }
          
          
        }
      }
      
    } else {
      
      int childCount = rootNode.jjtGetNumChildren();
      
      for (int i = 0; i < childCount; i++) {
        Node childNode = rootNode.jjtGetChild(i);
        replaceColumnNames(st, childNode, helper);
      }
    }
    
  }
  
  /**
   * Builds member references in the order written, with duplicates collapsing by the references'
   * equals: a function call when the text contains '(' and ends with ')', the variables of a group
   * when EntityGroupHelper finds a group name, and otherwise a single variable.
   */
  private static LinkedHashSet<ContextMemberReference> parseMembers(String contextMask, String contextMembersString, CallerController callerController) {
    
    LinkedHashSet<ContextMemberReference> contextMembers = new LinkedHashSet<ContextMemberReference>();
    
    LinkedList<String> memberRefs = splitMembers(contextMembersString);
    
    for (String memberRef : memberRefs) {
      
      if (memberRef.contains(String.valueOf(FUNCTION_PARAMETERS_START)) && memberRef.endsWith(String.valueOf(FUNCTION_PARAMETERS_END))) {
        
        String name = memberRef.substring(0, memberRef.indexOf(FUNCTION_PARAMETERS_START));
        
        // Takes the text between the first '(' and the final ')', so "f(1, 'a')" gives name "f"
        // and parameter text "1, 'a'".
        String paramsString = memberRef.substring(memberRef.indexOf(FUNCTION_PARAMETERS_START) + 1, memberRef.length() - 1);
        
        List params = ExpressionUtils.getFunctionParameters(paramsString, true);
        
        FunctionMemberReference ref = new FunctionMemberReference(name);
        ref.setParameters(params);
        contextMembers.add(ref);
        
      } else {
        
        String group = EntityGroupHelper.getGroupName(memberRef);
        
        if (group != null) {
          
          Set<String> variables = new LinkedHashSet<String>();
          // A group expands to the union of the group's variable names over every context the mask
          // matches for this caller, in first-seen order; if no context has such variables, the
          // group adds no members.
          List<Context> contexts = ContextUtils.expandMaskToContexts(contextMask, Server.getContextManager(), callerController);
          
          for (Context<?, ?> con : contexts) {

            for (VariableDefinition vd : con.getVariableDefinitions(callerController, group)) {
              variables.add(vd.getName());
            }

          }
          
          for (String variable : variables) {
            contextMembers.add(new VariableMemberReference(variable));
          }
          
        } else {
          VariableMemberReference ref = new VariableMemberReference(memberRef);
          contextMembers.add(ref);
          
        }
      }
      
    }
    
    return contextMembers;
    
  }
  
  /**
   * Splits member references by ':' outside of function parameters and quoted literals.
   */
  private static LinkedList<String> splitMembers(String contextMembersString) throws IllegalArgumentException {
    
    LinkedList<String> memberRefs = new LinkedList<String>();
    
    // Quotes toggle their own flag unless inside the other kind of quote, and parentheses outside
    // quotes set or clear one flag without nesting, so "a:f(1:'x:y'):b" splits into "a",
    // "f(1:'x:y')" and "b".
    boolean insideFunctionParameters = false;
    boolean insideSingleQuotedLiteral = false;
    boolean insideDoubleQuotedLiteral = false;
    
    int memberRefStartIndex = 0;
    
    for (int i = 0; i < contextMembersString.length(); i++) {
      char c = contextMembersString.charAt(i);

      if (c == FUNCTION_PARAMETERS_START && !insideSingleQuotedLiteral && !insideDoubleQuotedLiteral) {
        insideFunctionParameters = true;
      }
      
      if (c == FUNCTION_PARAMETERS_END && !insideSingleQuotedLiteral && !insideDoubleQuotedLiteral) {
        insideFunctionParameters = false;
      }
      
      if (c == '\'' && !insideDoubleQuotedLiteral) {
        insideSingleQuotedLiteral = !insideSingleQuotedLiteral;
      }

      if (c == '"' && !insideSingleQuotedLiteral) {
        insideDoubleQuotedLiteral = !insideDoubleQuotedLiteral;
      }
      
      
      if (c == CONTEXT_REFERENCE_MEMBER_SEPARATOR && !insideFunctionParameters && !insideSingleQuotedLiteral && !insideDoubleQuotedLiteral) {
        
        String memberRef = contextMembersString.substring(memberRefStartIndex, i);
        
        memberRefs.add(memberRef);
        
        memberRefStartIndex = i + 1;
        
      }
    
    }
    
    // An unclosed quote or parenthesis rejects the whole member text; otherwise the remainder
    // after the last split becomes the final entry, so an empty string yields one empty member.
    if (insideSingleQuotedLiteral || insideDoubleQuotedLiteral || insideFunctionParameters)
      throw new IllegalArgumentException(contextMembersString);
    
    String memberRef = contextMembersString.substring(memberRefStartIndex, contextMembersString.length());
    
    memberRefs.add(memberRef);
    
    return memberRefs;
  }
  
  /**
   * Converts a 1-based line and column position into a 1-based string index.
   */
  private static int toStringIndex(String s, int line, int col) {
    
    try {
    
      StringReader r = new StringReader(s);
      
      int index = 0;
      
      int lineCount = 1;
    
      int colCount = 0;
      
      int c;
      
      // Reads one character at a time, counting lines by '\n'; the loop ends when read returns -1
      // at the end of the text.
      while ((c = r.read()) > 0) {
        
        index++;
        
        if (lineCount == line) {
          
          if (c == '\n')
            throw new ArrayIndexOutOfBoundsException("Column: " + col);
          
          if (c != '\r')
            colCount++;
          
          if (colCount == col)
            return index;
          
        } else {
          
          if (c == '\n')
            lineCount++;
          
        }
      
      }
      
      // Running out of text means either the line was reached but was too short, or the line does
      // not exist.
      if (lineCount == line)
        throw new ArrayIndexOutOfBoundsException("Column: " + col);
      else
        throw new ArrayIndexOutOfBoundsException("Line: " + line);
      
    } catch (IOException ex) {
      // A StringReader that is never closed does not throw IOException here, so this case is
      // treated as impossible.
      throw new AssertionError(ex.getMessage());
    }
    
    
    
    
  }
  
}
