/*
 * Drives a line-oriented text session with a device from a table whose rows each hold an expected
 * prompt regex, a command to send, an error regex and its message, an output variable, an output
 * filter and a comment. preprocess evaluates every cell except the comment as an expression
 * against the supplied variables and replaces the held table with the results. run then walks the
 * rows. For each row it waits until some row's prompt appears, writes that row's command followed
 * by the end-of-line string, and, when an output variable is named, captures text up to the next
 * row's prompt into the result table. A send cell whose first non-blank character is '@' expands
 * into a nested table that runs over the same streams. The intended call order is construct, then
 * preprocess, then run.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.expression.EnvironmentReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class for ScriptTable (ST).
 * A ST consists of a number of commands with regular expressions for each one to control their execution flow.
 */

public class ScriptTable {

  public static final String SCRIPT_TABLE_EXPECT = "scriptTableExpect";
  public static final String SCRIPT_TABLE_SEND = "scriptTableSend";
  public static final String SCRIPT_TABLE_ERROR_EXPECT = "scriptTableErrorExpect";
  public static final String SCRIPT_TABLE_ERROR_MESSAGE = "scriptTableErrorMessage";
  public static final String SCRIPT_TABLE_OUTPUT = "scriptTableOutput";
  public static final String SCRIPT_TABLE_OUTPUT_FILTER = "scriptTableOutputFilter";
  public static final String SCRIPT_TABLE_COMMENT = "scriptTableComment";

  /**
   * Index of the comment field in VFT_SCRIPT_TABLE, which is the seventh field added in the static
   * block; it must stay in step if the field order there changes, because preprocess uses it to
   * skip evaluation.
   */
  private static final int SCRIPT_TABLE_COMMENT_COLUMN = 6;

  /**
   * Shared column layout for every script table: preprocess and the command-set constructor both
   * build their tables with it, so column indexes are the same everywhere.
   */
  public static TableFormat VFT_SCRIPT_TABLE = new TableFormat();

  /**
   * Cap on the partial line kept while matching prompts: once 256 characters are buffered the
   * buffer is cleared, so a prompt longer than this can never be matched as a whole.
   */
  private static final int MAX_LENGTH_PARSE_LINE = 256;

  static {
    FieldFormat ff;

    // Every field is a string with a localized label and help text; all fields except the comment
    // get the expression editor, which mirrors preprocess evaluating every column except the
    // comment.
    ff = FieldFormat.create(SCRIPT_TABLE_EXPECT, 'S', Lres.get().getString(SCRIPT_TABLE_EXPECT));
    ff.setHelp(Lres.get().getString(SCRIPT_TABLE_EXPECT + "Help"));
    ff.setEditor("expression");
    VFT_SCRIPT_TABLE.addField(ff);

    ff = FieldFormat.create(SCRIPT_TABLE_SEND, 'S', Lres.get().getString(SCRIPT_TABLE_SEND));
    ff.setHelp(Lres.get().getString(SCRIPT_TABLE_SEND + "Help"));
    ff.setEditor("expression");
    VFT_SCRIPT_TABLE.addField(ff);

    ff = FieldFormat.create(SCRIPT_TABLE_ERROR_EXPECT, 'S', Lres.get().getString(SCRIPT_TABLE_ERROR_EXPECT));
    ff.setHelp(Lres.get().getString(SCRIPT_TABLE_ERROR_EXPECT + "Help"));
    ff.setEditor("expression");
    VFT_SCRIPT_TABLE.addField(ff);

    ff = FieldFormat.create(SCRIPT_TABLE_ERROR_MESSAGE, 'S', Lres.get().getString(SCRIPT_TABLE_ERROR_MESSAGE));
    ff.setHelp(Lres.get().getString(SCRIPT_TABLE_ERROR_MESSAGE + "Help"));
    ff.setEditor("expression");
    VFT_SCRIPT_TABLE.addField(ff);

    ff = FieldFormat.create(SCRIPT_TABLE_OUTPUT, 'S', Lres.get().getString(SCRIPT_TABLE_OUTPUT));
    ff.setHelp(Lres.get().getString(SCRIPT_TABLE_OUTPUT + "Help"));
    ff.setEditor("expression");
    VFT_SCRIPT_TABLE.addField(ff);

    ff = FieldFormat.create(SCRIPT_TABLE_OUTPUT_FILTER, 'S', Lres.get().getString(SCRIPT_TABLE_OUTPUT_FILTER));
    ff.setHelp(Lres.get().getString(SCRIPT_TABLE_OUTPUT_FILTER + "Help"));
    ff.setEditor("expression");
    VFT_SCRIPT_TABLE.addField(ff);

    ff = FieldFormat.create(SCRIPT_TABLE_COMMENT, 'S', Lres.get().getString(SCRIPT_TABLE_COMMENT));
    ff.setHelp(Lres.get().getString(SCRIPT_TABLE_COMMENT + "Help"));
    VFT_SCRIPT_TABLE.addField(ff);

  }

