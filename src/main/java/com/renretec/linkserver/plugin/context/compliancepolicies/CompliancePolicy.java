/*
 * Defines the table formats for a compliance policy's properties, its rule table and its violation
 * tables, and checks a configuration text against the rules. checkViolations walks the rules in
 * order, and getViolatedLine picks whole-file or per-line checking from each rule's mode.
 * doesTextViolate evaluates the rule expression with the text bound to the "configuration"
 * environment variable. Results come back as FOFT_POLICY_VIOLATIONS rows, which
 * CompliancePolicyContext condenses into VFT_POLICY_VIOLATIONS rows per device.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

public class CompliancePolicy extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_RULES = "rules";
  public static final String FIELD_SEVERITY = "severity";
  
  /**
   * Property format for a policy: a name with the name validators, a description, and a severity
   * taken from EventLevel's selection values with a default of 3, all filled in by the static
   * block below at class load.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);
  public static final String VF_RULE_RULE = "rule";
  public static final String VF_RULE_SEVERITY = "severity";
  public static final String VF_RULE_MODE = "mode";
  public static final String VF_RULE_EXPRESSION = "expression";

  /**
   * These are the values stored in a rule's mode field; any other value makes getViolatedLine
   * throw.
   */
  public static final Integer RULE_MODE_FILE = 0;
  public static final Integer RULE_MODE_LINE = 1;
  
  static
  {
    FieldFormat ff;
        
    ff = FieldFormat.create(FIELD_NAME, FieldFormat.STRING_FIELD, Lres.get().getString("name"), "");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create(FIELD_DESCRIPTION, FieldFormat.STRING_FIELD, Lres.get().getString("description"), "");
    FORMAT.addField(ff);
    
    ff = FieldFormat.create(FIELD_SEVERITY, FieldFormat.INTEGER_FIELD, Lres.get().getString(FIELD_SEVERITY));
    ff.setSelectionValues(EventLevel.getSelectionValues());
    ff.setDefault(3);
    FORMAT.addField(ff);
  }
  
  /**
   * Rule table format. The rule name is the key field and the table-level key validator runs over
   * it. Mode defaults to whole-file checking, and the expression uses the expression editor.
   */
  public static TableFormat VFT_RULE = new TableFormat();
  
  static
  {
    FieldFormat ff = FieldFormat.create(VF_RULE_RULE, FieldFormat.STRING_FIELD, Lres.get().getString(VF_RULE_RULE), "");
    ff.setKeyField(true);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_RULE.addField(ff);
    
    ff = FieldFormat.create(VF_RULE_SEVERITY, FieldFormat.INTEGER_FIELD, Lres.get().getString(VF_RULE_SEVERITY));
    ff.setSelectionValues(EventLevel.getSelectionValues());
    ff.setDefault(3);
    VFT_RULE.addField(ff);
    
    ff = FieldFormat.create(VF_RULE_MODE, FieldFormat.INTEGER_FIELD, Lres.get().getString(VF_RULE_MODE), RULE_MODE_FILE);
    ff.addSelectionValue(RULE_MODE_FILE, Lres.get().getString("modeFile"));
    ff.addSelectionValue(RULE_MODE_LINE, Lres.get().getString("modeLine"));
    VFT_RULE.addField(ff);
    
    ff = FieldFormat.create(VF_RULE_EXPRESSION, FieldFormat.STRING_FIELD, Lres.get().getString(VF_RULE_EXPRESSION), "");
    ff.setEditor("expression");
    VFT_RULE.addField(ff);
    
    VFT_RULE.addTableValidator(new TableKeyFieldsValidator());
  }
  
  public static final String FOF_POLICY_DESCRIPTION = "policyDescription";
  public static final String FOF_POLICY_VIOLATION_RULE = "rule";
  public static final String FOF_POLICY_VIOLATION_RULE_SEVERITY = "severity";
  public static final String FOF_POLICY_VIOLATION_RULE_EXPRESSION = "expression";
  public static final String FOF_POLICY_VIOLATION_LINE_NUMBER = "lineNumber";
  
  /**
   * One row per violation found by checkViolations, holding the policy description, the rule's
   * name, severity and expression, and the line number, which stays null for whole-file rules.
   */
  public static TableFormat FOFT_POLICY_VIOLATIONS = new TableFormat();
  
  static
  {
    FieldFormat ff = FieldFormat.create(FOF_POLICY_DESCRIPTION, FieldFormat.STRING_FIELD, Lres.get().getString(FOF_POLICY_DESCRIPTION));
    FOFT_POLICY_VIOLATIONS.addField(ff);
    
    ff = FieldFormat.create(FOF_POLICY_VIOLATION_RULE, FieldFormat.STRING_FIELD, Lres.get().getString(FOF_POLICY_VIOLATION_RULE));
    FOFT_POLICY_VIOLATIONS.addField(ff);
    
    ff = FieldFormat.create(FOF_POLICY_VIOLATION_RULE_SEVERITY, FieldFormat.INTEGER_FIELD, Lres.get().getString(FOF_POLICY_VIOLATION_RULE_SEVERITY));
    ff.setSelectionValues(EventLevel.getSelectionValues());
    ff.setDefault(3);
    FOFT_POLICY_VIOLATIONS.addField(ff);
    
    ff = FieldFormat.create(FOF_POLICY_VIOLATION_RULE_EXPRESSION, FieldFormat.STRING_FIELD, Lres.get().getString(FOF_POLICY_VIOLATION_RULE_EXPRESSION));
    FOFT_POLICY_VIOLATIONS.addField(ff);
    
    ff = FieldFormat.create(FOF_POLICY_VIOLATION_LINE_NUMBER, FieldFormat.INTEGER_FIELD, Lres.get().getString(FOF_POLICY_VIOLATION_LINE_NUMBER), null, true);
    FOFT_POLICY_VIOLATIONS.addField(ff);
  }

  public static final String VF_POLICY_VIOLATION_DEVICE = "device";
  public static final String VF_POLICY_VIOLATION_RULE = "rule";
  public static final String VF_POLICY_VIOLATION_RULE_SEVERITY = "severity";
  
  /**
   * Violations stored per device in the policy context's policyViolations variable; only the rule
   * and its severity carry over from a check.
   */
  public static TableFormat VFT_POLICY_VIOLATIONS = new TableFormat();
  
  static
  {
    FieldFormat ff = FieldFormat.create(VF_POLICY_VIOLATION_DEVICE, FieldFormat.STRING_FIELD, Lres.get().getString(VF_POLICY_VIOLATION_DEVICE));
    VFT_POLICY_VIOLATIONS.addField(ff);
    
    ff = FieldFormat.create(VF_POLICY_VIOLATION_RULE, FieldFormat.STRING_FIELD, Lres.get().getString(VF_POLICY_VIOLATION_RULE));
    VFT_POLICY_VIOLATIONS.addField(ff);
    
    ff = FieldFormat.create(VF_POLICY_VIOLATION_RULE_SEVERITY, FieldFormat.INTEGER_FIELD, Lres.get().getString(VF_POLICY_VIOLATION_RULE_SEVERITY));
    ff.setSelectionValues(EventLevel.getSelectionValues());
    ff.setDefault(3);
    VFT_POLICY_VIOLATIONS.addField(ff);
  }

  /**
   * Environment variable through which rule expressions read the text under test, which is either
   * the whole file or a single line.
   */
  public static String CONFIGURATION_ENVIRONMENT_VARIABLE = "configuration";
  
  CompliancePolicy()
  {
    super(FORMAT);
  }
  
  public static DataTable checkViolations(Context con, CallerController caller, String policyDescription, DataTable rulesTable, String file) throws SyntaxErrorException, EvaluationException
  {
    // An empty rules table returns null, the same result as a check with no violations, so callers
    // must handle null rather than an empty table.
    if (rulesTable.getRecordCount() < 1)
      return null;

    DataTable violations = new DataTable(FOFT_POLICY_VIOLATIONS);
    
    for (DataRecord rec : rulesTable)
    {
      LinkedList<Integer> lineNumbers = getViolatedLine(con, caller, rec, file);
      
      for (Integer i : lineNumbers)
      {
        DataRecord vrec = violations.addRecord();
        
        vrec.setValue(FOF_POLICY_DESCRIPTION, policyDescription);
        vrec.setValue(FOF_POLICY_VIOLATION_RULE, rec.getString(VF_RULE_RULE));
        vrec.setValue(FOF_POLICY_VIOLATION_RULE_SEVERITY, rec.getInt(VF_RULE_SEVERITY));
        vrec.setValue(FOF_POLICY_VIOLATION_RULE_EXPRESSION, rec.getString(VF_RULE_EXPRESSION));
        // Zero is the whole-file marker from checkWholeFile. Real lines start at 1, so mapping 0
        // to null cannot hide a real line.
        vrec.setValue(FOF_POLICY_VIOLATION_LINE_NUMBER, i == 0 ? null : i);
      }
    }
    
    if (violations.getRecordCount() > 0)
      return violations;
    
    return null;
  }
  
  private static LinkedList<Integer> getViolatedLine(Context con, CallerController caller, DataRecord rec, String file) throws SyntaxErrorException, EvaluationException
  {
    // The column is read by the literal "mode", which matches VF_RULE_MODE.
    int mode = rec.getInt("mode");
    
    if (mode == RULE_MODE_FILE.intValue())
      return checkWholeFile(con, caller, rec.getString(VF_RULE_EXPRESSION), file);
    
    if (mode == RULE_MODE_LINE.intValue())
      return checkFileByLine(con, caller, rec.getString(VF_RULE_EXPRESSION), file);
    
    // Any mode other than the two constants aborts the whole check with this exception, discarding
    // rows already found for earlier rules.
    throw new EvaluationException("Unknown compliance policy rule mode: " + mode);
  }
  
  private static LinkedList<Integer> checkWholeFile(Context con, CallerController caller, String expression, String file) throws SyntaxErrorException, EvaluationException
  {
    // The list is either empty or holds the single marker 0, which checkViolations turns into a
    // null line number.
    LinkedList<Integer> lineNumbers = new LinkedList<Integer>();
    
    if (doesTextViolate(con, caller, expression, file))
      lineNumbers.addLast(0);
    
    return lineNumbers;
  }
  
  private static LinkedList<Integer> checkFileByLine(Context con, CallerController caller, String expression, String file) throws SyntaxErrorException, EvaluationException
  {
    // The file must be non-null, because StringReader rejects null. readLine splits on \n, \r or
    // \r\n and drops the terminators, so an empty file has no lines and yields no violations in
    // this mode.
    BufferedReader reader = new BufferedReader(new StringReader(file));
    String line;
    LinkedList<Integer> lineNumbers = new LinkedList<Integer>();
    // Line numbers are 1-based, which keeps 0 free as the whole-file marker.
    int i = 1;     
    
    try
    {      
      while ((line = reader.readLine()) != null)
      {
        // Each line is evaluated on its own, so a rule in this mode cannot see neighbouring lines.
        if (doesTextViolate(con, caller, expression, line))
          lineNumbers.addLast(i);
        
        ++i;
      }
    }
    catch (IOException ex)
    {
      ;
    }
    finally
    {
      try
      {
        reader.close();
      }
      catch (IOException ex)
      {
        ;
      }      
    }
    
   return lineNumbers;
    
  }
    
  // The text violates the rule when the rule expression does not evaluate to true
  private static boolean doesTextViolate(Context con, CallerController caller, String expression, String text) throws SyntaxErrorException, EvaluationException
  { 
    // A new Evaluator is built for every text: with the context's manager and the context when con
    // is non-null, and with neither otherwise. The caller is passed through unchanged.
    Evaluator eval = new Evaluator(con != null ? con.getContextManager() : null, con, null, caller);
    
    eval.getEnvironmentResolver().set(CONFIGURATION_ENVIRONMENT_VARIABLE, text);
    
    // The expression is parsed anew on each call, so a line-mode rule over n lines parses it n
    // times. Syntax and evaluation errors propagate to the caller unchanged.
    boolean result = eval.evaluateToBoolean(new Expression(expression));
    
    return !result;
  }
}