  /**
   * Carries only the variable name, which getMessage returns as the whole message.
   */
  public class UnknownVariable extends Exception {

    private final String variableName;

    UnknownVariable(final String name) {
      variableName = name;
    }

    @Override
    public String getMessage() {
      return variableName;
    }
  }

  /**
   * Carries a character position, 0 when none is given, which getMessage returns as a decimal
   * string.
   */
  public class SyntaxError extends Exception {

    private final int position;

    public SyntaxError() {
      position = 0;
    }

    SyntaxError(final int pos) {
      position = pos;
    }

    @Override
    public String getMessage() {
      return String.valueOf(position);
    }
  }

  /**
   * Working table read by run; preprocess replaces it with the evaluated copy. eol is appended
   * after every sent command and every line kept by filterOutput.
   */
  private DataTable scriptTable;
  private String eol;

  public ScriptTable(final DataTable script, final String newEol) {
    setScriptTable(script);
    eol = newEol;
  }

  /**
   * Keeps a clone rather than the caller's table.
   */
  void setScriptTable(final DataTable script) {
    scriptTable = script.clone();
  }

  public static final String COMMANDS_FILTER = "commandsFilter";

  /**
   * Splits cmdSet into lines; each non-empty line that commandsFilter does not match at its start
   * becomes a clone of rec with only the send field replaced, so nested rows inherit the parent
   * row's expect, error, output and filter cells. For example, "show ver\n\nshow run" yields two
   * rows. A StringReader does not raise IOException, but if one occurs the rows built so far are
   * kept.
   */
  private ScriptTable(final String cmdSet, final DataRecord rec, final String commandsFilter) {

    DataTable st = new DataTable(VFT_SCRIPT_TABLE);
    BufferedReader reader = new BufferedReader(new StringReader(cmdSet));
    String cmd;

    // A null or empty filter disables skipping; otherwise one matcher is reused through reset for
    // every line.
    boolean haveFilter = commandsFilter != null && !commandsFilter.isEmpty();
    Pattern filterPattern = null;
    Matcher filterMatcher = null;

    if (haveFilter) {
      filterPattern = Pattern.compile(commandsFilter);
      filterMatcher = filterPattern.matcher("");
    }

    try {
      while ((cmd = reader.readLine()) != null) {
        if (cmd.isEmpty() || (haveFilter && filterMatcher != null && filterMatcher.reset(cmd).lookingAt())) {
          continue;
        }
        DataRecord stRec = rec.clone();
        stRec.setValue(ScriptTable.SCRIPT_TABLE_SEND, cmd);
        st.addRecord(stRec);
      }
    } catch (IOException ex) {
      setScriptTable(st); // Should never get here.
      return;
    }

    setScriptTable(st);
  }

  /**
   * Returns this unchanged when there is no table or no parameter rows. Otherwise every cell
   * except the comment is evaluated to a string, and any failure is reported with 1-based
   * coordinates. For example, a bad expression in the first row's send column (index 1) is
   * reported as row 1, column 2.
   */
  public ScriptTable preprocess(DataTable parameters, RequestController requestController) throws DeviceException {
    if (scriptTable == null || parameters == null || parameters.getRecordCount() <= 0) {
      return this; // No variables - no preprocessing
    }

    DataTable vars = parameters;
    Evaluator evaluator = new Evaluator(vars);
    // Copies the request controller's environment entries into the new evaluator so that
    // environment references resolve alongside the parameter table.
    if (requestController != null && requestController.getEvaluator() != null) {
      EnvironmentReferenceResolver envResolver = requestController.getEvaluator().getEnvironmentResolver();
      HashMap map = new HashMap(envResolver.getEnvironment());
      evaluator.getEnvironmentResolver().getEnvironment().putAll(map);
    }
    DataTable dt = new DataTable(VFT_SCRIPT_TABLE);
    for (int i = 0; i < scriptTable.getRecordCount(); i++) {
      DataRecord rec = scriptTable.getRecord(i);
      // Rows are appended in the original order, so row indexes in the evaluated table match the
      // source table.
      DataRecord newRec = dt.addRecord();
      for (int j = 0; j < rec.getFieldCount(); j++) {
        try {
          // Comments are copied without evaluation
          if (j == SCRIPT_TABLE_COMMENT_COLUMN) {
            newRec.setValue(j, rec.getValueAsString(j));
            continue;
          }
          String val = evaluator.evaluateToString(new Expression(rec.getValueAsString(j)));
          newRec.setValue(j, val);
        } catch (SyntaxErrorException ex) {
          throw new DeviceException(Lres.get().getString("scriptTableSyntaxError") + " " + Lres.get().getString("scriptTableRow") + ": " + (i + 1) + " "
                  + Lres.get().getString("scriptTableColumn") + ": " + (j + 1) + " " + ex.getMessage());
        } catch (EvaluationException ex) {
          throw new DeviceException(Lres.get().getString("scriptTableEvaluationError") + " " + Lres.get().getString("scriptTableRow") + ": " + (i + 1) + " "
                  + Lres.get().getString("scriptTableColumn") + ": " + (j + 1) + " " + ex.getMessage());
        }
      }
    }

    scriptTable = dt;
    return this;
  }

  /**
   * Turns name/value rows into one record with a string field per name. For example, rows (host,
   * r1) and (user, admin) become a single record with host=r1 and user=admin.
   */
  public static DataTable rotateVariables(final DataTable variables) {
    TableFormat tf = new TableFormat(1, 1);
    for (int i = 0; i < variables.getRecordCount(); i++) {
      DataRecord rec = variables.getRecord(i);
      tf.addField('S', rec.getString("name"), null);
    }
    DataTable dt = new DataTable(tf);
    DataRecord newRec = dt.addRecord();
    for (int i = 0; i < variables.getRecordCount(); i++) {
      DataRecord rec = variables.getRecord(i);
      newRec.setValue(rec.getString("name"), rec.getString("value"));
    }
    return dt;
  }

  /**
   * Waits for the first row's expectation before sending anything.
   */
  public DataTable run(final TimeoutInputStream in, final Writer out, final DataTable variables, final TableFormat resultFormat) throws IOException, DeviceException, TimeoutException {
    return run(in, out, variables, resultFormat, false);
  }

  /**
   * With a null resultFormat the result is null; output is still read from the stream but
   * discarded. skipFirstExpect is used by nested command sets, whose parent row's prompt has
   * already been consumed, so their first command is sent at once.
   */
  public DataTable run(final TimeoutInputStream in, final Writer out, final DataTable variables, final TableFormat resultFormat, final boolean skipFirstExpect) throws IOException, DeviceException, TimeoutException {
    DataTable result = resultFormat == null ? null : new DataTable(resultFormat, true);
    int linesCount = scriptTable.getRecordCount();

    boolean needExpectation = !skipFirstExpect;

    // line is advanced only inside the body, because nextExpectation may jump forward and output
    // capture may leave the next row's wait already satisfied.
    for (int line = 0; line < linesCount; ) {

      DataRecord rec = scriptTable.getRecord(line);

      // Trying to resolve expectation
      if (needExpectation) {
        // Returns the first row, at or after line, whose prompt matched, so the rows in between
        // are never sent. For example, at row 0, if row 2's prompt appears first, line becomes 2
        // and rows 0 and 1 are skipped.
        line = nextExpectation(in, line);
      } else {
        needExpectation = true;
      }

      // Current line has been changed
      rec = scriptTable.getRecord(line);

      // Reading command to be executed on the device
      String cmd = rec.getValueAsString(SCRIPT_TABLE_SEND);

      if (cmd != null) {

        // Processing commands set
        if (isCommandsSet(cmd)) {
          // Every non-empty value of the output variable in the nested result is appended under
          // the same name in this result.
          DataTable setResult = runCommandsSet(line, in, out, variables, resultFormat);
          String setOutputVar = rec.getValueAsString(SCRIPT_TABLE_OUTPUT);
          if (setResult != null && result != null && setOutputVar != null && setOutputVar.length() > 0) {
            for (DataRecord setRec : setResult) {
              String setOutput = setRec.getString(setOutputVar);
              if (setOutput != null && !setOutput.isEmpty()) {
                appendOutputData(result, setOutputVar, setOutput);
              }
            }
          }
        } // Else - processing ordinary command
        else {

          Log.CCM.debug("CCM Write: '" + cmd + eol + "'");
          out.write(cmd + eol);
          // Flushing pushes the command to the device before reading begins.
          out.flush();

          try {
            // Fixed 100 ms pause after each command before any reading; an interrupt only cuts the
            // pause short.
            Thread.sleep(100);
          } catch (InterruptedException ex) {
          }

          // Read command output in case output variable is specified
          String cmdOutputVar = rec.getValueAsString(SCRIPT_TABLE_OUTPUT);

          if (cmdOutputVar != null && cmdOutputVar.length() > 0) {
            // The output's end is marked by the next row's expect regex, so a row with an output
            // variable needs a following row; if it is the last row, an error naming its 1-based
            // number is thrown.
            if (line + 1 >= linesCount) {
              throw new DeviceException(Lres.get().getString("scriptTableNoOutputDelimiterAfterRow") + " " + (line + 1));
            }
            DataRecord nextRec = scriptTable.getRecord(line + 1);
            String outputData;
            try {
              // Reads through the line on which the next row's prompt matched, then drops lines
              // according to this row's filter.
              outputData = filterOutput(readCommandOutput(in, nextRec.getValueAsString(SCRIPT_TABLE_EXPECT)), rec.getValueAsString(SCRIPT_TABLE_OUTPUT_FILTER));
            } catch (TimeoutException ex) {
              String errorMessage = Lres.get().getString("scriptTimeoutReading") + ", " + Lres.get().getString("scriptTableRow") + ":" + (line + 1);
              throw new TimeoutException(errorMessage);
            }

            // Empty output is not added, so a variable never gets an empty entry.
            if (!outputData.isEmpty() && result != null) {
              appendOutputData(result, cmdOutputVar, outputData);
            }

            // Next line's expectation has already been consumed while reading the output
            needExpectation = false;
          }

        } // else

        line++;
      }

    } // for

    return result;
  }

  /**
   * Appends to the first record whose value for varName is non-null, otherwise adds a record. For
   * example, outputs "a\n" and then "b\n" to the same variable end up as one value, "a\nb\n".
   */
  private void appendOutputData(final DataTable result, final String varName, final String outputData) {
    for (DataRecord rec : result) {
      String value = rec.getString(varName);
      if (value != null) {
        rec.setValue(varName, value + outputData);
        return;
      }
    }
    // Couldn't find value field with specified name 
    DataRecord resultRec = result.addRecord();
    resultRec.setValue(varName, outputData);
  }

  /**
   * getCommandsSetName and isCommandsSet test the literal '@' directly, so changing this constant
   * alone has no effect on them.
   */
  public static final char COMMANDS_SET_PREFIX = '@';

  /**
   * The text after '@' becomes the nested table's rows, one per line. It runs with this table's
   * eol and the same streams, and it skips its first expectation. A send cell with nothing after
   * '@' is reported as a syntax error for this row.
   */
  private DataTable runCommandsSet(final int line, final TimeoutInputStream in, final Writer out, final DataTable variables, final TableFormat resultFormat) throws DeviceException, IOException, TimeoutException {
    DataRecord rec = scriptTable.getRecord(line);
    String cmdSetName = getCommandsSetName(rec.getValueAsString(SCRIPT_TABLE_SEND));
    if (cmdSetName == null) {
      throw new DeviceException(Lres.get().getString("scriptTableSyntaxError") + ", " + Lres.get().getString("scriptTableRow") + ": " + (line + 1));
    }

    String cmdSet = cmdSetName;

    ScriptTable st = new ScriptTable(cmdSet, rec, COMMANDS_FILTER);
    st.eol = eol;
    return st.run(in, out, variables, resultFormat, true);
  }

  private String getCommandsSetName(final String cmd) {
    int i = cmd.indexOf('@');
    if (i != -1) {
      if (i < cmd.length() - 1) {
        return cmd.substring(i + 1).trim();
      }
    }
    return null;
  }

  private boolean isCommandsSet(final String cmd) {
    int len = cmd.length();
    for (int i = 0; i < len; i++) {
      if (cmd.charAt(i) == '@') {
        return true;
      }
      if (!Character.isWhitespace(cmd.charAt(i))) {
        return false;
      }
    }
    return false;
  }

  /**
   * Counts every character read while waiting for a prompt; after 1048576 characters without a
   * match, the wait fails.
   */
  private static final long PROMPT_MAX_SIZE = 1048576; // max length of expected prompt. If exceeded, error is assumed

  /**
   * Returns line at once when the current row has neither an expect nor an error regex. Otherwise
   * it reads one character at a time, and after each character it tests rows from line to the end
   * against the current partial line. For each row the error regex is checked before the expect
   * regex: an error match throws, and an expect match returns that row. End of stream throws, and
   * a timeout is re-thrown with the 1-based row number.
   */
  private int nextExpectation(final TimeoutInputStream in, final int line) throws IOException, DeviceException, TimeoutException {
    StringBuilder sb = new StringBuilder();
    try {
      int lineUnderTest;
      long sbMaxSize = 0;
      DataRecord rec = scriptTable.getRecord(line);

      // Current fields
      String expect = rec.getValueAsString(SCRIPT_TABLE_EXPECT);
      boolean isExpectRegex = expect != null && expect.length() != 0;

      // Current fields
      String error = rec.getValueAsString(SCRIPT_TABLE_ERROR_EXPECT);
      boolean isErrorRegex = error != null && error.length() != 0;

      if (!isExpectRegex && !isErrorRegex) {
        return line;
      }

      sb = new StringBuilder();
      int ch;
      while ((ch = in.read()) != -1)
      {
        if (Log.CCM.isDebugEnabled()) {
          // Echoes raw device output to stderr while CCM debug logging is on.
          System.err.print((char) ch);
        }
        // Clearing on CR or LF confines a match to the current line. The character that triggers a
        // reset, including the one arriving when the buffer is full, is not kept.
        if (ch == '\r' || ch == '\n' || (sb.length() >= MAX_LENGTH_PARSE_LINE)) {
          sb = new StringBuilder(); // Remove old content
        } else {
          sb.append((char) ch);
        }

        sbMaxSize++;
        if (sbMaxSize >= PROMPT_MAX_SIZE) {
          throw new DeviceException(Lres.get().getString("connectionClosedByRemoteHost"));
        }

        // Rows are tried in order, so when several prompts match, the earliest row wins.
        lineUnderTest = line;
        while (lineUnderTest < scriptTable.getRecordCount()) {
          DataRecord recordUnderTest = scriptTable.getRecord(lineUnderTest);
          String expectationUnderTest = recordUnderTest.getValueAsString(ScriptTable.SCRIPT_TABLE_EXPECT);

          Pattern expectPatternUnderTest = Pattern.compile(expectationUnderTest);

          String errorUnderTest = recordUnderTest.getValueAsString(ScriptTable.SCRIPT_TABLE_ERROR_EXPECT);
          Pattern errorPatternUnderTest = Pattern.compile(errorUnderTest);

          Matcher expectMatcher = expectPatternUnderTest.matcher("");
          Matcher errorMatcher = errorPatternUnderTest.matcher("");

          // 1. Checking for error expectation

          boolean isErrorRegexUnderTest = errorUnderTest != null && errorUnderTest.length() != 0;
          if (isErrorRegexUnderTest && errorMatcher.reset(sb).find()) {
            String errorMessage = rec.getValueAsString(SCRIPT_TABLE_ERROR_MESSAGE) + ", " + Lres.get().getString("scriptTableRow") + ":" + (line + 1);
            throw new DeviceException(errorMessage);
          }

          // 2  Checking for simple expectation
          boolean isExpectRegexUnderTest = expectationUnderTest != null && expectationUnderTest.length() != 0;
          if (isExpectRegexUnderTest && expectMatcher.reset(sb).find()) {
            return lineUnderTest; // Expectation resolved
          }

          lineUnderTest++;
        }

      } // while

      // The stream ended before any prompt matched.
      throw new DeviceException(Lres.get().getString("connectionClosedByRemoteHost")); // EOF is reached
    } catch (TimeoutException ex) {
      String errorMessage = Lres.get().getString("scriptTimeoutReading") + ", " + Lres.get().getString("scriptTableRow") + ":" + (line + 1);
      throw new TimeoutException(errorMessage);
    } finally {
      // Logs the partial line held at exit, whether the wait succeeded or failed.
      Log.CCM.debug("Last resolved: " + sb.toString());
    }
  }

  /**
   * Collects every character, line breaks included, and stops after the character that makes the
   * current partial line match the delimiter, so the matched prompt text is part of the returned
   * output. For example, with delimiter "#$", "ok\r\nR1#" is returned whole. End of stream returns
   * whatever was read.
   */
  private String readCommandOutput(final TimeoutInputStream in, final String outputDelimiter) throws IOException, TimeoutException {
    String str;
    Pattern delimiterPattern = Pattern.compile(outputDelimiter);
    StringBuilder allLines = new StringBuilder();
    Matcher delimiterMatcher;

    StringBuilder parseLine = new StringBuilder();
    long sbMaxSize = 0;

    int ch;
    while ((ch = in.read()) != -1) {
      if (Log.CCM.isDebugEnabled()) {
        System.err.print((char) ch);
      }
      if (ch == '\r' || ch == '\n' || (parseLine.length() >= MAX_LENGTH_PARSE_LINE)) {
        parseLine = new StringBuilder(); // Remove old content
      } else {
        parseLine.append((char) ch);
      }

      allLines.append((char) ch);

      sbMaxSize++;

      // Stops before the count of captured characters exceeds the int range.
      if (sbMaxSize >= Integer.MAX_VALUE) {
        throw new IOException(Lres.get().getString("scriptTableTooBigCommandOutput"));
      }

      str = parseLine.toString();
      delimiterMatcher = delimiterPattern.matcher(str);

      if (delimiterMatcher.find()) {
        break; // Expectation resolved
      }
    }

    return allLines.toString();

  }

  /**
   * Without a filter the raw text is returned unchanged. With one, the text is split into lines;
   * empty lines and lines the filter matches at their start are dropped, and each kept line is
   * followed by eol. For example, the filter "R1#" removes the captured prompt line.
   */
  private String filterOutput(final String commandOutput, final String outputFilter) throws IOException {
    if (outputFilter == null || outputFilter.length() == 0) {
      return commandOutput;
    } else {
      StringBuilder sb = new StringBuilder();
      BufferedReader reader = new BufferedReader(new StringReader(commandOutput));
      String line;
      Pattern filterPattern = Pattern.compile(outputFilter);
      Matcher filterMatcher = filterPattern.matcher("");
      while ((line = reader.readLine()) != null) {
        if (line.isEmpty() || filterMatcher.reset(line).lookingAt()) {
          continue;
        }
        sb.append(line);
        sb.append(eol);
      }
      return sb.toString();
    }
  }

  public String getEOL() {
    return eol;
  }

  @Override
  public String toString() {
    // Each row's fields are joined with a trailing '|', and each row ends with eol.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < scriptTable.getRecordCount(); i++) {
      DataRecord rec = scriptTable.getRecord(i);
      for (int j = 0; j < rec.getFieldCount(); j++) {
        sb.append(rec.getValueAsString(j));
        sb.append('|');
      }
      sb.append(eol);
    }
    return sb.toString();
  }

}
